/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
