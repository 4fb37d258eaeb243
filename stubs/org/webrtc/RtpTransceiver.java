/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. Hands on to a webrtc-java transceiver.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

import dev.onvoid.webrtc.RTCRtpEncodingParameters;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCRtpTransceiverDirection;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE
    }

    public static final class RtpTransceiverInit {
        final dev.onvoid.webrtc.RTCRtpTransceiverInit init = new dev.onvoid.webrtc.RTCRtpTransceiverInit();

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds,
                List<RtpParameters.Encoding> sendEncodings) {
            init.direction = RTCRtpTransceiverDirection.valueOf(direction.name());
            init.streamIds = new ArrayList<>(streamIds);
            init.sendEncodings = new ArrayList<>();
            // Each encoding's rid is dropped here, so layers given here carry no rid, unlike
            // Android, which passes it on.
            for (RtpParameters.Encoding encoding : sendEncodings) {
                RTCRtpEncodingParameters out = encoding.toNative(new RTCRtpEncodingParameters());
                init.sendEncodings.add(out);
            }
        }
    }

    final RTCRtpTransceiver transceiver;

    RtpTransceiver(RTCRtpTransceiver transceiver) {
        this.transceiver = transceiver;
    }
}
