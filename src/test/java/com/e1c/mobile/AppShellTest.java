/*
 * Drives the launched App activity under Robolectric and checks, through the calls recorded in
 * EngineLog, that lifecycle steps, back and key presses, low memory, configuration changes and
 * media-store changes reach the engine and a registered lifecycle listener. Other tests cover
 * requested and reported orientation, screen geometry from Utils, battery, hardware keyboard,
 * keep-screen-on, the proximity sensor with its wake lock, snapshots, contextual action mode, and
 * the newest screenshot file. They also cover deep links and shares that arrive by intent. Each
 * test begins with Start.launch, and Start.controller then steps the same activity through further
 * lifecycle and configuration changes.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import engine.EngineLog;
import engine.ShadowApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 2, 3, 8 and 9: lifecycle and input, orientation and geometry, device state, incoming links and shares. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * App.lastBatteryCheckTime and App.lastBatteryLevel are static, so values left by deviceState
     * would otherwise carry into whichever test runs next in the same JVM.
     */
    @After
    public void reset() {
        App.lastBatteryCheckTime = 0;
        App.lastBatteryLevel = 0;
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so that work posted there, such as
        // content-observer callbacks, has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lifecycleAndInputReachTheEngineAndTheListeners() throws Exception {
        App app = Start.launch();
        // Collects each listener callback in the order it arrives, so the whole sequence can be
        // compared in one assertion.
        List<String> heard = new ArrayList<>();
        app.addLifecycleListener(new App.LifecycleListener() {
            public void onPause() { heard.add("pause"); }
            public void onResume() { heard.add("resume"); }
            public void onStop() { heard.add("stop"); }
            public void onStart() { heard.add("start"); }
            public void onDestroy() { heard.add("destroy"); }
            public void onRotate() { heard.add("rotate"); }
        });
        // Drops the calls made during launch, so the later last() lookups see only what this test
        // triggers.
        EngineLog.clear();

        // Pause followed by stop must report false to the engine, and start followed by resume
        // must report true.
        Start.controller.pause().stop();
        assertEquals(false, EngineLog.last("NativeApplicationStateChanged").arg(0));
        Start.controller.start().resume();
        assertEquals(true, EngineLog.last("NativeApplicationStateChanged").arg(0));
        assertTrue(app.isActive());

        app.onBackPressed();
        assertNotNull(EngineLog.last("NativeOnBack"));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        assertEquals(KeyEvent.KEYCODE_F5, EngineLog.last("NativeOnKeyEvent").arg(1));
        app.onLowMemory();
        assertNotNull(EngineLog.last("NativeOnLowMemory"));

        // Changing the locale and the orientation in one step must produce the locale call and
        // exactly one rotate callback. The heard list then ends without a destroy, which shows the
        // activity was kept across the change.
        RuntimeEnvironment.setQualifiers("fr-land");
        Start.controller.configurationChange();
        assertNotNull(EngineLog.last("NativeOnLocaleChanged"));
        assertEquals(List.of("pause", "stop", "start", "resume", "rotate"), heard);

        // The observer runs on the main looper, so idle() is needed before the call is logged. For
        // this audio URI the test expects 2 as the first argument.
        app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        idle();
        assertEquals(2, EngineLog.last("NativeOnMultimediaContentChanged").arg(0));
    }

    @Test
    public void themeFontAndDisplaySizeChangesKeepTheApp() throws Exception {
        App app = Start.launch();
        // Starts from a copy of the current configuration, so that only night mode, font scale and
        // density differ from it.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        config.fontScale = 1.3f;
        config.densityDpi = 240;
        Start.controller.configurationChange(config);
        // Getting the same instance from the controller and from App.sActivity, with no destroy
        // call, shows the change was handled in place and the activity was not recreated.
        assertSame(app, Start.controller.get());
        assertSame(app, App.sActivity);
        assertNull(EngineLog.last("NativeApplicationDestroy"));
    }

    @Test
    public void orientationAndScreenGeometry() throws Exception {
        App app = Start.launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, App.getDeviceOrientation());
        assertTrue(App.isInterfaceOrientationSupported(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        App.setInterfaceOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());

        // the device turned right: reported once it has held for a while
        app.orientationListener.onOrientationChanged(90);
        // The first reading at 90 degrees is held back. Moving App.orientationChangeTime 1000 ms
        // into the past makes the same reading look settled, so the second call reports it, mapped
        // to REVERSE_LANDSCAPE.
        assertNull(EngineLog.last("NativeOnOrientationChanged"));
        App.orientationChangeTime -= 1000;
        app.orientationListener.onOrientationChanged(90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, EngineLog.last("NativeOnOrientationChanged").arg(0));

        Point screen = Utils.getScreenSize();
        // Robolectric's default qualifiers give a 320x470 screen at 160 dpi, which Utils must
        // classify as a phone rather than a tablet.
        assertEquals(new Point(320, 470), screen);
        assertEquals(160, Utils.getScreenDpi());
        assertFalse(Utils.isTablet());
        Rect work = Utils.getWorkArea();
        assertEquals(screen.x, work.width());
        // The work area keeps the full width, and its height is what remains after the status and
        // navigation bars. The status bar is asserted to be non-zero so that the subtraction is
        // actually exercised.
        assertEquals(screen.y - Utils.getStatusBarHeight() - Utils.getNavigationBarHeight(), work.height());
        assertTrue(Utils.getStatusBarHeight() > 0);
    }

    @Test
    public void deviceState() throws Exception {
        App app = Start.launch();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertFalse(App.isLowBattery());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Zeroing the check time makes isLowBattery read the new 5-of-100 broadcast instead of
        // relying on the result of the 80-of-100 check.
        App.lastBatteryCheckTime = 0;
        assertTrue(App.isLowBattery());

        assertFalse(App.isHardKeyboardConnected());
        // The +qwerty qualifier only reaches the activity after the configuration change that
        // follows it.
        RuntimeEnvironment.setQualifiers("+qwerty");
        Start.controller.configurationChange();
        assertTrue(App.isHardKeyboardConnected());

        App.keepScreenOn(true);
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        App.keepScreenOn(false);
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A proximity sensor must be registered with the shadow manager before activation can find
        // it. A reading of 0 reports true to the engine and holds a wake lock, and deactivating
        // releases the lock and removes every sensor listener.
        shadowOf(sensors).addSensor(proximity);
        App.makeProximitySensorActive(true);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
        assertEquals(true, EngineLog.last("NativeOnProximityStateChanged").arg(0));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        App.makeProximitySensorActive(false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        Bitmap snapshot = App.createSnapshot();
        // The snapshot must have the same size as the engine's content view.
        assertEquals(ShadowApp.content.getWidth(), snapshot.getWidth());
        assertEquals(ShadowApp.content.getHeight(), snapshot.getHeight());

        List<ActionMode> finished = new ArrayList<>();
        app.startContextualActionMode(ShadowApp.content, new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { finished.add(mode); }
        });
        // Hiding the context menu must finish the action mode exactly once and clear
        // actionModeSession.
        App.hideContextMenu();
        assertEquals(1, finished.size());
        assertNull(app.actionModeSession);

        // With no Screenshots folder the result is an empty string. Once files exist, the one
        // modified last wins: b.png at 2,000,000 ms beats a.png at 1,000,000 ms.
        assertEquals("", App.getLastScreenshotLocation());
        File shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        shots.mkdirs();
        File older = new File(shots, "a.png");
        File newer = new File(shots, "b.png");
        older.createNewFile();
        newer.createNewFile();
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);
        assertEquals(newer.getAbsolutePath(), App.getLastScreenshotLocation());
    }

    @Test
    public void deepLinkAtStartAndFileShareLaterReachTheEngine() throws Exception {
        Uri link = Uri.parse("content://links/base/list");
        // The link arrives in the launch intent, and the engine receives its string form with true
        // as the second argument.
        App app = Start.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(link, "text/plain").putExtra("from", "mail"));
        EngineLog.Call deepLink = EngineLog.last("startWithDeepLink");
        assertEquals(link.toString(), deepLink.arg(0));
        assertEquals(true, deepLink.arg(1));

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/photo.png"));
        // This first checks that the manifest routes an image/png ACTION_SEND to App, so that
        // delivering the share through newIntent matches real routing.
        assertEquals(App.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        Start.controller.newIntent(share);
        assertEquals("content://files/photo.png", EngineLog.last("addFileShareUri").arg(0));
        assertEquals(false, EngineLog.last("startWithFileShare").arg(0));
        // The later share must not replay the deep link from the launch intent.
        assertEquals("dispatched once", 1, EngineLog.calls("startWithDeepLink").size());
    }
}
