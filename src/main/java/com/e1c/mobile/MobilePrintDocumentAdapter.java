/*
 * Feeds the Android print framework with pages drawn by native code. doPrint starts a job with
 * this adapter. The framework then calls onLayout, which converts the chosen paper and margins to
 * points and asks native code for a page count. Next it calls onWrite, which renders each
 * requested page into a PrintedPdfDocument through native drawing and writes it to the
 * destination. The active flag makes the native completion callback fire at most once, whether the
 * job finishes or an exception ends it, and blocks further layouts and writes afterwards.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import androidx.annotation.Keep;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Print adapter for printing a generated Canvas Document.
 */
class MobilePrintDocumentAdapter
        extends PrintDocumentAdapter {
    
    private static native int nativeOnPaginatePage(
            final int pageWidth,
            final int pageHeight,
            final int borderLeft,
            final int borderTop,
            final int printResolution,
            final long nativeHandle);

    private static native void nativeOnDrawPage(GraphicsImpl canvas, final int pageNumber, final long nativeHandle);

    private static native void nativeOnComplete(final long nativeHandle);

    /**
     * Created in each onLayout and closed and cleared after each write or cancellation, so onWrite
     * depends on a preceding layout.
     */
    public PrintedPdfDocument pdfDocument;
    public boolean active;
    /**
     * Passed back to every native call so native code can tell which print job is being served.
     */
    public long nativeHandle;
    
    public Context context;

    public int pageCount;
    public int contentWidth;
    public int contentHeight;
    
    @Keep
    public static void doPrint(final long nativeHandle, final boolean landscape, final boolean monochrome) {

        final Context context = App.sActivity;

        PrintManager printManager =
                (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        PrintAttributes.Builder builder = new PrintAttributes.Builder();

        System.out.println("/1C landscape=" + landscape + " momochrome=" + monochrome);

        if (landscape) {
            builder.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE);
        }

        if (monochrome) {
            builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        }

        // The adapter stores the application context and the native handle used by all later
        // callbacks.
        printManager.print(" Document", new MobilePrintDocumentAdapter(App.sActivity, nativeHandle), builder.build());
    }

    public MobilePrintDocumentAdapter(Context context, final long nativeHandle) {
        this.nativeHandle = nativeHandle;
        this.context = context.getApplicationContext();

        active = true;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {

        // After complete has run, every further layout fails.
        if (!active) {
            callback.onLayoutFailed("Page count calculation failed.");
            return;
        }

        try {

            pdfDocument = new PrintedPdfDocument(context, newAttributes);

            int documentPageWidth = 0;
            int documentPageHeight = 0;
            int outerBorderLeft = 0;
            int outerBorderTop = 0;
            int outerBorderRight = 0;
            int outerBorderBottom = 0;
            int printResolution = 0;

            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            } else {
                // Sizes are given in mils; convert them to points at 72 dpi
                printResolution = 72;
                // Mils are thousandths of an inch, so points = mils * 72 / 1000 with integer
                // division. An A4 width of 8268 mils gives 8268 * 72 / 1000 = 595.
                documentPageWidth = newAttributes.getMediaSize().getWidthMils() * printResolution / 1000;
                documentPageHeight = newAttributes.getMediaSize().getHeightMils() * printResolution / 1000;
                
                System.out.println("/1C getMediaSize w=" + newAttributes.getMediaSize().getWidthMils() + " h=" + newAttributes.getMediaSize().getHeightMils());

                outerBorderLeft = newAttributes.getMinMargins().getLeftMils() * printResolution / 1000;
                outerBorderTop = newAttributes.getMinMargins().getTopMils() * printResolution / 1000;

                outerBorderRight = newAttributes.getMinMargins().getRightMils() * printResolution / 1000;
                outerBorderBottom = newAttributes.getMinMargins().getBottomMils() * printResolution / 1000;
                
                System.out.println("/1C getMinMargins l=" + newAttributes.getMinMargins().getLeftMils() + " t=" + newAttributes.getMinMargins().getTopMils());
                System.out.println("/1C getMinMargins r=" + newAttributes.getMinMargins().getRightMils() + " b=" + newAttributes.getMinMargins().getBottomMils());

                contentWidth = documentPageWidth - outerBorderLeft - outerBorderRight;
                contentHeight = documentPageHeight - outerBorderTop - outerBorderBottom;
            }

            // Native code receives the page size, the left and top margins and the resolution, and
            // returns the page count. A result of zero or less fails the layout.
            pageCount = nativeOnPaginatePage(
                    documentPageWidth,
                    documentPageHeight,
                    outerBorderLeft,
                    outerBorderTop,
                    printResolution,
                    nativeHandle);

            if (pageCount > 0) {
                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder("print_output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount)
                        .build();
                // Reports the layout as changed on every pass, so the framework asks for a fresh
                // write.
                callback.onLayoutFinished(info, true);
            }
            else {
                callback.onLayoutFailed("Page count calculation failed.");
            }
            
        }
        catch (Exception e) {
            // Any exception notifies native code once through complete and is rethrown to the
            // framework.
            e.printStackTrace();
            complete(e.getMessage());
            throw e;
        }
    }

    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {
        try {
            if (!active) {
                callback.onWriteCancelled();
                return;
            }

            // Pages are indexed from 0 for the PDF and the range check, but native drawing
            // receives i + 1.
            for (int i = 0; i < pageCount; i++) {
                if (isPageInRange(pageRanges, i)) {

                    PdfDocument.Page page = pdfDocument.startPage(i);

                    // Cancellation is checked after the page is started, so the page is finished
                    // before the document is closed.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        pdfDocument.finishPage(page);
                        pdfDocument.close();
                        pdfDocument = null;
                        return;
                    }

                    float scale = Math.min(
                            (float) pdfDocument.getPageContentRect().width() / contentWidth,
                            (float) pdfDocument.getPageContentRect().height() / contentHeight
                    );

                    System.out.println("/1C canvas scale=" + scale + " w=" + page.getCanvas().getWidth() + " " + page.getCanvas().getHeight());

                    // Wraps the page canvas for native drawing. The wrapper is freed right after
                    // the draw call and before the page is finished.
                    GraphicsImpl canvas = GraphicsImpl.obtain(page.getCanvas());

                    nativeOnDrawPage(canvas, i + 1, nativeHandle);
                    canvas.free();
                    
                    pdfDocument.finishPage(page);
                }
            }

            try {
                pdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                // Closes and clears the document whether writing succeeded or failed.
                pdfDocument.close();
                pdfDocument = null;
            }

            callback.onWriteFinished(pageRanges);
        } catch (Exception e) {
            e.printStackTrace();
            complete(e.getMessage());
            throw e;
        }
    }

    /**
     * Called by the framework when the job ends; going through complete means native code hears of
     * it at most once.
     */
    public void onFinish() {
        complete("");
    }

    /**
     * The first call clears active and notifies native code; later calls return at once.
     */
    public void complete(String message) {
        if (!active) {
            return;
        }

        active = false;

        nativeOnComplete(this.nativeHandle);
    }

    /**
     * Page ranges are inclusive at both ends: with a range of 2 to 4, pages 2, 3 and 4 match and 5
     * does not.
     */
    public final boolean isPageInRange(PageRange[] pageRanges, int page) {
        for (PageRange range : pageRanges)
            if (range.getStart() <= page && range.getEnd() >= page)
                return true;
        return false;
    }
}
