/*
 * Stand-in for the native engine: UIWeb's natives. Navigation starts, load completions, focus
 * changes and JavaScript results are recorded in the engine log.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(className = "com.e1c.mobile.UIWeb")
public class ShadowUIWeb extends ShadowWebView {
    @Implementation
    protected static void NativeOnLoadStarting(long handle, String url) {
        EngineLog.record("UIWeb", "NativeOnLoadStarting", handle, url);
    }

    @Implementation
    protected static void NativeOnLoadComplete(long handle, String url) {
        EngineLog.record("UIWeb", "NativeOnLoadComplete", handle, url);
    }

    @Implementation
    protected static void NativeOnFocusChanged(long handle, boolean hasFocus) {
        EngineLog.record("UIWeb", "NativeOnFocusChanged", handle, hasFocus);
    }

    @Implementation
    protected static void NativeOnJSResult(long handle, String result) {
        EngineLog.record("UIWeb", "NativeOnJSResult", handle, result);
    }
}
