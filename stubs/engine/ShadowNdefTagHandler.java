/*
 * Stand-in for the native engine: NdefTagHandler's native, which hands a discovered tag to the
 * engine, recorded (with the tag) in the engine log.
 */
package engine;

import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.NdefTagHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NdefTagHandler.class)
public class ShadowNdefTagHandler {
    @Implementation
    protected static void NativeOnTagDiscovered(long nativeHandle, NdefTag tag) {
        EngineLog.record(NdefTagHandler.class, "NativeOnTagDiscovered", nativeHandle, tag);
    }
}
