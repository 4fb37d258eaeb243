package com.e1c.mobile;

import android.content.Context;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/**
 * The renderer view of a video track, which knows the size of the frames it shows; when that
 * size changes, the UIRTCVideoRendererView it sits in lays it out again.
 */
public class VideoSurfaceView extends SurfaceViewRenderer {
    public final Size size = new Size(0, 0);

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public synchronized Size getSize() {
        return new Size(size.width, size.height);
    }

    public synchronized void resetFrame() {
        size.width = 0;
        size.height = 0;
        clearImage();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        boolean resized;
        synchronized (this) {
            resized = size.width != frame.getRotatedWidth() || size.height != frame.getRotatedHeight();
            size.width = frame.getRotatedWidth();
            size.height = frame.getRotatedHeight();
        }
        super.onFrame(frame);
        if (resized) {
            post(() -> {
                if (getParent() instanceof UIRTCVideoRendererView)
                    ((UIRTCVideoRendererView) getParent()).updateLayout();
            });
        }
    }
}
