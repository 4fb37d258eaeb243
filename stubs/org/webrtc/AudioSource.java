/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls. Hands on to a webrtc-java custom audio source fed by the microphone:
 * android.media.AudioRecord (Robolectric's ShadowAudioRecord, whose source a test sets), read in
 * 10 ms blocks of 48 kHz mono. The microphone is the only recorder: the headless audio device,
 * whose own recording would race with it, is kept stopped.
 */
package org.webrtc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase;
import dev.onvoid.webrtc.media.audio.CustomAudioSource;

public class AudioSource {
    static final int RATE = 48000;
    final CustomAudioSource source = new CustomAudioSource();
    private volatile boolean running = true;

    AudioSource(AudioDeviceModuleBase audioDevice) {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, RATE / 5);
        Thread reader = new Thread(() -> {
            byte[] block = new byte[RATE / 100 * 2];
            record.startRecording();
            while (running) {
                if (record.read(block, 0, block.length) == block.length) {
                    audioDevice.stopRecording();
                    source.pushAudio(block, 16, RATE, 1, RATE / 100);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            record.stop();
            record.release();
        }, "microphone");
        reader.setDaemon(true);
        reader.start();
    }

    public void dispose() {
        running = false;
    }
}
