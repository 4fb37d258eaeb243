/*
 * Stand-in for the native engine: notification natives. Processed and stored notifications are
 * recorded in the engine log; NativeCheckNotification answers whether the engine holds the given
 * value as handled (the values in `handled`), which decides whether a notification is cancelled.
 */
package engine;

import com.e1c.mobile.PushNotificationService;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService {
    /** Values of notification data that the engine has handled. */
    public static final Set<String> handled = new HashSet<>();

    @Implementation
    protected static void NativeProcessNotification(String base, String text, String title, String customData,
            boolean local, boolean clicked) {
        EngineLog.record(PushNotificationService.class, "NativeProcessNotification", base, text, title, customData,
                local, clicked);
    }

    @Implementation
    protected static void NativeStoreNotification(String base, String text, String title, String customData,
            boolean local) {
        EngineLog.record(PushNotificationService.class, "NativeStoreNotification", base, text, title, customData,
                local);
    }

    @Implementation
    protected static boolean NativeCheckNotification(String data, String base) {
        EngineLog.record(PushNotificationService.class, "NativeCheckNotification", data, base);
        return handled.contains(data);
    }
}
