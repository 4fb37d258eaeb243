/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. Hands on to a webrtc-java custom video source: the frames its capturer observer
 * gets are copied to native frames, scaled to the size adaptOutputFormat asks for, and pushed.
 */
package org.webrtc;

import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.NativeI420Buffer;

public class VideoSource {
    final CustomVideoSource source = new CustomVideoSource();
    final boolean isScreencast;
    private int outWidth;
    private int outHeight;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            dev.onvoid.webrtc.media.video.VideoFrame nativeFrame = toNative(frame);
            source.pushFrame(nativeFrame);
            nativeFrame.release();
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        outWidth = width;
        outHeight = height;
    }

    private dev.onvoid.webrtc.media.video.VideoFrame toNative(VideoFrame frame) {
        VideoFrame.I420Buffer in = frame.getBuffer().toI420();
        int w = in.getWidth();
        int h = in.getHeight();
        NativeI420Buffer out = NativeI420Buffer.allocate(w, h);
        VideoTrack.copyPlane(in.getDataY(), in.getStrideY(), out.getDataY(), out.getStrideY(), w, h);
        VideoTrack.copyPlane(in.getDataU(), in.getStrideU(), out.getDataU(), out.getStrideU(), (w + 1) / 2, (h + 1) / 2);
        VideoTrack.copyPlane(in.getDataV(), in.getStrideV(), out.getDataV(), out.getStrideV(), (w + 1) / 2, (h + 1) / 2);
        dev.onvoid.webrtc.media.video.VideoFrameBuffer buffer = out;
        if (outWidth > 0 && outHeight > 0 && (outWidth != w || outHeight != h)) {
            buffer = out.cropAndScale(0, 0, w, h, outWidth, outHeight);
            out.release();
        }
        return new dev.onvoid.webrtc.media.video.VideoFrame(buffer, frame.getRotation(), frame.getTimestampNs());
    }
}
