/*
 * Bound service with no work of its own. onStartCommand returns START_NOT_STICKY, so the system
 * does not restart it. LocalBinder hands the instance to clients in the same process so they can
 * move it into or out of the foreground.
 */
package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Keep;

@Keep
public class LocationForegroundService extends Service
{
	public class LocalBinder extends Binder {
		
		public final LocationForegroundService service;
		
		public LocalBinder() {
			service = LocationForegroundService.this;
		}

        public LocationForegroundService getService() {
            // Returns the bound service instance
            return service;
        }
    }

	private final IBinder mBinder = new LocalBinder();

	public LocationForegroundService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
