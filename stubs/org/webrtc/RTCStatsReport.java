/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. A statistics report of webrtc-java in the shape that Android WebRTC gave before
 * M111: besides the entries webrtc-java gives, each "inbound-rtp" entry also stands under
 * "RTCInboundRTP{Audio,Video}Stream_<ssrc>" with a "trackId" that names a "track" entry holding
 * the receiver's frameWidth, frameHeight, framesDecoded and audioLevel.
 */
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats = new HashMap<>();

    RTCStatsReport(dev.onvoid.webrtc.RTCStatsReport report) {
        timestampUs = report.getTimestamp();
        for (dev.onvoid.webrtc.RTCStats s : report.getStats().values()) {
            String type = s.getType().name().toLowerCase().replace('_', '-');
            stats.put(s.getId(), new RTCStats(s.getTimestamp(), type, s.getId(), s.getAttributes()));
            Object kind = s.getAttributes().get("kind");
            if (s.getType() != dev.onvoid.webrtc.RTCStatsType.INBOUND_RTP || kind == null)
                continue;
            String legacyId = "RTCInboundRTP" + ("video".equals(kind) ? "Video" : "Audio") + "Stream_"
                    + s.getAttributes().get("ssrc");
            String trackId = "RTCMediaStreamTrack_receiver_" + kind + "_" + s.getAttributes().get("ssrc");
            Map<String, Object> inbound = new HashMap<>(s.getAttributes());
            inbound.put("trackId", trackId);
            stats.put(legacyId, new RTCStats(s.getTimestamp(), "inbound-rtp", legacyId, inbound));
            Map<String, Object> track = new HashMap<>();
            for (String key : new String[] {"frameWidth", "frameHeight", "framesDecoded", "audioLevel"}) {
                if (s.getAttributes().containsKey(key))
                    track.put(key, s.getAttributes().get(key));
            }
            stats.put(trackId, new RTCStats(s.getTimestamp(), "track", trackId, track));
        }
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
