/*
 * Stand-in for the native engine: TelephonyToolsImpl's natives, which hand a received SMS and
 * each call state change to the engine, recorded in the engine log.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.TelephonyToolsImpl")
public class ShadowTelephonyToolsImpl {
    @Implementation
    protected static void NativeOnSmsReceive(long nativeHandle, String number, String text, long time) {
        EngineLog.record("TelephonyToolsImpl", "NativeOnSmsReceive", nativeHandle, number, text, time);
    }

    @Implementation
    protected static void NativePhoneStateChanged(long nativeHandle, String number, long time, int state, int logType) {
        EngineLog.record("TelephonyToolsImpl", "NativePhoneStateChanged", nativeHandle, number, time, state, logType);
    }
}
