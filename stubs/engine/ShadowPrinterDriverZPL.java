/*
 * Stand-in for the native engine: PrinterDriverZPL's encodeBitmapToGRF, the engine's encoder of a
 * label image into ZPL's GRF graphic: one bit a pixel, set for a dark pixel, rows padded to whole
 * bytes, first pixel in the top bit. Each call is recorded in the engine log.
 */
package engine;

import com.e1c.mobile.PrinterDriverZPL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrinterDriverZPL.class)
public class ShadowPrinterDriverZPL {
    @Implementation
    protected static byte[] encodeBitmapToGRF(int[] pixels, int height, int width) {
        EngineLog.record(PrinterDriverZPL.class, "encodeBitmapToGRF", height, width);
        int bytesPerRow = (width + 7) / 8;
        byte[] grf = new byte[bytesPerRow * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int alpha = pixel >>> 24;
                int luminance = (299 * ((pixel >> 16) & 0xff) + 587 * ((pixel >> 8) & 0xff) + 114 * (pixel & 0xff)) / 1000;
                if (alpha >= 128 && luminance < 128)
                    grf[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        return grf;
    }
}
