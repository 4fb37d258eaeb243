/*
 * Relays the URI it was opened with to LoginProcessingActivity and then finishes at once.
 */
package com.e1c.mobile.oauth2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RedirectReceiverActivity extends Activity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // SINGLE_TOP with CLEAR_TOP delivers the data to the waiting instance through onNewIntent
        // instead of creating a new one.
        Intent intent = new Intent(this, LoginProcessingActivity.class)
                .setData(getIntent().getData())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
