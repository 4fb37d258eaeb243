/*
 * Runs the Clipboard entry points inside a launched app. Values the engine puts on the clipboard
 * are read back by type. Change reports reach the engine log only while the listener is switched
 * on. A clip of several URIs placed straight on the system clipboard is read back as one joined
 * string.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;

import engine.EngineLog;
import engine.ShadowApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    private App app;

    @Before
    public void start() throws Exception {
        app = Start.launch();
    }

    @After
    public void stop() {
        // The listener is turned off and the shadow app reset here, so a listener left on cannot
        // log changes into the next test.
        Clipboard.setClipboardListener(false);
        ShadowApp.reset();
    }

    @Test
    public void engineValuesGoThroughTheClipboardAndChangesAreReported() {
        Clipboard.setClipboardListener(true);
        Clipboard.setDate("20261218120000", "18.12.2026 12:00", false);
        assertTrue(Clipboard.hasType(1));
        assertFalse(Clipboard.hasType(2));
        assertEquals("20261218120000", Clipboard.getDate());
        assertEquals("18.12.2026 12:00", Clipboard.getPlainText());
        // The listener was on when the date was set, so exactly one change report reaches the
        // engine.
        assertEquals(1, EngineLog.calls("NativeOnClipboardChange").size());

        Clipboard.setClipboardListener(false);
        Clipboard.setHtmlText("<b>bold</b> text", "bold text", true);
        // The count stays at one because the listener was switched off before the HTML was set.
        assertEquals(1, EngineLog.calls("NativeOnClipboardChange").size());
        assertTrue(Clipboard.hasType(5));
        assertTrue("plain text is offered with html", Clipboard.hasType(0));
        assertEquals("<b>bold</b> text", Clipboard.getHtml());
        // The clip now holds HTML and plain text only, so no numeric value is read from it.
        assertNull(Clipboard.getNumeric());
    }

    @Test
    public void filesCopiedByAnotherAppAreReadAsOneList() {
        ClipData files = ClipData.newUri(app.getContentResolver(), "files", Uri.parse("content://docs/a.txt"));
        files.addItem(new ClipData.Item(Uri.parse("content://docs/b.txt")));
        app.getSystemService(ClipboardManager.class).setPrimaryClip(files);
        assertTrue(Clipboard.hasType(4));
        // Both item URIs come back in the order they were added, joined by a semicolon, e.g.
        // a.txt's URI, then ';', then b.txt's.
        assertEquals("content://docs/a.txt;content://docs/b.txt", Clipboard.getFiles());
    }
}
