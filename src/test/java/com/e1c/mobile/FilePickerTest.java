/*
 * Tests FilePicker.show end to end with Robolectric. show starts a picker activity for a result,
 * and the answer reaches the engine as NativeAddPickedFile, NativeSetPickedDirectory and
 * NativeOnResult calls, which EngineLog records. installPicker registers a fake documents app for
 * one intent action; without a matching activity, show reports a result at once and starts
 * nothing. Picked files are handed on as content URIs of the app's file provider, which the test
 * reads back through the content resolver.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import engine.EngineLog;
import engine.ShadowApp;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    private App app;

    @Before
    public void start() throws Exception {
        app = Start.launch();
    }

    @After
    public void stop() {
        ShadowApp.reset();
    }

    /** Installs a picker app that answers the given action; as the system's, its tree picker is not in the openable category. */
    private void installPicker(String action) throws Exception {
        // The component's class name is the action string, so a test can install both pickers
        // without their components clashing.
        ComponentName picker = new ComponentName("com.android.documentsui", action);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the content picker gets the openable category and the any-type MIME filter, so it
        // can match an intent that carries that category and a type.
        if (action.equals(Intent.ACTION_GET_CONTENT)) {
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            filter.addDataType("*/*");
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    @Test
    public void pickedFilesReachTheEngineReadableThroughTheProvider() throws Exception {
        installPicker(Intent.ACTION_GET_CONTENT);
        // The MIME types are passed as one string separated by semicolons and reach the picker
        // intent as a two-element EXTRA_MIME_TYPES array; the request is started with code 7000.
        FilePicker.show(55, "text/plain;image/png", true, 0);
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(7000, asked.requestCode);
        assertArrayEquals(new String[] {"text/plain", "image/png"},
                asked.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        File a = new File(app.getCacheDir(), "notes.txt");
        Files.write(a.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The answer lists two files in ClipData, the way a picker returns several choices, and
        // each file gives one NativeAddPickedFile call.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(new File(app.getCacheDir(), "b.png"))));
        Intent answer = new Intent();
        answer.setClipData(clip);
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, answer);

        List<EngineLog.Call> files = EngineLog.calls("NativeAddPickedFile");
        assertEquals(2, files.size());
        // The second argument of the first call is the URI the engine gets. Its query is dropped
        // before the comparison, leaving the provider authority, the external root and the file
        // name.
        Uri picked = Uri.parse((String) files.get(0).arg(1));
        assertEquals("content://com.e1c.mobile.fileprovider/external/notes.txt", picked.buildUpon().clearQuery().toString());
        try (InputStream in = app.getContentResolver().openInputStream(picked)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // NativeOnResult gets the id given to show, as a long, and 0 after a successful pick.
        assertEquals(List.of(55L, 0), List.of(EngineLog.last("NativeOnResult").args));
    }

    @Test
    public void directoryPickNoPickerAndCancel() throws Exception {
        // With no activity able to answer, nothing is started and NativeOnResult gets 1 for id 56
        // right away.
        FilePicker.show(56, "", false, 1);
        assertEquals("no picker app: nothing picked", List.of(56L, 1), List.of(EngineLog.last("NativeOnResult").args));

        installPicker(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // With 2 as the last argument, the started request has code 8000, and the tree URI from
        // the answer goes unchanged to NativeSetPickedDirectory.
        FilePicker.show(57, "", false, 2);
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(8000, asked.requestCode);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments");
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), EngineLog.last("NativeSetPickedDirectory").arg(1));
        assertEquals(List.of(57L, 0), List.of(EngineLog.last("NativeOnResult").args));

        FilePicker.show(58, "", false, 1);
        // A cancelled result with no data gives NativeOnResult 1, the same as when no picker
        // exists.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(58L, 1), List.of(EngineLog.last("NativeOnResult").args));
    }
}
