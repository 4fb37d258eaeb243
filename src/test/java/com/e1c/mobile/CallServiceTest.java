/*
 * Drives one CallService through a whole call on Robolectric's Android: start, audio routing
 * changes, a notification update and the end, then a second call that ends before its service
 * connects. The service's binder is registered with the application so that bindService delivers
 * it. The main looper is idled wherever the code waits on a delivered connection or broadcast. The
 * static CallService.activeCall is the state checked at the start and the end.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.e1c.mobile.videocalls.CallService;
import com.e1c.mobile.videocalls.ECSVideoCallForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    @Test
    public void callRunsInTheForegroundWithItsNotificationAndRoutesAudio() throws Exception {
        Start.launch();
        Application app = RuntimeEnvironment.getApplication();
        // Android's part: the bound service hands over its binder
        ECSVideoCallForegroundService service = Robolectric.buildService(ECSVideoCallForegroundService.class).create().get();
        // Without this registration bindService has no binder to hand over, and the call would
        // never reach the foreground service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ECSVideoCallForegroundService.class), service.onBind(new Intent()));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        CallService call = new CallService();
        call.startCall("7", "Alice");
        // Idling delivers the service connection; only after that are the foreground notification
        // and the communication audio mode in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(call, CallService.activeCall);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.LOC_ECS_CALL), shadowOf(shown).getContentTitle());
        assertEquals("Alice", shadowOf(shown).getContentText());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        // setAudioState switches the speakerphone directly: false turns it off and true turns it
        // back on.
        call.setAudioState(false);
        assertFalse(audio.isSpeakerphoneOn());
        call.setAudioState(true);
        assertTrue(audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(true);
        // The headset is marked as on before the broadcast, so the receiver sees it plugged in and
        // turns the speaker off once the looper runs.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(false);
        // A Bluetooth SCO output is registered before releaseAudio, which then leaves SCO on and
        // the speaker off.
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), true);
        call.releaseAudio();
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());

        call.updateCall("7", "Bob");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update goes out as a posted notification with the new name; it does not show up in
        // the service's last foreground notification.
        assertEquals("Bob", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        // Ending clears activeCall, unbinds exactly one connection, returns the mode to normal and
        // turns SCO off.
        call.endCall("7");
        assertNull(CallService.activeCall);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());

        // a call that ends before the service connects lets its binding go
        call.startCall("8", "Carol");
        // No idle runs between start and end, so the connection is never delivered; ending the
        // call must still release the binding it asked for.
        call.endCall("8");
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
