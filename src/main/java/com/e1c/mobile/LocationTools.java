/*
 * Bridges Android location services to native code. Native callers start and stop per-request
 * listeners, query providers and watch provider enable and disable events; fixes and status
 * changes go back through the two native callbacks tagged with the static handle. Foreground
 * requests made with background location permission are counted in foregroundCount and bind
 * LocationForegroundService. The activity lifecycle callbacks then show that service as a
 * foreground notification while the app is paused, remove it on resume, and unbind on destroy.
 * Outside onDestroy, the service is unbound only when stopProvider brings the count back to zero.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Keep;

import java.util.List;

class LocationTools implements App.LifecycleListener
{
	public static native void NativeOnProviderStatusChanged(long nativeHandle, String provider, boolean enabled);

	public static native void NativeOnLocationChanged(long nativeHandle, final long toolsHandle, Location location);

	/**
	 * Per-request listener that filters raw fixes before forwarding them to native code. Its
	 * limits are set by start and cleared by stop, and an inactive handler drops every fix.
	 */
	public static class LocationChangeHandler implements LocationListener {
		
		public final long nativeHandle;
		public Location lastLocation;
		public float minDistance;
		public long minTimePeriod;
		public boolean active;
		public boolean foreground;
		
		@Keep
		public LocationChangeHandler(long handle, boolean foreground) {
			Utils.logDebug(this + ".ctor( " + handle + ", " + foreground + " )");
			nativeHandle = handle;
			this.foreground = foreground;
		}
		
		/**
		 * Seeding lastLocation with the last known fix makes even the first live update pass the
		 * time and distance filter. A null seed lets the first fix straight through.
		 */
		public void start(float minDistance, long minTimePeriod, Location lastLocation) {
			Utils.logDebug(this + ".start( " + minDistance + ", " + minTimePeriod + ", " + lastLocation + " )");
			
			this.minDistance = minDistance;
			this.minTimePeriod = minTimePeriod;
			this.lastLocation = lastLocation;
			
			active = true;
		}
		
		public void stop() {
			Utils.logDebug(this + ".stop()");
			
			lastLocation = null;
			active = false;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			Utils.logDebug(this + ".onLocationChanged( " + location + " ), , mMinTimePeriod = " + minTimePeriod
					+ ", mMinDistance = " + minDistance + ", mLastLocation = " + lastLocation);
			
			if (lastLocation != null) {
				Utils.logDebug("dt = " + (location.getTime() - lastLocation.getTime()) + ", dx = " + location.distanceTo(lastLocation));
			}
			
			// A fix passes when it is the first one. Otherwise both its time since the last
			// forwarded fix (milliseconds) must reach minTimePeriod and its distance from that fix
			// (meters) must reach minDistance. Example: with 5000 and 10, a fix 6000 ms later but
			// only 8 m away is dropped, and lastLocation stays put, so the next fix is measured
			// from the same point.
			if (active && (lastLocation == null || (location.getTime() - lastLocation.getTime() >= minTimePeriod && location.distanceTo(lastLocation) >= minDistance))) {
				
				// Updated before the native call so the next fix is compared with this one.
				lastLocation = location;

				LocationTools.NativeOnLocationChanged(nativeHandle, LocationTools.nativeHandle, location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			
			Utils.logDebug(this + ".onProviderDisabled( " + provider + " )");
        }
		
		@Override
		public void onProviderEnabled(String provider) {
			Utils.logDebug(this + ".onProviderEnabled( " + provider + " )");
		}

        @Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Utils.logDebug(this + ".onStatusChanged( " + provider + ", " + status + " )");
		}
	}
	
	/**
	 * Watches only for providers being enabled or disabled; location fixes delivered to it are
	 * ignored.
	 */
	public class ProviderStatusListener implements LocationListener {
		
		public List providers;
		public final LocationTools outer;
		
		public ProviderStatusListener() {
			
			outer = LocationTools.this;
			// The provider list, including disabled providers, is read once when the listener is
			// created. It is reused on every startListening call, so providers that appear later
			// are not watched.
			providers = LocationTools.this.locationManager.getProviders(false);
		}
		
		public void startListening() {
			for (int i = 0; i < providers.size(); i++) {
				// Registers on every provider with a one-hour interval and a 1000 m distance, so
				// actual fixes are rare. The registration exists for the enable and disable
				// callbacks.
				outer.locationManager.requestLocationUpdates((String)providers.get(i), 60 * 60 * 1000, 1000, this);
			}
		}
		
		public void stopListening() {
			// All registrations share this listener, so one removeUpdates call drops them for
			// every provider.
			outer.locationManager.removeUpdates(this);
		}

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			
			LocationTools.NativeOnProviderStatusChanged(LocationTools.nativeHandle, provider, false);
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
			LocationTools.NativeOnProviderStatusChanged(LocationTools.nativeHandle, provider, true);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)	{
		}
	}
	
	/**
	 * Static, so every handler and status listener forwards with the handle of the most recently
	 * constructed LocationTools.
	 */
	public static long nativeHandle;
	public final LocationManager locationManager;
	public ProviderStatusListener statusListener;
	
	public LocationForegroundService boundService;
	/**
	 * Number of active foreground requests counted in startProvider or startSingleUpdate. The
	 * service stays bound while the count is above zero.
	 */
	public int foregroundCount;
	
	/**
	 * Binding is asynchronous: boundService stays null until the system delivers
	 * onServiceConnected. Until then, onPause cannot promote the service.
	 */
	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocationForegroundService.LocalBinder binder = (LocationForegroundService.LocalBinder)service;
			
			boundService = binder.getService();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			
			boundService = null;
		}
	};
	
	@Keep
	public LocationTools(long handle) {
		
		Utils.logDebug(this + ".LocationTools( " + Long.toHexString(handle) + " )");
		
		nativeHandle = handle;
		
		locationManager = (LocationManager)App.sActivity.getSystemService(Context.LOCATION_SERVICE);
		
		// Registers for activity lifecycle events, which drive the foreground notification
		// handling below.
		App.sActivity.addLifecycleListener(this);
	}
	
	@Keep
	public Object[] getProviders(boolean enabledOnly) {
		
		Utils.logDebug(this + ".getProviders()");
		
        List providers = locationManager.getProviders(enabledOnly);
        
        LocationProvider locationProviders[] = new LocationProvider[providers.size()];
        
        for (int i = 0; i < providers.size(); i++) {
            Utils.logDebug(this + ".getProviders(), found = " + providers.get(i));
            locationProviders[i] = locationManager.getProvider((String)providers.get(i));
        }
        
        return locationProviders;
    }
	
	@Keep
	public boolean getProviderEnabled(String provider) {
		return locationManager.isProviderEnabled(provider);
	}
	
	@Keep
	public boolean getEnabled() {
		// True when either GPS or network location is enabled; other providers are not consulted.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	@Keep
	@SuppressLint({"getLastKnownLocation", "MissingPermission"})
	public LocationChangeHandler startProvider(final long handle, String provider, double distance, double period, boolean foreground) {

		Utils.logDebug(this + ".startProvider(" + provider + ", " + distance + ", " + period + ", " + foreground + ")");

		// A foreground request is counted, and the service bound, only if background location
		// permission is granted. Without it, the request still runs but adds nothing to
		// foregroundCount.
		if (foreground && App.hasBackgroundLocationPermission()) {

			foregroundCount++;

			// Binds only once. Later foreground requests just raise the count while the binding is
			// in place.
			if (boundService == null) {

				Context context = App.sActivity.getApplicationContext();

				context.bindService(new Intent(context, LocationForegroundService.class),
						serviceConnection,
						Context.BIND_AUTO_CREATE);
			}

		}

		LocationChangeHandler listener = new LocationChangeHandler(handle, foreground);

		// Period arrives in seconds, and the cast truncates it before multiplying, so 2.7 gives
		// the handler a minimum of 2000 ms.
		listener.start((float)distance, (long)period * 1000, locationManager.getLastKnownLocation(provider));
		
		// The system interval uses the unrounded period with a floor of 1000 ms: 2.7 gives 2700
		// and 0.2 gives 1000. A minimum distance of 0 leaves distance filtering to the handler.
		locationManager.requestLocationUpdates(provider, (long)Math.max(1000, period * 1000), 0, listener);
		
		return listener;
	}
	
	@Keep
	public LocationChangeHandler startSingleUpdate(final long handle, String provider, boolean foreground) {
		
		Utils.logDebug(this + ".startSingleUpdate(" + provider + ", " + foreground + ")");

		if (foreground && App.hasBackgroundLocationPermission()) {

			foregroundCount++;

			if (boundService == null) {

				Context context = App.sActivity.getApplicationContext();

				context.bindService(new Intent(context, LocationForegroundService.class),
						serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		LocationChangeHandler listener = new LocationChangeHandler(handle, foreground);

		// Zero limits and no seed, so the single fix the system delivers is forwarded at once.
		listener.start(0, 0, null);
		
		locationManager.requestSingleUpdate(provider, listener, null);
		
		return listener;
	}
	
	@Keep
	public void stopProvider(LocationChangeHandler listener) {
		
		Utils.logDebug(this + ".stopProvider( " + listener + " )");
		
		if (listener != null) {

			// Unregistering before stop keeps further callbacks from reaching the handler.
			locationManager.removeUpdates(listener);

			listener.stop();

			if (listener.foreground) {

				// The count is checked before decrementing so it never goes below zero, for
				// instance for a foreground handler that was not counted because permission was
				// missing. The service is unbound only when the last counted request stops.
				if (foregroundCount > 0 && --foregroundCount == 0) {

					if (boundService != null) {

						Context context = App.sActivity.getApplicationContext();
						context.unbindService(serviceConnection);

						boundService = null;
					}
				}
			}
		}
	}
	
	@Keep
	public void startProviderStatusListener() {
		
		if (statusListener == null) {
			statusListener = new ProviderStatusListener();
		}
		
		statusListener.startListening();
	}
	
	@Keep
	public void stopProviderStatusListener() {
		
		// Expects startProviderStatusListener to have run first, since statusListener is created
		// there.
		statusListener.stopListening();
	}
	
	@SuppressLint("MissingPermission")
	@Keep
	public Location getLastLocation(String provider) {
		
		Utils.logDebug(this + ".getLastLocation( " + provider + " )");
		
        return locationManager.getLastKnownLocation(provider);
    }
	
	@Keep
	public String getMostAccurateProvider(boolean enabledOnly)
	{
		Utils.logDebug(this + ".getMostAccurateProvider()");
		
		Criteria criteria = new Criteria();
		
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // getBestProvider picks among providers meeting fine accuracy. enabledOnly limits the
        // choice to enabled providers.
        return locationManager.getBestProvider(criteria, enabledOnly);
	}
	
	@Keep
	public String getMostPowerSavingProvider(boolean enabledOnly) {
		
		Utils.logDebug(this + ".getMostPowerSavingProvider()");
		
		Criteria criteria = new Criteria();
		
		criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, enabledOnly);
    }

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onPause() {

		// Promotes the bound service only while counted foreground requests exist and the
		// connection has arrived.
		if (foregroundCount > 0 && boundService != null) {

			String contentText = Utils.NativeLoadString("IDS_LOCATIONMANAGER_GEOLOCATION_IN_PROGRESS");

			Notification notification = createNotification(App.sActivity, contentText);

			// API 29 and up must declare the location service type, and API 28 uses the
			// two-argument form. Older versions only post the notification under the same id,
			// without making the service foreground.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

				boundService.startForeground(
						1879048193,
						notification,
						ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);

			}
		    else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
				boundService.startForeground(1879048193, notification);
			} else {
				NotificationManager notificationManager = (NotificationManager) App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(1879048193, notification);
			}
		}
	}

	@Override
	public void onResume() {

		if (foregroundCount > 0) {

			// Mirrors onPause. From API 28 the notification belongs to the foreground service, and
			// stopForeground(true) removes it; earlier it was posted directly and is cancelled by
			// id.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {

				Service service = boundService;

				if (service != null) {

					service.stopForeground(true);

				}
			}
		    else {

				cancelNotification(App.sActivity);

			}
		}
	}

	@Override
	public void onRotate() {

	}

	@Override
	public void onDestroy() {

		// Does the same cleanup as onResume, then unbinds and resets the count, so no foreground
		// bookkeeping outlives the activity.
		if (foregroundCount > 0) {

			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {

				Service service = boundService;

				if (service != null) {

					service.stopForeground(true);

				}
			}
			else {

				cancelNotification(App.sActivity);

			}

			if (boundService != null) {

				Context context = App.sActivity.getApplicationContext();

				context.unbindService(serviceConnection);

				boundService = null;
			}

			foregroundCount = 0;
		}
	}

	/**
	 * Creates the channel on API 26 and up, where a notification needs one. It runs before every
	 * notification is built, and its id must match the one set in createNotification.
	 */
	public final void createNotificationChannel(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String notification_channel_id = "1c_mobile_location_channel";
			String channel_name = "1C Location Channel";
			NotificationChannel chan = new NotificationChannel(notification_channel_id, channel_name,
					NotificationManager.IMPORTANCE_DEFAULT);

			NotificationManager service = context.getSystemService(NotificationManager.class);
			service.createNotificationChannel(chan);
		}
	}

	public final Notification createNotification(Context context, String message) {

		createNotificationChannel(context);

		// The title is the application label; the text is the caller's message.
		Notification.Builder builder = new Notification.Builder(context)
						.setContentTitle(Utils.getAppLabel(context))
						.setContentText(message);

		PushNotificationService.applyIcons(context, builder);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String notification_channel_id = "1c_mobile_location_channel";

			builder.setChannelId(notification_channel_id);
		}

		return builder.build();
	}

	public final void cancelNotification(Context context) {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Uses the same id as onPause, so it removes the notification posted there on older
		// versions.
		notificationManager.cancel(1879048193);
	}
}
