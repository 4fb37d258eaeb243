/*
 * Broadcast receiver that passes every received intent, with its context, unchanged to
 * PushNotificationService.handlePushIntent.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationService.handlePushIntent(context, intent);
    }
}
