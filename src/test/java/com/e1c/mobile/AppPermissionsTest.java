/*
 * Checks App's runtime permission requests under Robolectric. A request call returns true when it
 * can answer at once; otherwise it returns false and later reports through NativeOnPermission with
 * the caller's token and whether access was granted. The answer helper delivers system-style
 * results under a request code. The dialog and click helpers drive App's rationale, confirmation
 * and settings dialogs, and settings screens started for a result are finished with receiveResult.
 * App's static request state is reset around each test, since static fields outlive the launched
 * activity.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import engine.EngineLog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongPredicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 6: runtime permissions as the engine asks for them, answers reported with the token. */
@RunWith(RobolectricTestRunner.class)
public class AppPermissionsTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private App app;
    private ShadowActivity shadow;

    @Before
    public void launch() throws Exception {
        // Cleared before launch so that a request left pending by an earlier test cannot be
        // answered in this one.
        App.pendingPermissionRequests.clear();
        app = Start.launch();
        shadow = shadowOf(app);
        // Drops the calls logged during launch, so EngineLog.last only sees this test's reports.
        EngineLog.clear();
    }

    @After
    public void reset() {
        App.pendingPermissionRequests.clear();
        // Puts the static flags back to true and false, so a refusal remembered in one test does
        // not carry into the next.
        App.allFilesAccessGranted = true;
        App.backgroundLocationPending = false;
    }

    private void assertReported(long token, boolean granted) {
        EngineLog.Call call = EngineLog.last("NativeOnPermission");
        assertEquals(token, call.arg(0));
        assertEquals(granted, call.arg(1));
    }

    /**
     * Asserts that the last request used the expected code before answering it. Calling with no
     * results sends empty name and result arrays, as a cancelled request does.
     */
    private void answer(int code, int... results) {
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        // delivered as the system does, through the activity's dispatch (which ends the request)
        Intent data = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, results.length == 0 ? new String[0] : request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The "@android:requestPermissions:" key routes the result to the activity's permission
        // callback rather than to onActivityResult.
        shadow.internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, data);
    }

    /**
     * Idles first so that posted dialogs get shown; returns null when no dialog has appeared.
     */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedRefusedAndCancelledAnswersReachTheEngineWithTheirToken() {
        assertFalse(App.requestCameraPermission(11));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        // 12345, 12346 and 12348 are the request codes App uses for camera, microphone and
        // contacts, as the answers here require.
        answer(12345, GRANTED);
        assertReported(11, true);

        assertFalse(App.requestMicrophonePermission(12));
        answer(12346, DENIED);
        assertReported(12, false);

        assertFalse(App.requestContactsPermission(13));
        // An empty answer counts as a refusal and still clears the pending request.
        answer(12348);
        assertReported(13, false);
        assertTrue(App.pendingPermissionRequests.isEmpty());

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EngineLog.clear();
        // When the permission is already granted, the call returns true at once and sends no
        // report.
        assertTrue(App.requestCameraPermission(14));
        assertNull(EngineLog.last("NativeOnPermission"));
    }

    @Test
    public void eachKindIsAnsweredUnderItsOwnRequestCode() {
        Map<Integer, LongPredicate> kinds = new LinkedHashMap<>();
        kinds.put(12347, App::requestCalendarPermission);
        kinds.put(12360, App::requestBluetoothPrintersPermission);
        kinds.put(12355, App::requestSendSMSPermission);
        kinds.put(12356, App::requestReceiveSMSPermission);
        kinds.put(12357, App::requestReadSMSLogPermission);
        kinds.put(12352, App::requestDialNumberPermission);
        kinds.put(12353, App::requestHandlePhoneCallsPermission);
        kinds.put(12354, App::requestReadCallLogPermission);
        kinds.put(12361, App::requestImageAndVideoLibrariesPermission);
        kinds.put(12362, App::requestAudioLibraryPermission);
        kinds.put(12363, App::requestPostNotificationPermission);
        for (Map.Entry<Integer, LongPredicate> kind : kinds.entrySet()) {
            // The token is ten times the request code (12347 gives 123470), so each report can be
            // matched to its kind.
            long token = kind.getKey() * 10L;
            assertFalse(kind.getValue().test(token));
            answer(kind.getKey(), GRANTED);
            assertReported(token, true);
        }
        assertTrue(App.pendingPermissionRequests.isEmpty());
    }

    @Test
    public void rationaleDialogLeadsToTheRequestAndBackgroundLocationFollowsForeground() {
        // With a rationale due for fine location, App shows its explanation first and requests
        // nothing until OK is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertFalse(App.requestBackgroundGeolocationPermission(21));
        AlertDialog rationale = dialog();
        assertEquals("IDS_OK", rationale.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNull(shadow.getLastRequestedPermission());
        click(rationale, AlertDialog.BUTTON_POSITIVE);

        // Background location first asks for the foreground permissions, three here. Only after
        // those are granted does a second request under 12350 ask for background access, and the
        // engine hears once, after that second answer.
        answer(12349, GRANTED, GRANTED, GRANTED);
        assertNull("engine waits for the background answer", EngineLog.last("NativeOnPermission"));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, shadow.getLastRequestedPermission().requestedPermissions);
        answer(12350, GRANTED);
        assertReported(21, true);
    }

    @Test
    public void grantedButUnconfirmedPermissionAsksAllowOrDeny() {
        // When the system has granted the permission but App has not yet had it confirmed, the
        // call shows an allow-or-deny dialog instead of reporting. Deny reports false; allow leads
        // to a normal request under 12352.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertFalse(App.requestDialNumberPermission(31));
        AlertDialog confirm = dialog();
        assertEquals("IDS_PERMISSION_TITLE2", shadowOf(confirm).getTitle().toString());
        click(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertReported(31, false);
        assertTrue(App.pendingPermissionRequests.isEmpty());

        assertFalse(App.requestDialNumberPermission(32));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        answer(12352, GRANTED);
        assertReported(32, true);
        assertTrue("confirmed once, granted from then on", App.requestDialNumberPermission(33));
    }

    @Test
    public void imageAndVideoSettingsFlowReportsTheStateOnReturn() {
        assertFalse(App.forceRequestImageAndVideoLibrariesPermission(41));
        // Declining the dialog reports a refusal.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertReported(41, false);

        assertFalse(App.forceRequestImageAndVideoLibrariesPermission(42));
        AlertDialog offer = dialog();
        // The positive button, labelled IDS_SETTINGS, opens this app's details screen under
        // request code 9501.
        assertEquals("IDS_SETTINGS", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(offer, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(9501, settings.requestCode);
        // The permissions are granted while the user is in settings. On return App reports the
        // state it finds, so even RESULT_CANCELED gives true.
        shadowOf(app.getApplication()).grantPermissions(App.imageVideoPermissions);
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertReported(42, true);
        assertTrue(App.pendingPermissionRequests.isEmpty());
    }

    @Test
    public void allFilesSettingsFlowRemembersARefusal() {
        // Gives Robolectric an external storage directory and sets the all-files app op to
        // ignored, so access is missing at the start.
        ShadowEnvironment.addExternalDir("sdcard");
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        assertFalse(App.requestExternalStoragePermission(51));
        // Accepting the dialog opens the all-files access screen under request code 9500.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals(9500, settings.requestCode);
        // Coming back without access reports false, and the refusal is remembered:
        // externalStoragePermissionGranted stays false.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertReported(51, false);
        assertFalse(App.externalStoragePermissionGranted());

        ShadowAlertDialog.reset();
        // With the refusal remembered, the call answers at once, returning true and reporting
        // false without showing a second dialog.
        assertTrue(App.requestExternalStoragePermission(52));
        assertReported(52, false);
        assertNull("no second offer", dialog());

        // Once the app op allows access, the request answers true at once.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(App.requestExternalStoragePermission(53));
        assertReported(53, true);
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app op for this app's uid and package to the given mode.
     */
    private void allFilesAccess(int mode) {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }
}
