/*
 * Tests local notifications end to end. addLocalNotification schedules AlarmManager alarms, or
 * shows the notification at once when the time is 0. A fired alarm reaches the engine through
 * NativeProcessNotification: in the foreground nothing is posted to the system, while in the
 * background a system notification titled with the app's name is shown. A click intent is reported
 * when App receives it. Notifications can be cancelled by a data key and value, or, with the
 * check, only once the engine has handled them. The handled set is static and is cleared after
 * each test.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import engine.EngineLog;
import engine.ShadowApp;
import engine.ShadowPushNotificationService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {
    private App app;

    @Before
    public void start() throws Exception {
        // The first test relies on a freshly launched App being in the foreground.
        app = Start.launch();
    }

    @After
    public void stop() {
        ShadowPushNotificationService.handled.clear();
        ShadowApp.reset();
    }

    @Test
    public void scheduledNotificationReachesTheEngineAndIsCancelled() throws Exception {
        // Both alarms are set in the future, the second 1 s after the first, so the order in which
        // they fire is known.
        long at = System.currentTimeMillis() + 60000;
        // A null return means the notification was scheduled.
        assertNull(PushNotificationService.addLocalNotification(app, "Meeting", "Reminder", "{\"id\":\"5\"}",
                "base1", at, 0, "default", 1));
        PushNotificationService.addLocalNotification(app, "Later", null, null, "base1", at + 1000, 60, null, 0);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The earliest alarm comes first, so this is the "Meeting" one at time at.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(at, first.getTriggerAtMs());
        alarms.fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();
        // The arguments are the base, title, text and data, then two flags; the last is false for
        // this foreground delivery.
        assertEquals(List.of("base1", "Meeting", "Reminder", "{\"id\":\"5\"}", true, false),
                List.of(EngineLog.last("NativeProcessNotification").args));
        assertTrue("shown by the app itself in the foreground",
                shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // Now in the background, the next alarm, "Later", is posted to the system, and the engine
        // call's last flag becomes true.
        app.foreground = false;
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification later = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("titled with the app's name", "Mobile", later.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(true, EngineLog.last("NativeProcessNotification").arg(5));

        PushNotificationService.cancelLocalNotifications(app);
        // This also removes the alarm scheduled with 60, so nothing stays queued.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void inBackgroundANotificationIsShownItsClickReportedAndItIsCancelled() throws Exception {
        app.foreground = false;
        // A time of 0 shows the notification at once, with no alarm. Being in the background, it
        // does not reach the engine until it is clicked.
        PushNotificationService.addLocalNotification(app, "Call back", "Missed", "{\"id\":\"7\"}", "base1", 0, 0, null, 0);
        PushNotificationService.addLocalNotification(app, "Other", "Missed", "{\"id\":\"8\"}", "base1", 0, 0, null, 0);
        ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
        assertEquals(2, shown.size());
        assertNull(EngineLog.last("NativeProcessNotification"));

        Notification notification = shown.getAllNotifications().get(0);
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        // The saved content intent is delivered to App as the tap would deliver it.
        app.onNewIntent(click);
        EngineLog.Call clicked = EngineLog.last("NativeProcessNotification");
        assertEquals(notification.extras.getString(Notification.EXTRA_TEXT), clicked.arg(1));
        assertEquals(true, clicked.arg(5));
        // Storing the same intent passes the same text to the engine.
        PushNotificationService.storeIntentNotification(click);
        assertEquals(clicked.arg(1), EngineLog.last("NativeStoreNotification").arg(1));

        // Only the notification whose data has "id" equal to "8" is removed.
        PushNotificationService.cancelNotifications(app, "id", "8");
        assertEquals(1, shown.size());
        // Id "7" is not in the handled set yet, so the checked cancel keeps it; once it is added,
        // the same call removes it.
        PushNotificationService.cancelNotificationsWithCheck(app, "id");
        assertEquals("the engine has not handled it", 1, shown.size());
        ShadowPushNotificationService.handled.add("7");
        PushNotificationService.cancelNotificationsWithCheck(app, "id");
        assertEquals(0, shown.size());
    }
}
