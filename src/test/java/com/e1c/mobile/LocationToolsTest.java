/*
 * Drives LocationTools against Robolectric's location manager with one launched app. It checks
 * provider listing and enabled state, a provider status callback, distance-filtered updates kept
 * alive through a bound foreground service, and a single update. Reports are read back from
 * EngineLog: the LocationTools handle appears in each status and location call, and the
 * per-request handle tells which request a location belongs to.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

import engine.EngineLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationToolsTest {
    @After
    public void tearDown() {
        // App.sActivity is static, so clearing it keeps the launched app from leaking into the
        // next test.
        App.sActivity = null;
    }

    private static Location location(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(37.6);
        location.setTime(time);
        // Elapsed realtime is the same instant in nanoseconds, so 1_000_000 ms becomes 1e12 ns and
        // time-based filtering sees consistent gaps.
        location.setElapsedRealtimeNanos(time * 1_000_000);
        return location;
    }

    private static void idle() {
        // Runs tasks queued on the main looper, where location and provider callbacks are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latitudes of the locations reported to one engine handler. */
    private static List<Double> reported(long handle) {
        // handle is boxed to a Long for equals, so a match needs the engine call to carry a Long
        // as its first argument.
        List<Double> locations = new ArrayList<>();
        for (EngineLog.Call call : EngineLog.calls("NativeOnLocationChanged"))
            if (call.arg(0).equals(handle))
                locations.add(((Location) call.arg(2)).getLatitude());
        return locations;
    }

    @Test
    public void providersUpdatesSingleUpdateAndBackgroundService() throws Exception {
        App app = Start.launch();
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationForegroundService service = Robolectric.setupService(LocationForegroundService.class);
        // Binding to LocationForegroundService returns this service's binder, so the test can
        // compare tools.boundService with it.
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationForegroundService.class), service.onBind(null));

        LocationTools tools = new LocationTools(9);
        List<String> names = new ArrayList<>();
        for (Object provider : tools.getProviders(true))
            names.add(((LocationProvider) provider).getName());
        assertTrue(names.contains(LocationManager.GPS_PROVIDER));
        assertFalse(names.contains(LocationManager.NETWORK_PROVIDER));
        assertTrue(tools.getEnabled());
        assertFalse(tools.getProviderEnabled(LocationManager.NETWORK_PROVIDER));

        tools.startProviderStatusListener();
        // The listener is started first so this enable counts as a change; idle delivers it.
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        idle();
        EngineLog.Call status = EngineLog.last("NativeOnProviderStatusChanged");
        assertEquals(9L, status.arg(0));
        assertEquals(LocationManager.NETWORK_PROVIDER, status.arg(1));
        assertEquals(true, status.arg(2));
        tools.stopProviderStatusListener();

        // Updates at least 10 m apart, kept going in the background by the service.
        LocationTools.LocationChangeHandler updates = tools.startProvider(21, LocationManager.GPS_PROVIDER, 10, 1, true);
        idle();
        assertSame(service, tools.boundService);
        // 0.00001 degrees of latitude is about 1.1 m, below the 10 m minimum, so the second
        // location is dropped; 55.76 is about 1.1 km from the first and is kept.
        shadow.simulateLocation(location(55.75, 1_000_000));
        shadow.simulateLocation(location(55.75001, 1_005_000));
        shadow.simulateLocation(location(55.76, 1_010_000));
        idle();
        assertEquals("a closer update is dropped", List.of(55.75, 55.76), reported(21));
        // The second argument of a location call carries the LocationTools handle 9, not the
        // request handle 21.
        assertEquals(9L, EngineLog.last("NativeOnLocationChanged").arg(1));

        // Pausing the app moves the bound service into the foreground with the geolocation
        // notification, and resuming takes it out again.
        app.onPause();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull("the service runs in the foreground while the app is away", notification);
        assertEquals("IDS_LOCATIONMANAGER_GEOLOCATION_IN_PROGRESS",
                shadowOf(notification).getContentText());
        app.onResume();
        assertTrue(shadowOf(service).isForegroundStopped());

        tools.stopProvider(updates);
        assertNull(tools.boundService);
        // After stopProvider the binding is gone, and this location must not add a third report.
        shadow.simulateLocation(location(56, 2_000_000));
        idle();
        assertEquals("no updates after stop", 2, reported(21).size());

        tools.startSingleUpdate(22, LocationManager.GPS_PROVIDER, false);
        shadow.simulateLocation(location(57, 3_000_000));
        shadow.simulateLocation(location(58, 4_000_000));
        idle();
        // Only the first location after startSingleUpdate is reported, yet getLastLocation still
        // returns the later one from the manager.
        assertEquals(List.of(57.0), reported(22));
        assertEquals(58, tools.getLastLocation(LocationManager.GPS_PROVIDER).getLatitude(), 0);
    }
}
