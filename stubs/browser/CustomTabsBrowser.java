/*
 * Stand-in for the browser's Custom Tabs service (the host's; Robolectric has no browser): what
 * CustomTabsClient.bindCustomTabsService binds for the browser's package. It keeps no sessions;
 * the page it is asked to open is the VIEW intent Robolectric records, and the sign-in server's
 * redirect is given by the test.
 */
package browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.customtabs.ICustomTabsService;

public final class CustomTabsBrowser {
    private CustomTabsBrowser() {
    }

    public static void install(Application application, String packageName) {
        Binder binder = new Binder();
        ICustomTabsService service = new ICustomTabsService.Default() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
        binder.attachInterface(service, ICustomTabsService.DESCRIPTOR);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage(packageName),
                new ComponentName(packageName, packageName + ".CustomTabsService"), binder);
    }
}
