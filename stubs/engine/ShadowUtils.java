/*
 * Stand-in for the native engine: its string table. NativeLoadString answers the id it is given,
 * so dialogs built from engine texts have texts and buttons.
 */
package engine;

import com.e1c.mobile.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils {
    @Implementation
    protected static String NativeLoadString(String name) {
        EngineLog.record(Utils.class, "NativeLoadString", name);
        return name;
    }
}
