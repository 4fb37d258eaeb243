/*
 * Stand-in for the native engine: OAuth2LoginImpl's native, which hands the result of a login or
 * logout to the engine, recorded in the engine log.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.OAuth2LoginImpl")
public class ShadowOAuth2LoginImpl {
    @Implementation
    protected static void NativeOnLoginResult(long nativeId, int resultCode, String vrs, String un, String pn, String idt) {
        EngineLog.record("OAuth2LoginImpl", "NativeOnLoginResult", nativeId, resultCode, vrs, un, pn, idt);
    }
}
