/*
 * Stand-in for the native engine: the print job's document. The engine holds the document under
 * its handle as the texts of its pages (a String[] in Handles): pagination answers their count
 * (0 when it holds none), each page is drawn as its text through the GraphicsImpl given, and the
 * completion is recorded. Every call is recorded in the engine log.
 */
package engine;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.MobilePrintDocumentAdapter")
public class ShadowMobilePrintDocumentAdapter {
    private static final String CLS = "MobilePrintDocumentAdapter";

    @Implementation
    protected static int nativeOnPaginatePage(int pageWidth, int pageHeight, int borderLeft, int borderTop,
            int printResolution, long nativeHandle) {
        EngineLog.record(CLS, "nativeOnPaginatePage", pageWidth, pageHeight, borderLeft, borderTop, printResolution,
                nativeHandle);
        Object pages = Handles.get(nativeHandle);
        return pages instanceof String[] ? ((String[]) pages).length : 0;
    }

    @Implementation
    protected static void nativeOnDrawPage(@ClassName("com.e1c.mobile.GraphicsImpl") Object canvas, int pageNumber,
            long nativeHandle) {
        EngineLog.record(CLS, "nativeOnDrawPage", pageNumber, nativeHandle);
        ShadowUIText.drawText(canvas, ((String[]) Handles.get(nativeHandle))[pageNumber - 1]);
    }

    @Implementation
    protected static void nativeOnComplete(long nativeHandle) {
        EngineLog.record(CLS, "nativeOnComplete", nativeHandle);
    }
}
