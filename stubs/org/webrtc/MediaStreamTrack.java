/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. Hands on to a webrtc-java (dev.onvoid.webrtc) track.
 */
package org.webrtc;

public class MediaStreamTrack {
    final dev.onvoid.webrtc.media.MediaStreamTrack track;

    MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        this.track = track;
    }

    public String id() {
        return track.getId();
    }

    public String kind() {
        return track.getKind();
    }

    public boolean enabled() {
        return track.isEnabled();
    }

    public boolean setEnabled(boolean enable) {
        track.setEnabled(enable);
        return true;
    }

    /** The wrapper for a track that webrtc-java hands back. */
    static MediaStreamTrack wrap(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        if (track instanceof dev.onvoid.webrtc.media.video.VideoTrack)
            return new VideoTrack((dev.onvoid.webrtc.media.video.VideoTrack) track);
        if (track instanceof dev.onvoid.webrtc.media.audio.AudioTrack)
            return new AudioTrack((dev.onvoid.webrtc.media.audio.AudioTrack) track);
        return track == null ? null : new MediaStreamTrack(track);
    }
}
