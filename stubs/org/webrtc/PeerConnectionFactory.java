/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. Hands on to a webrtc-java factory with a headless audio device (no sound card;
 * the microphone is AudioSource's); its codecs are webrtc-java's software ones.
 */
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    private final HeadlessAudioDeviceModule audioDevice = new HeadlessAudioDeviceModule();
    private final dev.onvoid.webrtc.PeerConnectionFactory factory;

    private PeerConnectionFactory() {
        factory = new dev.onvoid.webrtc.PeerConnectionFactory(audioDevice);
        // received audio is played out (to nowhere) so that it is decoded and its level measured
        audioDevice.initPlayout();
        audioDevice.startPlayout();
    }

    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        PeerConnection connection = new PeerConnection();
        connection.connection = factory.createPeerConnection(config.toNative(), connection.adapt(observer));
        return connection.connection == null ? null : connection;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(audioDevice);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(factory.createAudioTrack(id, source.source));
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(factory.createVideoTrack(id, source.source));
    }

    public void dispose() {
        factory.dispose();
        audioDevice.dispose();
    }
}
