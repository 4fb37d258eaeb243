/*
 * Stand-in for the phone's SMS service ("isms", the radio's side; Robolectric has none, so
 * SmsManager.divideMessage throws "Sms is not supported"): answers the subscription questions
 * SmsManager asks before it splits and sends a message (no preference, subscription 0). The
 * sending itself is Robolectric's ShadowSmsManager, which records each message.
 */
package telephony;

import android.os.Binder;
import android.os.IInterface;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

public final class SmsService {
    private SmsService() {
    }

    public static void install() {
        Binder binder = new Binder();
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == android.os.IBinder.class)
                        return binder;
                    if (type == boolean.class)
                        return false;
                    if (type == int.class)
                        return 0;
                    return type == long.class ? (Object) 0L : null;
                });
        binder.attachInterface(service, "com.android.internal.telephony.ISms");
        ShadowServiceManager.addBinderService("isms", ISms.class, (IInterface) service);
    }
}
