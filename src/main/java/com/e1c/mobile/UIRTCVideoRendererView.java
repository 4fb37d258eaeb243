/*
 * Renders a WebRTC video track by hosting one VideoSurfaceView child that is added to the track as
 * a sink. addVideoTrack creates the surface on first use and otherwise swaps tracks. setVisible
 * removes the child and sink or adds them back, and detachNative releases everything.
 * mTrackRegistration holds the attached track, with -1 meaning none. updateLayout places the child
 * either stretched or fitted to the frame's aspect ratio, according to mVideoMode.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import org.webrtc.Size;
import org.webrtc.VideoTrack;

public class UIRTCVideoRendererView extends UIView {
    public VideoSurfaceView mVideo;
    /**
     * 1 stretches the video to fill the view; any other value keeps the frame's aspect ratio in
     * updateLayout.
     */
    public int mVideoMode = 1;
    public int mTrackRegistration = -1;
    /**
     * Kept so that a surface created later still picks up the mirror setting.
     */
    public boolean mMirrored = false;

    public UIRTCVideoRendererView(long nativeView) {
        super(App.sActivity.getApplicationContext());

        super.nativeView = nativeView;
    }

    @Keep
    public static IView create(long nativeView) {
        Utils.logDebug("UIRTCVideoRenderer.create( " + Long.toHexString(nativeView) + " )");

        return new UIRTCVideoRendererView(nativeView);
    }

    @Keep
    public void addVideoTrack(long trackRegistration, boolean isLocal) {
        if (mVideo == null) {
            mVideo = new VideoSurfaceView(App.sActivity.getApplicationContext());
            mVideo.init(RtcManager.getInstance().getEglBase().getEglBaseContext(), null);
            // Non-local video goes into the media-overlay Z layer, above other surface views.
            mVideo.setZOrderMediaOverlay(!isLocal);
            mVideo.setMirror(mMirrored);
            addView(mVideo);
        } else {
            // Reusing the surface: the old sink is removed first. The id is cleared so that a
            // missing new track leaves no stale registration.
            detachTrack();
            mTrackRegistration = -1;
        }
        // If the track is not found, nothing is attached and mTrackRegistration stays -1.
        attachTrack((int)trackRegistration);
        mVideo.requestLayout();
    }

    @Keep
    public void setMirror(boolean mirrored) {
        mMirrored = mirrored;
        if (mVideo != null) {
            mVideo.setMirror(mirrored);
        }
    }

    @Keep
    public void setVideoMode(int videoMode) {
        mVideoMode = videoMode;
        updateLayout();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        if (mVideo == null)
            return;

        // Reattaches only if a track was attached and the child is absent, so repeated show calls
        // never add the surface twice.
        if (visible && mTrackRegistration != -1 && getChildCount() == 0) {
            addView(mVideo);
            attachTrack(mTrackRegistration);
        } else if (!visible && getChildCount() == 1) {
            removeView(mVideo);
            detachTrack();
        }
    }

    @Override
    public void detachNative() {
        if (mVideo != null) {
            // The child may already be gone after setVisible(false).
            if (getChildCount() == 1)
                removeView(mVideo);
            detachTrack();
            // The sink is removed before the surface is released.
            mVideo.release();
            mVideo = null;
        }
        super.detachNative();
    }

    /*
        IView Interface implementation -- begin
     */
    @Override
    public void traceViews(int flags) {
    }

    @Override
    public void doSyncChildren(IView[] newChildren) {
    }

    @Override
    public void setBounds(float x, float y, float width, float height) {
        Utils.logDebug(this + ".setBounds( " + x + ", " + y + ", " + width + ", " + height + " )");

        // Layout is redone only on a size change and only while the surface is attached; a
        // position change just scrolls.
        if ((this.width != width) || (this.height != height)) {
            this.width = width;
            this.height = height;

            if(getChildCount() > 0) {
                Utils.logDebug("mVideo.setBounds( " + width + ", " + height + " )");
                updateLayout();
                mVideo.requestLayout();
            }
        }

        scrollX = x;
        scrollY = y;

        int sx = Math.round(scrollX);
        int sy = Math.round(scrollY);

        scrollTo(sx, sy);
    }

    public void updateLayout() {
        if (mVideo == null)
            return;
        // Mode 1 stretches the video over the whole view; other modes keep its aspect ratio
        if(mVideoMode == 1) {
            mVideo.layout(0, 0, Math.round(width), Math.round(height));
        } else {
            // Fits the video inside the view, centred. Example: a 400x400 view with 640x360 video
            // gives a ratio of 1.78, which is above 1. scaleHeight is 225 and dh is round(87.5) =
            // 88, so the child sits at (0, 88, 400, 313).
            Size videoSize = mVideo.getSize();
            float videoWidth = videoSize.width;
            float videoHeight = videoSize.height;
            int dw = 0;
            int dh = 0;
            float width = this.width;
            float height = this.height;
            float aspectRatio = width / height;
            float videoRatio = videoWidth / videoHeight;
            if(videoRatio > aspectRatio) {
                float scaleHeight = width / videoRatio;
                dh = Math.round((height - scaleHeight) / 2);
                height = scaleHeight;
            } else {
                float scaleWidth = height * videoRatio;
                dw = Math.round((width - scaleWidth) / 2);
                width = scaleWidth;
            }

            mVideo.layout(dw, dh, dw + Math.round(width), dh + Math.round(height));
        }
    }

    /*
        IView Interface implementation -- end
     */
    public final void attachTrack(int trackRegistration) {
        VideoTrack track = RtcManager.getInstance().getVideoTrack(trackRegistration);
        if(track != null) {
            mVideo.resetFrame();
            track.addSink(mVideo);
            // The id is recorded only when the track exists.
            mTrackRegistration = trackRegistration;
        }
    }

    public final void detachTrack() {
        // Does not reset mTrackRegistration; addVideoTrack clears it itself, and hiding relies on
        // keeping it.
        if(mTrackRegistration != -1) {
            VideoTrack track = RtcManager.getInstance().getVideoTrack(mTrackRegistration);
            if (track != null) {
                track.removeSink(mVideo);
            }
        }
    }

}
