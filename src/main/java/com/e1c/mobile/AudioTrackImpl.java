/*
 * Streams PCM audio pulled from native code to an AudioTrack on its own thread, and keeps playback
 * going or paused while the activity is in the background. start() builds the track and a direct
 * buffer, launches run() and blocks on m_lock until run() reports whether play() succeeded. run()
 * then loops, calling NativeGetData into the buffer and writing it out, until stop(), a write
 * error or an exception clears m_playing; then it releases the track. Lifecycle callbacks either
 * move the bound AudioForegroundService into the foreground with a notification, when
 * m_useForegroundService is set, or pause and resume the track with a Paused notification.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

public class AudioTrackImpl
        implements Runnable, App.LifecycleListener {
    /**
     * One notification id shared by the playing, paused and foreground notifications, so each one
     * replaces or cancels the one before.
     */
    private static final int MULTIMEDIATOOLS_AUDIOTRACKIMPL_NOTIFY_ID = 1895825408;

    /**
     * run() uses the result as the number of bytes now in the buffer, and treats zero or less as
     * no data yet.
     */
    private static native int NativeGetData(long nativeHandle, ByteBuffer buffer);

    /**
     * Media usage with the speech content type, built fresh for every track that start() creates.
     */
    public static AudioAttributes createAudioAttributes() {
        AudioAttributes.Builder builder = new AudioAttributes.Builder().
                setUsage(AudioAttributes.USAGE_MEDIA);

        builder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
        return builder.build();
    }

    @SuppressLint("Range")
    @Keep
    public AudioTrackImpl(long nativeHandle, int sampleRate, int channelCount, boolean useForegroundService)
    {
        Utils.logDebug(this + ".AudioTrackImpl()");
        m_nativeHandle = nativeHandle;
        m_sampleRate = sampleRate;
        m_channelCount = channelCount;
        m_useForegroundService = useForegroundService;
        // The listener is registered at construction, so pause and resume handling applies even
        // before start(); release() unregisters it.
        App.sActivity.addLifecycleListener(this);
    }

    @Keep
    public boolean start()
    {
        Utils.logDebug(this + ".start()");
        AudioAttributes audioAttributes = createAudioAttributes();
        int encoding;
        // The channel count chooses the encoding: one channel gives 8-bit PCM and any other count
        // 16-bit, while the track itself is always created mono.
        if (m_channelCount == 1)
        {
            encoding = AudioFormat.ENCODING_PCM_8BIT;
        }
        else
        {
            encoding = AudioFormat.ENCODING_PCM_16BIT;
        }
        // The minimum size for this rate and encoding becomes both the direct buffer capacity and
        // the track's buffer size, so one native chunk matches one track buffer.
        int minBufferSizeInBytes = AudioTrack.getMinBufferSize(m_sampleRate, AudioFormat.CHANNEL_OUT_MONO, encoding);
        Utils.logDebug(this + ".start() format = " + encoding + ", minBufferSizeInBytes = " + minBufferSizeInBytes);
        assert(minBufferSizeInBytes > 0);
        try
        {
            m_byteBuffer = ByteBuffer.allocateDirect(minBufferSizeInBytes);
            Utils.logDebug(this + ".start() m_byteBuffer.capacity() = " + m_byteBuffer.capacity());
            m_audioTrack = new AudioTrack(audioAttributes, new AudioFormat.Builder().
                    setEncoding(encoding).
                    setSampleRate(m_sampleRate).
                    setChannelMask(AudioFormat.CHANNEL_OUT_MONO).
                    build(), m_byteBuffer.capacity(), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            // A track that did not reach STATE_INITIALIZED is released and reported instead of
            // played.
            if (m_audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
            {
                release();
                setError("Initialization of audio track failed.");
                return false;
            }
        }
        catch (IllegalArgumentException e)
        {
            // Bad format or buffer parameters arrive as IllegalArgumentException; its message
            // becomes the text that getError() returns.
            release();
            setError(e.getMessage());
            return false;
        }
        // The playback thread runs play() and then calls notifyAll on m_lock, which wakes the wait
        // below.
        // Wait until the playback thread reports whether playing has started; it is started under
        // the lock, so its notify cannot come before the wait.
        synchronized (m_lock)
        {
            new Thread(this).start();
            // An interrupt ends the wait early, and m_playing then holds whatever run() has set so
            // far.
            try
            {
                m_lock.wait();
            }
            catch (InterruptedException e) {}
        }
        // m_playing false here means play() did not reach PLAYSTATE_PLAYING, which is reported as
        // a busy device.
        if (!m_playing)
        {
            release();
            setError("Audio device is busy.");
            return false;
        }
        // In foreground-service mode the service is bound while playing; stop() unbinds it.
        if (m_useForegroundService)
            App.sActivity.bindService(new Intent(App.sActivity, AudioForegroundService.class),
                    m_serviceConnection, Context.BIND_AUTO_CREATE);
        return true;
    }

    @Override
    public void run()
    {
        Utils.logDebug(this + ".run()");
        try
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            m_audioTrack.play();
            // The outcome of play() is stored in m_playing before start() is woken, because
            // start() reads it right after the wait.
            m_playing = (m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
            synchronized (m_lock)
            {
                m_lock.notifyAll();
            }
            Thread.sleep(100L);
            int i = 0;
            while (m_playing)
            {
                // Each pass asks native code for the next chunk; zero or less means nothing is
                // ready, so the thread sleeps 10 ms and polls again.
                int remained = NativeGetData(m_nativeHandle, m_byteBuffer);
                if (remained <= 0)
                {
                    Thread.sleep(10L);
                }
                else
                {
                    // Once set, m_dataReceived stays true; before that, isPlaying() reports
                    // playing without checking the track.
                    m_dataReceived = true;
                    i = 0;
                    while ((i < remained) && (m_playing))
                    {
                        int j = remained - i;
                        // Non-blocking write sends the remaining j bytes from the buffer's current
                        // position, and AudioTrack advances that position: with remained = 4096
                        // and a first write of 3000, j = 1096 on the next call.
                        int numberOfBytesWritten = m_audioTrack.write(m_byteBuffer, j, AudioTrack.WRITE_NON_BLOCKING);
                        // A negative return is an AudioTrack error code; it ends playback and
                        // becomes the error text.
                        if (numberOfBytesWritten < 0) {
                            setError("AudioTrack.write() failed: " + numberOfBytesWritten);
                            m_playing = false;
                            break;
                        }
                        // Zero bytes means the track had no room; a 5 ms sleep keeps the loop from
                        // spinning.
                        if (numberOfBytesWritten == 0)
                        {
                            Thread.sleep(5L);
                        }
                        i += numberOfBytesWritten;
                        // Running total that isPlaying() compares with the playback head.
                        m_bytesWritten += numberOfBytesWritten;
                    }
                    // Resets the position that write() advanced, so the next chunk is read from
                    // index zero.
                    m_byteBuffer.rewind();
                }
            }
        }
        catch (Throwable e)
        {
            // Any throwable, including an interrupt during the sleeps, ends playback with an error
            // message.
            setError("Audio track playing error: " + e.getMessage());
            m_playing = false;
            // A failure before the report above must still wake start().
            synchronized (m_lock)
            {
                m_lock.notifyAll();
            }
        }
        // Every exit from the loop, by stop() or by an error, releases the track and unregisters
        // the listener on this thread.
        release();
    }

    @Keep
    public void stop()
    {
        Utils.logDebug(this + ".stop()");
        // Clearing m_playing makes run() leave its loops and release the track itself; stop() does
        // not release it.
        m_playing = false;
        m_nativeHandle = 0;
        if (m_useForegroundService) {
            final Context context = App.sActivity;
            // When a service is connected, stop only unbinds it and returns; the notification is
            // cancelled only when no service is connected.
            if (m_service != null)
            {
                App.sActivity.unbindService(m_serviceConnection);
                m_service = null;
                return;
            }
            cancelNotification(context);
        }
    }

    @Keep
    public boolean isPlaying()
    {
        // Until the first chunk arrives, a running loop counts as playing whatever the track state
        // is.
        if ((m_playing) && (!m_dataReceived)) {
            return true;
        }
        // After that, playing means the head position still trails the byte total divided by the
        // channel count: 8000 bytes and 2 channels give 4000, so a head at 3900 still returns
        // true.
        if ((m_playing) && (m_audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED))
        {
            // Вроде как скорее всего, при 2-ух канальном воспроизведении приходится вычислить количество фреймов
            // Это эта информация нужна для метода getPlaybackHeadPosition
            int framesWritten = m_bytesWritten / m_channelCount;
            return m_audioTrack.getPlaybackHeadPosition() < framesWritten;
        }
        else
        {
            return false;
        }
    }

    @Keep
    public String getError()
    {
        Utils.logDebug(this + ".getError()");
        return m_error;
    }

    @Override
    public void onStart() {
         return;
    }

    @Override
    public void onResume() {
        Utils.logDebug(this + ".onResume()");
          final Context context = App.sActivity;
          // In service mode the track was never paused, so resuming only removes what onPause
          // showed.
          if (this.m_useForegroundService) {
              // Stop foreground on API 28 and above. Otherwise – cancel notification.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                  if (m_service != null) {
                      m_service.stopForeground(true);
                  }
              } else {
                  cancelNotification(context);
              }
          } else {
              // Without the service, only a track that onPause paused is restarted, and its Paused
              // notification is removed.
              if (m_audioTrack != null && m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                  Utils.logDebug(this + ".onResume() m_audioTrack.play()");
                  m_audioTrack.play();
                  cancelNotification(context);
              }
          }
    }

    @Override
    public void onPause() {
        Utils.logDebug(this + ".onPause()");
          final Context context = App.sActivity;
          if (this.m_useForegroundService) {
              try {
                  // Run the service in foreground on API 28 and above (with media playback type on API 30+). Otherwise – just show notification.
                  if (m_service != null) {
                      final Notification notification = MultimediaToolsImpl.buildAudioNotification(
                              context, Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIOPLAYING_IN_PROGRESS"));
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                          m_service.startForeground(MULTIMEDIATOOLS_AUDIOTRACKIMPL_NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                          m_service.startForeground(MULTIMEDIATOOLS_AUDIOTRACKIMPL_NOTIFY_ID, notification);
                      } else {
                          ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                                  notify(MULTIMEDIATOOLS_AUDIOTRACKIMPL_NOTIFY_ID, notification);
                      }
                  }
              } catch (Throwable e) {
                  // A failed foreground start switches this instance to pause-and-notify mode for
                  // all later lifecycle events.
                  m_useForegroundService = false;
              }
          } else {
              // Without the service, a playing track is paused while in the background and a
              // Paused notification is posted under the shared id.
              if (m_audioTrack != null && m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                  Utils.logDebug(this + ".onPause() m_audioTrack.pause()");
                  m_audioTrack.pause();
                  showPausedNotification(context);
              }
          }
    }

    @Override
    public void onStop() {
        return;
    }

    @Override
    public void onDestroy()
    {
        // stop() first clears m_playing and disconnects the service, then release() frees the
        // track and unregisters the listener.
        stop();
        release();
    }

    @Override
    public void onRotate() {
        return;
    }

    public final void release()
    {
        Utils.logDebug(this + ".free()");
        // After the first call m_audioTrack is null, so later calls skip the track and only
        // unregister the listener again.
        if (m_audioTrack != null) m_audioTrack.release();
        m_audioTrack = null;
        App.sActivity.removeLifecycleListener(this);
    }

    public final void setError(String message)
    {
        Utils.logDebug(this + ".onError(" + message + ")");
        // Only the latest message is kept; getError() returns null until the first error.
        m_error = message;
    }
    // If paused in background – show notification "Paused".
    public final void showPausedNotification(Context context) {
        final Notification notification = MultimediaToolsImpl.buildAudioNotification(
                context, Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIOPLAYING_PAUSED"));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                notify(MULTIMEDIATOOLS_AUDIOTRACKIMPL_NOTIFY_ID, notification);
    }

    // Cancel the audio playback notification.
    public final void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                cancel(MULTIMEDIATOOLS_AUDIOTRACKIMPL_NOTIFY_ID);
    }

    // Connection with AudioForegroundService.
    public final ServiceConnection m_serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is the in-process LocalBinder, so the cast gives the service object
            // directly.
            AudioForegroundService.LocalBinder localBinder = (AudioForegroundService.LocalBinder)iBinder;
            m_service = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            m_service = null;
        }
    };

    /**
     * Written only by the playback thread; counts every byte handed to the track since start().
     */
    public int m_bytesWritten;

    public final int m_channelCount;

    /**
     * Set by run() on the first non-empty chunk.
     */
    public boolean m_dataReceived;

    public String m_error;

    public AudioTrack m_audioTrack;
    public ByteBuffer m_byteBuffer;

    /**
     * Monitor that start() and run() share once, to pass on the result of play().
     */
    public final Object m_lock = new Object();
    public long m_nativeHandle;
    public volatile boolean m_playing;
    public final int m_sampleRate;
    /**
     * Set and cleared by the service connection callbacks; null while no service is connected.
     */
    public AudioForegroundService m_service;

    /**
     * onPause clears this after a failed foreground attempt.
     */
    public boolean m_useForegroundService;
}
