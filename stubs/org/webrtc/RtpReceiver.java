/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. A webrtc-java receiver.
 */
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpReceiver;

public class RtpReceiver {
    final RTCRtpReceiver receiver;

    RtpReceiver(RTCRtpReceiver receiver) {
        this.receiver = receiver;
    }

    public MediaStreamTrack track() {
        return MediaStreamTrack.wrap(receiver.getTrack());
    }
}
