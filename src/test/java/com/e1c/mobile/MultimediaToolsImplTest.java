/*
 * Tests MultimediaToolsImpl against Robolectric shadows for recording, playback, alerts, vibration
 * and text to speech. Each test gets a fresh engine log, an unstarted App set as the static
 * activity, and a tools instance from ShadowMultimediaToolsImpl. tearDown frees the tools and
 * clears the shadow's static state so nothing carries over. Work that finishes on other threads or
 * on the main looper is awaited by polling. Results are read from EngineLog calls and from private
 * fields fetched by reflection.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import engine.EngineLog;
import engine.ShadowMultimediaToolsImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MultimediaToolsImplTest {
    private App app;
    private MultimediaToolsImpl tools;

    @Before
    public void setUp() {
        EngineLog.clear();
        // get() returns the activity without running its lifecycle callbacks.
        app = Robolectric.buildActivity(App.class).get();
        App.sActivity = app;
        tools = ShadowMultimediaToolsImpl.create();
    }

    @After
    public void tearDown() {
        // Releases recorders and players a test left running, then resets the static shadow
        // fields, which would otherwise steer the next test.
        tools.freeResources();
        ShadowMultimediaToolsImpl.current = null;
        ShadowMultimediaToolsImpl.recordPath = null;
        App.sActivity = null;
    }

    /**
     * Polls up to 200 times at 10 ms, about 2 s, idling the main looper each time. The final
     * assert makes a timeout fail with the condition still false.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A microphone that hears the bytes 0, 1, 2... a frame every frameMillis ms. */
    static void countingMicrophone(int frameMillis) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Shared across reads so the sequence continues from one frame into the next, wrapping
            // after 255 through the byte cast.
            private int next;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    buffer.put(i, (byte) next++);
                try {
                    Thread.sleep(frameMillis);
                } catch (InterruptedException e) {
                    // Returning -1 on interruption lets a stopped recorder thread end instead of
                    // sleeping on.
                    return -1;
                }
                return size;
            }
        });
    }

    @Test
    public void recordsAacAndWavAndReportsEachStop() throws Exception {
        File aac = new File(app.getCacheDir(), "note.m4a");
        // With format argument 0 the MediaRecorder path is used; with these arguments it is set up
        // as AAC in MPEG-4 with two channels.
        assertEquals(0, tools.startAudioRecording(aac.getPath(), 0, true, 44100, 96000, false, false));
        // recorder is a private field, read by reflection to reach its shadow.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(tools, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(2, recorder.getAudioChannels());
        assertEquals(aac.getPath(), recorder.getOutputPath());
        tools.stopAudioRecording(true);
        await(() -> EngineLog.calls("NativeOnStopAudioRecording").size() == 1);

        // WAV: the engine hands out the stream of its file; the recorder's thread ends with the stop notice.
        countingMicrophone(2);
        File wav = new File(app.getCacheDir(), "note.wav");
        // With recordPath set, the shadow hands the recorder a stream of this file, so the PCM
        // lands in the WAV file rather than reaching the engine in chunks.
        ShadowMultimediaToolsImpl.recordPath = wav.getPath();
        assertEquals(0, tools.startAudioRecording(wav.getPath(), 1, false, 8000, 0, false, false));
        // Waits for the 44-byte header plus at least 100 data bytes.
        await(() -> wav.length() > 44 + 100);
        tools.stopAudioRecording(true);
        await(() -> EngineLog.calls("NativeOnStopAudioRecording").size() == 2);

        byte[] file = Files.readAllBytes(wav.toPath());
        assertTrue(file.length > 44 + 100);
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file, 0, 4, "US-ASCII"));
        // The RIFF size excludes its first 8 bytes. Offset 22 is the channel count, 24 the sample
        // rate, 34 the bits per sample, and 40 the data size, which excludes the 44-byte header.
        assertEquals(file.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(file, 8, 8, "US-ASCII"));
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(file, 36, 4, "US-ASCII"));
        assertEquals(file.length - 44, header.getInt(40));
        // Every data byte matches the counting microphone, so no frame was dropped or reordered
        // from the first one on.
        for (int i = 44; i < file.length; i++)
            assertEquals((byte) (i - 44), file[i]);

        // Float samples are declared as IEEE float (format 3), not integer PCM.
        ByteArrayOutputStream floatHeader = new ByteArrayOutputStream();
        WavAudioRecorder.writeWavHeader(floatHeader, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT);
        // Offset 20 holds the low byte of the format code: 3 for IEEE float, 1 for integer PCM.
        assertEquals(3, floatHeader.toByteArray()[20]);
    }

    /** A microphone that another app holds: it refuses to start. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        static boolean released;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A fixed positive minimum buffer size lets the AudioRecord be built, so the failure
            // comes from startRecording.
            return 640;
        }

        @Implementation
        protected void startRecording() {
            throw new IllegalStateException("busy");
        }

        @Implementation
        protected void release() {
            released = true;
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aBusyMicrophoneIsReportedAndLetGo() throws Exception {
        // Runs on another thread with a 5 s limit, so a hang fails the test. The start must return
        // code 6 and the refused recorder must be released.
        assertEquals(6, (int) Executors.newSingleThreadExecutor().submit(
                () -> tools.startAudioRecording("unused.wav", 1, false, 8000, 0, false, false)).get(5, TimeUnit.SECONDS));
        assertTrue(BusyMicrophone.released);
    }

    @Test
    public void wavChunksGoToTheEngineWithoutAStream() throws Exception {
        countingMicrophone(2);
        // recordPath is null here, so the recorded chunks go to the engine through
        // NativeWriteAudioBuffer.
        assertEquals(0, tools.startAudioRecording("unused.wav", 1, false, 8000, 0, false, false));
        await(() -> EngineLog.calls("NativeWriteAudioBuffer").size() >= 3);
        // Stopping with false still ends with a stop notice, awaited below.
        tools.stopAudioRecording(false);
        await(() -> EngineLog.last("NativeOnStopAudioRecording") != null);
    }

    @Test
    public void recordingInTheBackgroundPausesAndResumesWithTheApp() throws Exception {
        countingMicrophone(2);
        // The sixth argument true asks for background recording. With no foreground service bound,
        // pausing the app pauses the recorder and posts a notification with id 0x70000000.
        assertEquals(0, tools.startAudioRecording("unused.wav", 1, false, 8000, 0, true, false));
        WavAudioRecorder recorder = ReflectionHelpers.getField(tools, "pcmRecorder");
        tools.onPause();
        assertTrue(recorder.paused);
        assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(0x70000000));
        tools.onResume();
        assertFalse(recorder.paused);
        tools.stopAudioRecording(false);

        // With the foreground service the recording goes on, the service in the foreground.
        AudioForegroundService service = Robolectric.setupService(AudioForegroundService.class);
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioForegroundService.class), service.onBind(new Intent()));
        // The seventh argument true requests the foreground service. Binding completes through the
        // main looper, so the test waits for the field before pausing.
        assertEquals(0, tools.startAudioRecording("unused.wav", 1, false, 8000, 0, true, true));
        await(() -> ReflectionHelpers.getField(tools, "foregroundService") == service);
        recorder = ReflectionHelpers.getField(tools, "pcmRecorder");
        tools.onPause();
        // With the service in the foreground under the same notification id, the recorder keeps
        // running while the app is paused.
        assertFalse(recorder.paused);
        assertEquals(0x70000000, shadowOf(service).getLastForegroundNotificationId());
        tools.onResume();
        assertTrue(shadowOf(service).isForegroundStopped());
        tools.stopAudioRecording(false);
    }

    @Test
    public void playsAudioAndAnswersDurations() throws Exception {
        // Every media source reports 4500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4500, 0));
        String path = tools.requestTempFilePath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[16]); // the engine writes the sound there
        }
        // The duration comes back in whole seconds, 4500 ms truncating to 4, and the query deletes
        // the temporary file.
        assertEquals(4, tools.getAudioDuration(path));
        assertFalse(new File(path).exists());

        path = tools.requestTempFilePath();
        assertTrue(tools.playAudio(1, false));
        MediaPlayer player = ReflectionHelpers.getField(tools, "audioPlayer");
        assertTrue(player.isPlaying());
        // After 4 s of looper time the test expects completion reported with duration 4 and the
        // temporary file deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(4, EngineLog.last("NativePlayAudioComplete").arg(1));
        assertFalse(new File(path).exists());

        // Playing a path directly starts a new playback, which stopAudioPlayback then ends.
        assertTrue(tools.playAudio("/sdcard/song.mp3", 0, false));
        tools.stopAudioPlayback();
        assertFalse(player.isPlaying());
        // Stopping playback also reports completion, making two reports in all.
        assertEquals(2, EngineLog.calls("NativePlayAudioComplete").size());
    }

    @Test
    public void missingSoundsAnswerFailure() {
        // -1 is returned for a file that cannot be measured; an unknown alert name plays nothing
        // and returns false.
        assertEquals(-1, tools.getAudioDuration("/nowhere.mp3"));
        assertFalse(tools.playSoundAlert("noSuchSound", new long[] {0, 100}, false));
    }

    @Test
    public void alertsPlayTheNotificationSoundAndVibrate() {
        // The default notification sound gets an 800 ms duration so the alert player can prepare
        // and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(800, 0));
        long[] pattern = {0, 200, 100, 200};
        assertTrue(tools.playSoundAlert("defaultSoundAlert", pattern, false));
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(tools, "alertPlayer")).isPlaying());
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertArrayEquals(pattern, vibrator.getPattern());

        tools.playVibro();
        // playVibro vibrates once for 400 ms.
        assertEquals(400, vibrator.getMilliseconds());
    }

    @Test
    public void speaksTextInUtterancesAndReportsTheEnd() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        tools.initTts();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Completing init by hand with SUCCESS makes the tools report NativeTtsInitialized once.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(1, EngineLog.calls("NativeTtsInitialized").size());
        assertTrue(tools.isTextPlaybackSupported("en_US"));
        assertFalse(tools.isTextPlaybackSupported("xx_YY"));

        // Builds 400 chars of 10-char words, with a space at every tenth position starting at 9,
        // so the text can be split between words.
        char[] words = new char[400];
        Arrays.fill(words, 'a');
        words[0] = 'A';
        for (int i = 9; i < words.length; i += 10)
            words[i] = ' ';
        assertTrue(tools.playText("Good morning. " + new String(words), "en_US", 1.0, 1.0, false));
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        // Only the first sentence is spoken at first. Each onDone with the next id starts the
        // following utterance, so "Good morning. " and the 400 letters become three utterances,
        // the later ones at most 300 chars.
        assertEquals("Good morning. ", shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getUtteranceProgressListener().onDone("0");
        shadowOf(tts).getUtteranceProgressListener().onDone("1");
        assertTrue(shadowOf(tts).getLastSpokenText().length() <= 300);
        // Completion is reported only after the last utterance, id 2, finishes, and audio focus is
        // then given up.
        assertTrue(EngineLog.calls("NativeOnPlayTextComplete").isEmpty());
        shadowOf(tts).getUtteranceProgressListener().onDone("2");
        assertEquals(3, shadowOf(tts).getSpokenTextList().size());
        assertEquals(1, EngineLog.calls("NativeOnPlayTextComplete").size());
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());

        // Empty text is not spoken and returns false.
        assertFalse(tools.playText("", "en_US", 1.0, 1.0, false));
    }
}
