/*
 * Drives App's ways of starting other activities under Robolectric and checks what reaches the
 * engine. It covers URLs and apps started for a result, both blocking and asynchronous, and starts
 * for which no activity resolves. It also covers a share chooser whose files are read back through
 * the content provider, and a download whose completion broadcast is reported. Results are
 * delivered with ShadowActivity.receiveResult, and engine notifications are read with
 * EngineLog.last for the named native call. Blocking starts run on their own thread while the test
 * thread idles the main looper.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import engine.EngineLog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 4, 5 and 7: other apps and URLs with their results, sharing, downloads. */
@RunWith(RobolectricTestRunner.class)
public class AppIntentsTest {
    /**
     * Gives an intent with only the action, path and MIME type set; the other Utils.createIntent
     * arguments are empty strings or null.
     */
    private static Intent intent(String action, String path, String type) {
        return Utils.createIntent(action, path, "", "", null, type, null, null, null);
    }

    /** Runs the main looper until App has started an activity for a result. */
    private static ShadowActivity.IntentForResult nextStartedForResult(ShadowActivity shadow) throws InterruptedException {
        // Polls up to 100 times, idling the main looper and sleeping 20 ms each round, so a start
        // made from another thread has about two seconds to appear; if none appears, the returned
        // value is null.
        for (int i = 0; i < 100 && shadow.peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadow.getNextStartedActivityForResult();
    }

    @Test
    public void startedAppsAndUrlsReportTheirResults() throws Exception {
        App app = Start.launch();
        ShadowActivity shadow = shadowOf(app);

        assertTrue(App.openURLWithType("https://127.0.0.1/page", "url", 77));
        ShadowActivity.IntentForResult view = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
        assertEquals("https://127.0.0.1/page", view.intent.getDataString());
        // The id passed to openURLWithType comes back as the first argument of
        // NativeSetProcessResult, and the result code as the second.
        shadow.receiveResult(view.intent, Activity.RESULT_OK, null);
        assertEquals(77L, EngineLog.last("NativeSetProcessResult").arg(0));
        assertEquals(Activity.RESULT_OK, EngineLog.last("NativeSetProcessResult").arg(1));

        // blocking: the engine's worker thread waits for the picked item
        FutureTask<Integer> pick = new FutureTask<>(() -> App.startDeviceApplication(intent(Intent.ACTION_PICK, "", "vnd.test/item"), true));
        // The blocking call cannot run on the test thread, which must keep idling the looper so
        // that the start happens and the result that releases the call can be delivered.
        new Thread(pick).start();
        ShadowActivity.IntentForResult started = nextStartedForResult(shadow);
        assertEquals(App.DEFAULT_REQUEST_CODE, started.requestCode);
        assertEquals("vnd.test/item", started.intent.getType());
        shadow.receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://items/7")).putExtra("count", 3).putExtra("tags", new String[] {"a"}));
        assertEquals(Activity.RESULT_OK, (int) pick.get(10, TimeUnit.SECONDS));
        // Once the blocking call returns, its data and extras are read through App's getters: two
        // extras, count and tags, for which the test pins type code 4 for the int and 28 for the
        // String array.
        assertEquals("content://items/7", App.getActivityResultData());
        Bundle extras = App.getActivityResultExtrasData();
        assertEquals(2, App.getElementsKeys(extras).length);
        assertEquals(4, App.getElementTypeCode(App.getElementValue(extras, "count")));
        assertEquals(28, App.getElementTypeCode(App.getElementValue(extras, "tags")));

        // The asynchronous start returns at once. Its result arrives through
        // NativeOnActivityResult with the id 88 first, true second and the data URI fourth.
        App.startDeviceApplicationAsync(intent(Intent.ACTION_GET_CONTENT, "", "image/*"), 88);
        started = nextStartedForResult(shadow);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/1")));
        EngineLog.Call result = EngineLog.last("NativeOnActivityResult");
        assertEquals(88L, result.arg(0));
        assertEquals(true, result.arg(1));
        assertEquals("content://images/1", result.arg(3));

        // Setting 0 opens this app's notification settings as a plain start, not a start for a
        // result.
        App.openSystemSetting(0);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void cancelledOrImpossibleStartsReportNoData() throws Exception {
        App app = Start.launch();
        ShadowActivity shadow = shadowOf(app);
        App.startDeviceApplicationAsync(intent(Intent.ACTION_GET_CONTENT, "", "image/*"), 91);
        shadow.receiveResult(nextStartedForResult(shadow).intent, Activity.RESULT_CANCELED, null);
        EngineLog.Call cancelled = EngineLog.last("NativeOnActivityResult");
        // A cancelled result still reports the id and true, with RESULT_CANCELED and every data
        // argument null.
        assertArrayEquals(new Object[] {91L, true, Activity.RESULT_CANCELED, null, null, null, null, null}, cancelled.args);

        // Robolectric now refuses any intent that no activity resolves, so the starts below cannot
        // run.
        shadowOf(app.getApplication()).checkActivities(true);
        assertFalse(App.openURLWithType("https://127.0.0.1/none", "url", 92));
        App.startDeviceApplicationAsync(intent("test.NO_SUCH_ACTION", "", ""), 93);
        shadowOf(Looper.getMainLooper()).idle();
        // A start that cannot run reports false as the second argument, with RESULT_CANCELED and
        // no data.
        assertArrayEquals(new Object[] {93L, false, Activity.RESULT_CANCELED, null, null, null, null, null},
                EngineLog.last("NativeOnActivityResult").args);
        // A blocking start that cannot run still returns, giving RESULT_CANCELED and leaving the
        // result data null.
        FutureTask<Integer> blocking = new FutureTask<>(() -> App.startDeviceApplication(intent("test.NO_SUCH_ACTION", "", ""), true));
        new Thread(blocking).start();
        for (int i = 0; i < 100 && !blocking.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_CANCELED, (int) blocking.get(1, TimeUnit.SECONDS));
        assertNull(App.getActivityResultData());
    }

    @Test
    public void sharedFilesAndTextAreReadableThroughTheProvider() throws Exception {
        App app = Start.launch();
        File report = new File(app.getFilesDir(), "report.pdf");
        Files.write(report.toPath(), "report".getBytes(StandardCharsets.UTF_8));
        File other = new File(app.getExternalCacheDir(), "data.zzq");
        Files.write(other.toPath(), "other".getBytes(StandardCharsets.UTF_8));

        // Entries flagged true are text and go to EXTRA_TEXT; the others are file paths, shared as
        // stream URIs in the order given.
        assertTrue(App.shareData(new String[] {report.getPath(), other.getPath(), "see attached"},
                new boolean[] {false, false, true}, "", "Send with"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/*", send.getType());
        assertEquals("see attached", send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The shared URIs must be readable through this app's content resolver, and the PDF's URI
        // must report its MIME type.
        assertEquals("report", read(app, uris.get(0)));
        assertEquals("other", read(app, uris.get(1)));
        assertEquals("application/pdf", app.getContentResolver().getType(uris.get(0)));
    }

    private static String read(Context context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void downloadCompletionReachesTheEngine() throws Exception {
        App app = Start.launch();
        File target = new File(app.getFilesDir(), "price.csv");
        // The returned id names the DownloadManager request, which carries the URL and the target
        // file as its destination.
        long id = App.downloadFileWithUrl("http://127.0.0.1:8080/price.csv", target.getPath());
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        assertEquals("http://127.0.0.1:8080/price.csv", shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(target), shadowOf(request).getDestination());

        // the system's download service reports the end
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling runs the completion receiver, which must report the id to the engine and leave no
        // pending downloads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, EngineLog.last("NativeDownloadTaskComplete").arg(0));
        assertTrue(App.pendingDownloads.isEmpty());
    }
}
