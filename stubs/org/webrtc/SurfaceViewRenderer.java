/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls.
 * Plain stand-in for the EGL renderer view: there is no GPU here, so it only counts the frames it
 * is given and keeps their size, and tells its RendererEvents as the real one does.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private boolean mirror;
    private int frameWidth;
    private int frameHeight;
    private int framesRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirrored() {
        return mirror;
    }

    public synchronized int getFramesRendered() {
        return framesRendered;
    }

    public void clearImage() {
    }

    public void release() {
        events = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents listener;
        boolean first;
        boolean resized;
        synchronized (this) {
            first = framesRendered++ == 0;
            resized = frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight;
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            listener = events;
        }
        if (listener == null)
            return;
        if (first)
            listener.onFirstFrameRendered();
        if (resized)
            listener.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
    }
}
