/*
 * Stand-in for the native engine: BluetoothConnection's native, which reports each printer that
 * a Bluetooth search finds to the engine, recorded in the engine log.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.BluetoothConnection")
public class ShadowBluetoothConnection {
    @Implementation
    protected static void nativeOnPrinterFound(String name, String address, long connectionHandle) {
        EngineLog.record("BluetoothConnection", "nativeOnPrinterFound", name, address, connectionHandle);
    }
}
