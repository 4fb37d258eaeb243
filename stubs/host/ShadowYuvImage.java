/*
 * Stand-in for Android's YuvImage JPEG encoder, which Robolectric (playing Android) lacks: an NV21
 * image is turned into colours and compressed with the host's Bitmap JPEG encoder.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Encodes only NV21 images: YUY2, which the platform also compresses, gives false here, and the
 * rectangle is not checked against the image as the platform checks it.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21)
            return false;
        byte[] yuv = image.getYuvData();
        int stride = image.getStrides()[0];
        int chroma = stride * image.getHeight();
        int width = rectangle.width();
        int height = rectangle.height();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                int x = rectangle.left + column;
                int y = rectangle.top + row;
                int c = (yuv[y * stride + x] & 0xFF) - 16;
                int uv = chroma + (y / 2) * image.getStrides()[1] + (x & ~1);
                int v = (yuv[uv] & 0xFF) - 128;
                int u = (yuv[uv + 1] & 0xFF) - 128;
                int r = clamp((298 * c + 409 * v + 128) >> 8);
                int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * c + 516 * u + 128) >> 8);
                argb[row * width + column] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
