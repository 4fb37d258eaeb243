/*
 * Minimal in-process service that CallService binds to and promotes to foreground. Its LocalBinder
 * hands back the service instance itself, so the binder can call startForeground on it directly.
 */
package com.e1c.mobile.videocalls;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Keep;

@Keep
public class ECSVideoCallForegroundService extends Service {

    public class LocalBinder extends Binder {
        public ECSVideoCallForegroundService getService() {
            return ECSVideoCallForegroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the service was started and then killed, the system does not recreate it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new ECSVideoCallForegroundService.LocalBinder();
}
