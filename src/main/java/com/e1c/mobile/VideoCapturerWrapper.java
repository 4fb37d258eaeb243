/*
 * Relays call events to a WebRTC VideoSource's capturer observer: start reports a successful
 * capture start, each frame is passed on as captured, and stop reports that the capturer has
 * stopped.
 */
package com.e1c.mobile;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public class VideoCapturerWrapper implements CallEventListener {
    public final VideoSource source;

    public VideoCapturerWrapper(VideoSource source) {
        this.source = source;
    }

    @Override
    public void onStart() {
        source.getCapturerObserver().onCapturerStarted(true);
    }

    @Override
    public void onStop() {
        source.getCapturerObserver().onCapturerStopped();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        source.getCapturerObserver().onFrameCaptured(frame);
    }
}
