/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. Hands on to a webrtc-java audio source, whose samples come from the factory's
 * audio device: the microphone, android.media.AudioRecord (Robolectric's ShadowAudioRecord, whose
 * source a test sets).
 */
package org.webrtc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource {
    final AudioTrackSource source;

    AudioSource(AudioTrackSource source) {
        this.source = source;
    }

    /** The microphone that the factory's audio device records from. */
    static class Microphone implements dev.onvoid.webrtc.media.audio.AudioSource {
        private AudioRecord record;

        @Override
        public int onPlaybackData(byte[] samples, int frames, int bytesPerFrame, int channels, int sampleRate) {
            if (record == null) {
                record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                        channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, sampleRate / 5 * bytesPerFrame);
                record.startRecording();
            }
            int read = record.read(samples, 0, frames * bytesPerFrame);
            return read < 0 ? 0 : read / bytesPerFrame;
        }
    }
}
