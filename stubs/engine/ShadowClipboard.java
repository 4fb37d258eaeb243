/*
 * Stand-in for the native engine: Clipboard's change native, recorded in the engine log.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.Clipboard")
public class ShadowClipboard {
    @Implementation
    protected static void NativeOnClipboardChange() {
        EngineLog.record("Clipboard", "NativeOnClipboardChange");
    }
}
