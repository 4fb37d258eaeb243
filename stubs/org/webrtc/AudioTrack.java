/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. Hands on to a webrtc-java audio track.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack track) {
        super(track);
    }
}
