/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. Hands on to a webrtc-java video track; its frames reach each VideoSink copied to
 * Java memory.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import dev.onvoid.webrtc.media.video.VideoTrackSink;

public class VideoTrack extends MediaStreamTrack {
    private final Map<VideoSink, VideoTrackSink> sinks = new HashMap<>();

    VideoTrack(dev.onvoid.webrtc.media.video.VideoTrack track) {
        super(track);
    }

    public void addSink(VideoSink sink) {
        synchronized (sinks) {
            if (sinks.containsKey(sink))
                return;
            // A null sink is accepted here and fails only when a frame arrives, while Android's
            // VideoTrack.addSink throws IllegalArgumentException at once.
            VideoTrackSink adapter = frame -> sink.onFrame(toJava(frame));
            sinks.put(sink, adapter);
            ((dev.onvoid.webrtc.media.video.VideoTrack) track).addSink(adapter);
        }
    }

    public void removeSink(VideoSink sink) {
        synchronized (sinks) {
            VideoTrackSink adapter = sinks.remove(sink);
            if (adapter != null)
                ((dev.onvoid.webrtc.media.video.VideoTrack) track).removeSink(adapter);
        }
    }

    static VideoFrame toJava(dev.onvoid.webrtc.media.video.VideoFrame frame) {
        dev.onvoid.webrtc.media.video.I420Buffer in = frame.buffer.toI420();
        JavaI420Buffer out = JavaI420Buffer.allocate(in.getWidth(), in.getHeight());
        int cw = (in.getWidth() + 1) / 2;
        int ch = (in.getHeight() + 1) / 2;
        copyPlane(in.getDataY(), in.getStrideY(), out.getDataY(), out.getStrideY(), in.getWidth(), in.getHeight());
        copyPlane(in.getDataU(), in.getStrideU(), out.getDataU(), out.getStrideU(), cw, ch);
        copyPlane(in.getDataV(), in.getStrideV(), out.getDataV(), out.getStrideV(), cw, ch);
        return new VideoFrame(out, frame.rotation, frame.timestampNs);
    }

    static void copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height) {
        byte[] row = new byte[width];
        for (int y = 0; y < height; y++) {
            src.position(y * srcStride);
            src.get(row);
            dst.position(y * dstStride);
            dst.put(row);
        }
    }
}
