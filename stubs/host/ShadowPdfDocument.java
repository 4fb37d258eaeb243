/*
 * Stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument), whose native part
 * Robolectric lacks: each page is drawn on a white bitmap of the page's size, and writeTo writes
 * a plain PDF 1.4 file with one page per finished page, each page showing its bitmap as a
 * deflated RGB image.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The platform writer records drawing commands; this stub keeps only pixels, so each written page
 * is a single image with no text or vector content.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // The platform also refuses a null page info or an unfinished previous page; here that
        // unfinished page is simply dropped.
        if (closed)
            throw new IllegalStateException("document is closed!");
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(current);
        Rect content = info.getContentRect();
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // The page argument is ignored, so a mismatched or repeated finish still adds a bitmap
        // where the platform throws.
        pages.add(current);
        current = null;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    /**
     * Unlike the platform, there is no check for a closed document or a page still open.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        text(pdf, "%PDF-1.4\n");
        offsets.add(pdf.size());
        text(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++)
            kids.append(3 + 3 * i).append(" 0 R ");
        offsets.add(pdf.size());
        text(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth();
            int h = page.getHeight();
            int first = 3 + 3 * i;
            offsets.add(pdf.size());
            text(pdf, first + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources"
                    + " << /XObject << /Im " + (first + 2) + " 0 R >> >> /Contents " + (first + 1) + " 0 R >>\nendobj\n");
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q").getBytes(StandardCharsets.US_ASCII);
            offsets.add(pdf.size());
            stream(pdf, first + 1, "", draw);
            offsets.add(pdf.size());
            stream(pdf, first + 2, "/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", rgb(page));
        }
        int xref = pdf.size();
        text(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
            text(pdf, String.format(java.util.Locale.ROOT, "%010d 00000 n \n", offset));
        text(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
        out.flush();
    }

    private static byte[] rgb(Bitmap page) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(packed)) {
            int[] row = new int[page.getWidth()];
            for (int y = 0; y < page.getHeight(); y++) {
                page.getPixels(row, 0, row.length, 0, y, row.length, 1);
                for (int pixel : row) {
                    deflate.write(Color.red(pixel));
                    deflate.write(Color.green(pixel));
                    deflate.write(Color.blue(pixel));
                }
            }
        }
        return packed.toByteArray();
    }

    private static void stream(ByteArrayOutputStream pdf, int number, String dictionary, byte[] data) throws IOException {
        text(pdf, number + " 0 obj\n<< " + dictionary + "/Length " + data.length + " >>\nstream\n");
        pdf.write(data);
        text(pdf, "\nendstream\nendobj\n");
    }

    private static void text(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
