/*
 * Stand-in for the native engine: Starter's natives, which hand a deep link or shared files to
 * the engine, recorded in the engine log.
 */
package engine;

import android.os.Bundle;

import com.e1c.mobile.Starter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(Starter.class)
public class ShadowStarter extends ShadowBroadcastReceiver {
    @Implementation
    protected static void startWithDeepLink(String url, boolean started, Bundle extras) {
        EngineLog.record(Starter.class, "startWithDeepLink", url, started, extras);
    }

    @Implementation
    protected static void addFileShareUri(String uri, String mimeType) {
        EngineLog.record(Starter.class, "addFileShareUri", uri, mimeType);
    }

    @Implementation
    protected static void addFileShareString(String value) {
        EngineLog.record(Starter.class, "addFileShareString", value);
    }

    @Implementation
    protected static void startWithFileShare(boolean started, Bundle extras, boolean editMode) {
        EngineLog.record(Starter.class, "startWithFileShare", started, extras, editMode);
    }
}
