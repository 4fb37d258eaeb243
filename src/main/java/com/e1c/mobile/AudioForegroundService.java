/*
 * Minimal bound service whose only job is to hand its own instance to in-process clients through
 * LocalBinder, so AudioTrackImpl can call startForeground and stopForeground on it.
 */
package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Keep;

@Keep
public class AudioForegroundService
        extends Service {
    public class LocalBinder
            extends Binder {
        public LocalBinder()
        {
        }

        public AudioForegroundService getService()
        {
            return AudioForegroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate this service by
        // itself.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind (Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();
}
