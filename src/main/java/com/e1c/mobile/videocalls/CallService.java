/*
 * Manages one ongoing call. On start it records itself in activeCall, starts the
 * AudioDeviceManager and binds ECSVideoCallForegroundService. Once that service connects, it is
 * promoted to foreground with a low-importance notification naming the caller. updateCall rewrites
 * that notification under the same id, and endCall stops audio and unbinds. Every context comes
 * from App.sActivity, so that must be set before any of these calls.
 */
package com.e1c.mobile.videocalls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Keep;

import com.e1c.mobile.App;
import com.e1c.mobile.PushNotificationService;
import com.e1c.mobile.R;
import com.e1c.mobile.AudioDeviceManager;

public class CallService {

    /**
     * Holds the instance whose startCall ran most recently, until any endCall clears it.
     */
    public static CallService activeCall;

    public ECSVideoCallForegroundService foregroundService;
    /**
     * True from the moment of the bind request, even before the connection arrives.
     * unbindForegroundService checks this flag rather than foregroundService.
     */
    public boolean serviceBound = false;
    public String callerName = "";
    public final AudioDeviceManager audioController = new AudioDeviceManager();

    @Keep
    public CallService() {
    }

    @Keep
    public void startCall(String callerId, String callerName) {
        activeCall = this;
        audioController.start();
        this.callerName = callerName;
        bindForegroundService();
    }

    @Keep
    public void updateCall(String callerId, String callerName) {
        // Skips rebuilding the notification when the name is unchanged.
        if (callerName.equals(this.callerName)) {
            return;
        }
        this.callerName = callerName;
        refreshNotification();
    }

    @Keep
    public void endCall(String callerId) {
        activeCall = null;
        audioController.stop();
        callerName = "";
        unbindForegroundService();
    }

    @Keep
    public void setAudioState(boolean enable) {
        // Passing true gives false, so audio does not default to the earpiece. Passing false gives
        // true.
        audioController.setDefaultToEarpiece(!enable);
    }

    public void releaseAudio() {
        audioController.onResume();
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On API 26 and later the channel must exist before a notification that names it is
            // posted. Creating it again with the same id does not duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel3();
            }
            // The cast works because the service returns its in-process LocalBinder.
            foregroundService = ((ECSVideoCallForegroundService.LocalBinder) service).getService();
            String title = App.sActivity.getString(R.string.LOC_ECS_CALL);
            Notification notification = buildNotification(title, callerName);

            // From API 29 on, the foreground service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                foregroundService.startForeground(
                        notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                foregroundService.startForeground(
                        notificationId, notification);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            foregroundService = null;
        }
    };

    public final void bindForegroundService() {
        // Returns early once the service is connected.
        if (foregroundService != null) {
            return;
        }
        Context appContext = App.sActivity.getApplicationContext();
        Intent intent = new Intent(appContext, ECSVideoCallForegroundService.class);
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Marked as bound at request time, so endCall can unbind even if the connection has not
        // arrived yet.
        serviceBound = true;
    }

    public final void unbindForegroundService() {
        if (!serviceBound) {
            return;
        }
        // Cleared before unbinding, so a repeated endCall does nothing.
        serviceBound = false;
        App.sActivity.getApplicationContext().unbindService(serviceConnection);
        // onServiceDisconnected is not called for a normal unbind, so the reference is dropped
        // here.
        foregroundService = null;
    }

    public final Notification buildNotification(String title, String content) {
        final Context appContext = App.sActivity.getApplicationContext();

        Notification.Builder builder = new Notification.Builder(appContext)
                .setContentTitle(title)
                .setContentText(content);
        // Silences the notification on API 21 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setSound(null, null);
        }

        Intent appIntent = new Intent(appContext, App.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // On API 23 and later, the PendingIntent is immutable and updates an existing one with the
        // same request code. Older versions pass no flags.
        final int flagInt = (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent appPendingIntent = PendingIntent.getActivity(appContext, 0, appIntent, flagInt);
        builder.setContentIntent(appPendingIntent);

        // API 26 and later take their importance from the channel. Older versions set low priority
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationServiceChannelId);
        } else {
            builder.setPriority(Notification.PRIORITY_LOW);
        }
        // Icons are chosen by PushNotificationService.
        PushNotificationService.applyIcons(appContext, builder);

        return builder.build();
    }

    /**
     * Low importance and disabled vibration keep the ongoing call notification quiet.
     */
    public final void createNotificationChannel3() {
        final Context appContext = App.sActivity.getApplicationContext();
        NotificationChannel channel = new NotificationChannel(
                notificationServiceChannelId, "ECS Calls Service Channel", NotificationManager.IMPORTANCE_LOW);
        channel.enableVibration(false);
        NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public final void refreshNotification() {
        if (foregroundService == null) {
            return;
        }
        // Posting under notificationId replaces the notification that startForeground displayed.
        Notification notification = buildNotification(
                App.sActivity.getString(R.string.LOC_ECS_CALL), callerName);

        NotificationManager mNotificationManager = (NotificationManager) App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Channel id shared by createNotificationChannel3 and buildNotification.
     */
    private static final String notificationServiceChannelId = "1c_mobile_call_channel";
    /**
     * Id shared by startForeground and refreshNotification, so updates replace the same
     * notification.
     */
    private static final int notificationId = 1879048194;
}
