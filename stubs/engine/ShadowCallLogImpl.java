/*
 * Stand-in for the native engine: CallLogImpl's native, which hands each call-log row to the
 * engine's result, recorded in the engine log.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.CallLogImpl")
public class ShadowCallLogImpl {
    private static final Class<?> CLS = EngineObject.type("com.e1c.mobile.CallLogImpl");

    @Implementation
    protected static void addRecordToResult(long result, String number, long dateTime, int way, int duration) {
        EngineLog.record(CLS, "addRecordToResult", result, number, dateTime, way, duration);
    }
}
