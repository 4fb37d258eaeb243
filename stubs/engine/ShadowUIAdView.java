/*
 * Stand-in for the native engine: UIAdView's lifecycle notices (stop, start, destroy, rotate),
 * recorded in the engine log. No ad SDK is present, so the view stays an empty container unless a
 * view is handed in.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIAdView")
public class ShadowUIAdView extends ShadowUIView {
    @Implementation
    protected static void NativeOnAppStop(long handle) {
        EngineLog.record("UIAdView", "NativeOnAppStop", handle);
    }

    @Implementation
    protected static void NativeOnAppStart(long handle) {
        EngineLog.record("UIAdView", "NativeOnAppStart", handle);
    }

    @Implementation
    protected static void NativeOnAppDestroy(long handle) {
        EngineLog.record("UIAdView", "NativeOnAppDestroy", handle);
    }

    @Implementation
    protected static void NativeOnAppRotate(long handle) {
        EngineLog.record("UIAdView", "NativeOnAppRotate", handle);
    }
}
