/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. The send parameters of a webrtc-java sender.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

import dev.onvoid.webrtc.RTCRtpEncodingParameters;
import dev.onvoid.webrtc.RTCRtpSendParameters;

public class RtpParameters {
    public static class Encoding {
        public String rid;
        public boolean active = true;
        public Integer maxBitrateBps;
        public Double scaleResolutionDownBy;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }

        RTCRtpEncodingParameters toNative(RTCRtpEncodingParameters out) {
            out.active = active;
            out.maxBitrate = maxBitrateBps;
            out.scaleResolutionDownBy = scaleResolutionDownBy;
            return out;
        }
    }

    public final List<Encoding> encodings = new ArrayList<>();
    final RTCRtpSendParameters parameters;

    RtpParameters(RTCRtpSendParameters parameters) {
        this.parameters = parameters;
        if (parameters.encodings != null) {
            for (RTCRtpEncodingParameters e : parameters.encodings) {
                Encoding encoding = new Encoding(null, e.active == null || e.active, e.scaleResolutionDownBy);
                encoding.maxBitrateBps = e.maxBitrate;
                encodings.add(encoding);
            }
        }
    }

    /**
     * Only as many encodings as the sender already reports are written back, and rid never reaches
     * the sender, unlike Android, which passes the full list.
     */
    RTCRtpSendParameters toNative() {
        for (int i = 0; i < encodings.size() && i < parameters.encodings.size(); i++)
            encodings.get(i).toNative(parameters.encodings.get(i));
        return parameters;
    }
}
