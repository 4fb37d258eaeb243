package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import engine.ShadowApp;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    @After
    public void stop() {
        ShadowApp.reset();
    }

    private static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void filesAreServedUnderShareableUris() throws Exception {
        App app = Start.launch();
        ContentResolver resolver = app.getContentResolver();
        File report = new File(app.getFilesDir(), "report.pdf");
        Files.write(report.toPath(), new byte[] {1, 2, 3});
        Uri uri = ExFileProvider.getShareableUri(app, report.getPath());
        // A file under the app's files folder maps to the "files/" path of the provider's
        // authority.
        assertEquals("content://com.e1c.mobile.fileprovider/files/report.pdf", uri.toString());
        assertArrayEquals(new byte[] {1, 2, 3}, read(resolver, uri));
        assertEquals("application/pdf", resolver.getType(uri));
        // A query with a null projection still returns the display name and size columns.
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("report.pdf", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }

        // a file outside the app's own folders goes through the provider's declared paths
        File download = new File(Environment.getExternalStorageDirectory(), "Download/list.txt");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), new byte[] {4, 5});
        Uri shared = Utils.createUri("file://" + download.getPath());
        assertEquals("com.e1c.mobile.fileprovider", shared.getAuthority());
        assertArrayEquals(new byte[] {4, 5}, read(resolver, shared));
    }

    @Test
    public void sharedFileIsReadInAProcessThatHoldsOnlyTheProvider() throws Exception {
        // With authority cleared and no App launched, the provider must find the file from the uri
        // alone.
        ExFileProvider.authority = null;
        Context context = RuntimeEnvironment.getApplication();
        File report = new File(context.getFilesDir(), "kept.pdf");
        Files.write(report.toPath(), new byte[] {7, 8});
        Uri uri = Uri.parse("content://com.e1c.mobile.fileprovider/files/kept.pdf");
        assertArrayEquals(new byte[] {7, 8}, read(context.getContentResolver(), uri));
    }

    @Test
    public void notificationSoundsAreServedFromAssets() throws Exception {
        App app = Start.launch();
        Uri sound = PushNotificationService.getSoundUri(app, PushNotificationService.ChannelType.EcsMessages, null);
        try (AssetFileDescriptor fd = app.getContentResolver().openAssetFileDescriptor(sound, "r")) {
            // A length above zero shows the asset behind the sound uri exists and was opened.
            assertTrue(fd.getLength() > 0);
        }
    }
}
