/*
 * Stand-in for the native engine: BarcodeScannerImpl's natives, which hand a scanned code and the
 * scanner's close to the engine, recorded in the engine log.
 */
package engine;

import com.e1c.mobile.BarcodeScannerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(BarcodeScannerImpl.class)
public class ShadowBarcodeScannerImpl extends ShadowBroadcastReceiver {
    @Implementation
    protected static void NativeOnBarcodeReceive(long handle, String barcode) {
        EngineLog.record(BarcodeScannerImpl.class, "NativeOnBarcodeReceive", handle, barcode);
    }

    @Implementation
    protected static void NativeOnCloseScanner(long handle) {
        EngineLog.record(BarcodeScannerImpl.class, "NativeOnCloseScanner", handle);
    }
}
