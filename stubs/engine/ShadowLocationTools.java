/*
 * Stand-in for the native engine: LocationTools' natives, which hand each location update and
 * each provider switched on or off to the engine, recorded in the engine log.
 */
package engine;

import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.LocationTools")
public class ShadowLocationTools {
    @Implementation
    protected static void NativeOnProviderStatusChanged(long nativeHandle, String provider, boolean enabled) {
        EngineLog.record("LocationTools", "NativeOnProviderStatusChanged", nativeHandle, provider, enabled);
    }

    @Implementation
    protected static void NativeOnLocationChanged(long nativeHandle, long toolsHandle, Location location) {
        EngineLog.record("LocationTools", "NativeOnLocationChanged", nativeHandle, toolsHandle, location);
    }
}
