/*
 * Builds an ARGB_8888 bitmap out of encoded image blocks drawn at given offsets; resize must come
 * first, since drawBlock does nothing while there is no canvas.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;

public class BitmapCanvas {
    public Bitmap bitmap;
    public Canvas canvas;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void resize(short width, short height) {
        canvas = null;
        bitmap = null;
        // A zero or negative side leaves bitmap and canvas null, so getImage returns null.
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
    }

    public void drawBlock(short top, short left, ByteBuffer encodedData) {
        if (null == canvas)
            return;
        byte[] data = new byte[encodedData.remaining()];
        encodedData.get(data);
        // Data that BitmapFactory cannot decode yields null, and the block is skipped.
        Bitmap block = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (null == block)
            return;
        canvas.drawBitmap(block, left, top, paint);
    }

    public Bitmap getImage() {
        return bitmap;
    }
}
