/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. Hands on to a webrtc-java sender.
 */
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpSender;

public class RtpSender {
    final RTCRtpSender sender;
    private final MediaStreamTrack track;

    RtpSender(RTCRtpSender sender, MediaStreamTrack track) {
        this.sender = sender;
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public RtpParameters getParameters() {
        return new RtpParameters(sender.getParameters());
    }

    public boolean setParameters(RtpParameters parameters) {
        sender.setParameters(parameters.toNative());
        return true;
    }
}
