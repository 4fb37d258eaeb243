/*
 * Registers the stand-in system providers for their authorities with Robolectric, as Android has
 * them installed: contacts, calendar, call log, SMS, MMS and the media store.
 */
package provider;

import org.robolectric.Robolectric;

public final class Providers {
    private Providers() {
    }

    public static void install() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(MmsProvider.class, "mms");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }
}
