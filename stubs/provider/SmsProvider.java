/*
 * Stand-in for Android's SMS provider (authority sms): content://sms holds the messages.
 */
package provider;

import android.net.Uri;

public class SmsProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER, date_sent INTEGER NOT NULL DEFAULT 0, body TEXT, type INTEGER, read INTEGER NOT NULL DEFAULT 0)"
        };
    }

    @Override
    protected String table(Uri uri) {
        return "sms";
    }
}
