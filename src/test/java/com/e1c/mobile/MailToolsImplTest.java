/*
 * Checks that MailToolsImpl saves binary data as a typed attachment and sends it through a chooser
 * wrapping a multi-attachment mail intent. The HTML body is reduced to text, and the file can be
 * read back through its content Uri. sendEmail blocks until the chooser result arrives, so it runs
 * on its own thread while the test idles the main looper and later delivers the result.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import engine.ShadowApp;

import java.io.InputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailToolsImplTest {
    @After
    public void stop() {
        ShadowApp.reset();
    }

    @Test
    public void mailWithAnAttachmentGoesToAMailApp() throws Exception {
        App app = Start.launch();
        // An empty name still yields a file whose extension comes from the MIME type.
        String attachment = MailToolsImpl.createFileFromBinaryData(new byte[] {7, 8, 9}, "", "application/pdf");
        assertEquals(".pdf", attachment.substring(attachment.lastIndexOf('.')));

        // the engine sends from its own thread and waits for the mail app to finish
        Thread engine = new Thread(() -> MailToolsImpl.sendEmail(new String[] {"to@example.com"}, new String[0],
                new String[0], "Report", "", "<p>See <b>attached</b></p>", new String[] {attachment}, "Send"));
        engine.start();
        Intent chooser = null;
        // Polls for up to about 5 s (500 × 10 ms), idling the main looper so the engine thread's
        // request to start the chooser is carried out.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(app).peekNextStartedActivity();
        }
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("mailto", mail.getSelector().getScheme());
        assertArrayEquals(new String[] {"to@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("See attached", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        try (InputStream in = app.getContentResolver().openInputStream(files.get(0))) {
            assertArrayEquals(new byte[] {7, 8, 9}, in.readAllBytes());
        }

        // Delivering the chooser result is what releases the waiting engine thread, which the 5 s
        // join then confirms.
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, null);
        engine.join(5000);
        assertEquals(Thread.State.TERMINATED, engine.getState());
    }
}
