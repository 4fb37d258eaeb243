/*
 * Plays engine PCM through AudioTrackImpl on Robolectric's ShadowAudioTrack, with every byte
 * written to the device collected in played through the speaker listener. The tests check that the
 * bytes arrive unchanged over several NativeGetData reads, and that moving to the background
 * pauses playback and posts a notice that resume removes. They also check that an unusable rate or
 * a refused play() makes start() return false with an error, and that the foreground-service mode
 * binds AudioForegroundService and keeps playing while paused. setUp sets App.sActivity before any
 * track is built, and tearDown removes the listener so it does not collect bytes for other tests.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioTrack;

import engine.EngineLog;
import engine.Handles;
import engine.ShadowAudioTrackImpl;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackImplTest {
    /**
     * The id the notice is expected under, both in the notification manager and as the service's
     * foreground notification.
     */
    private static final int NOTIFY_ID = 0x71000000;
    private App app;
    /**
     * Written from the playback thread through speaker and read from the test thread, so every
     * access locks on it.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() {
        EngineLog.clear();
        // The activity is only built, not started; the tracks need it only as App.sActivity.
        app = Robolectric.buildActivity(App.class).get();
        App.sActivity = app;
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        App.sActivity = null;
    }

    private int playedSize() {
        synchronized (played) {
            return played.size();
        }
    }

    private static byte[] pcm(int length) {
        // Each byte is i*7 truncated, so the values wrap, for example pcm[37] is 259 mod 256 = 3.
        // A dropped, repeated or reordered chunk therefore changes the bytes being compared.
        byte[] pcm = new byte[length];
        for (int i = 0; i < length; i++)
            pcm[i] = (byte) (i * 7);
        return pcm;
    }

    @Test
    public void streamsEnginePcmToTheSpeakerAndPausesInTheBackground() throws Exception {
        long handle = Handles.put("pcm stream");
        byte[] pcm = pcm(10000);
        // The pcm bytes are fed under the handle that Handles.put returned, so they are the data
        // served for that handle.
        ShadowAudioTrackImpl.feed(handle, pcm);
        AudioTrackImpl track = new AudioTrackImpl(handle, 8000, 2, false);
        assertTrue(track.start());
        assertTrue(track.isPlaying());
        // Playback runs on its own thread, so the test waits until all 10,000 bytes are written.
        // More than one NativeGetData call shows the data was pulled in chunks.
        MultimediaToolsImplTest.await(() -> playedSize() == pcm.length);
        assertArrayEquals(pcm, played.toByteArray());
        assertTrue(EngineLog.calls("NativeGetData").size() > 1);

        // The app goes to the background: playback pauses with a notice, and goes on when it comes back.
        track.onPause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.m_audioTrack.getPlayState());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(NOTIFY_ID));
        track.onResume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.m_audioTrack.getPlayState());
        assertNull(shadowOf(notifications).getNotification(NOTIFY_ID));

        track.stop();
        // stop() returns before the device track is released, so the test waits for m_audioTrack
        // to become null.
        MultimediaToolsImplTest.await(() -> track.m_audioTrack == null);
        assertFalse(track.isPlaying());
        assertNull(track.getError());
    }

    @Test
    public void aTrackThatCannotStartIsReportedAsAnError() throws Exception {
        // 1000000 in place of 8000 makes start() fail straight away, leaving an error and no
        // AudioTrack.
        AudioTrackImpl track = new AudioTrackImpl(Handles.put("pcm stream"), 1000000, 2, false);
        assertFalse(track.start());
        assertNotNull(track.getError());
        assertNull(track.m_audioTrack);

        // The device refuses to play: start() answers instead of waiting for the playback thread.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        AudioTrackImpl refused = new AudioTrackImpl(Handles.put("pcm stream"), 8000, 2, false);
        // Runs start() on its own thread with a 5-second limit, so a start() that waited forever
        // would fail by timeout instead of hanging the suite. The static flag is cleared right
        // after, before the assertion.
        assertFalse(Executors.newSingleThreadExecutor().submit(refused::start).get(5, TimeUnit.SECONDS));
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
        assertNotNull(refused.getError());
    }

    @Test
    public void foregroundServiceKeepsPlayingInTheBackground() throws Exception {
        AudioForegroundService service = Robolectric.setupService(AudioForegroundService.class);
        // Hands the running service's binder to bindService, so the track receives this exact
        // instance.
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioForegroundService.class), service.onBind(new Intent()));
        long handle = Handles.put("pcm stream");
        AudioTrackImpl track = new AudioTrackImpl(handle, 8000, 1, true);
        assertTrue(track.start());
        // Binding completes asynchronously, so the test waits until the track holds the service.
        MultimediaToolsImplTest.await(() -> track.m_service == service);

        track.onPause();
        // In this mode pausing makes the service foreground under NOTIFY_ID while the track keeps
        // playing, and resuming stops the foreground state.
        assertEquals(NOTIFY_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.m_audioTrack.getPlayState());
        track.onResume();
        assertTrue(shadowOf(service).isForegroundStopped());

        track.stop();
        // stop() drops the service reference at once, while the track itself is released later.
        assertNull(track.m_service);
        MultimediaToolsImplTest.await(() -> track.m_audioTrack == null);
    }
}
