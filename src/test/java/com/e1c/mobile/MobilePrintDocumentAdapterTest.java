/*
 * Exercises MobilePrintDocumentAdapter the way the print framework calls it: onLayout with A4
 * attributes, onWrite into a temporary PDF for selected page ranges, then onFinish. EngineLog
 * shows which pages were paginated and drawn and that completion is reported once. The PDF text is
 * searched and its first image inflated to show that something was drawn. Layout captures the
 * callback result for both success and failure.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import engine.EngineLog;
import engine.Handles;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Drives the adapter as the print framework does (Robolectric has no print service; stubs/host writes the PDF). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobilePrintDocumentAdapterTest {
    /**
     * A4 at 300 dpi with no margins; the resolution id and label are arbitrary.
     */
    static final PrintAttributes A4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

    static final class Layout extends PrintDocumentAdapter.LayoutResultCallback {
        PrintDocumentInfo info;
        boolean failed;

        @Override
        public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            this.info = info;
        }

        @Override
        public void onLayoutFailed(CharSequence error) {
            failed = true;
        }
    }

    @Test
    public void printPaginatesWritesTheSelectedPagesAndCompletesOnce() throws Exception {
        App app = Start.launch();
        long handle = Handles.put(new String[] {"One", "Two", "Three"});
        MobilePrintDocumentAdapter.doPrint(handle, false, false);
        MobilePrintDocumentAdapter adapter = new MobilePrintDocumentAdapter(app, handle);
        Layout layout = new Layout();
        adapter.onLayout(null, A4, new CancellationSignal(), layout, null);
        assertEquals(3, layout.info.getPageCount());
        // The first argument checked equals the A4 width in points, 210 mm × 72 / 25.4 ≈ 595.3,
        // truncated.
        assertEquals(595, EngineLog.last("nativeOnPaginatePage").arg(0));

        File pdf = File.createTempFile("print", ".pdf");
        final PageRange[][] written = new PageRange[1][];
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE)) {
            // Page ranges are zero-based, so 0–0 and 2–2 select the first and third of the three
            // pages.
            adapter.onWrite(new PageRange[] {new PageRange(0, 0), new PageRange(2, 2)}, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written[0] = pages;
                        }
                    });
        }
        assertNotNull(written[0]);
        // ISO-8859-1 maps each byte to one char and back, so the binary streams survive the string
        // search.
        String file = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(file.startsWith("%PDF-"));
        assertTrue("two pages", file.contains("/Count 2 "));
        // Adding 7 skips the length of "stream\n", leaving the offset at the first compressed byte
        // of the first image stream after its subtype.
        int image = file.indexOf("stream\n", file.indexOf("/Subtype /Image")) + 7;
        // InflaterInputStream stops at the end of the Flate data, so the endstream text after it
        // is ignored.
        byte[] page = new InflaterInputStream(new ByteArrayInputStream(file.substring(image).getBytes(StandardCharsets.ISO_8859_1))).readAllBytes();
        int dark = 0;
        for (byte b : page)
            if ((b & 0xFF) < 100)
                dark++;
        assertTrue("the engine's text on the page", dark > 20);
        List<Object> pages = new ArrayList<>();
        for (EngineLog.Call call : EngineLog.calls("nativeOnDrawPage"))
            pages.add(call.arg(0));
        // The engine numbers pages from 1, so ranges 0 and 2 appear as 1 and 3.
        assertEquals("both ranges drawn", List.of(1, 3), pages);
        for (Object g : GraphicsImpl.pool)
            assertFalse("page graphics handed back", ((GraphicsImpl) g).inUse);

        adapter.onFinish();
        // A repeated onFinish must not report completion again.
        adapter.onFinish();
        assertEquals(1, EngineLog.calls("nativeOnComplete").size());
        Layout after = new Layout();
        adapter.onLayout(A4, A4, new CancellationSignal(), after, null);
        assertEquals("finished job lays out no more", true, after.failed);
    }

    @Test
    public void documentWithoutPagesFailsLayout() throws Exception {
        App app = Start.launch();
        Layout layout = new Layout();
        new MobilePrintDocumentAdapter(app, Handles.put(new String[0])).onLayout(null, A4, new CancellationSignal(), layout, null);
        assertEquals(true, layout.failed);
    }
}
