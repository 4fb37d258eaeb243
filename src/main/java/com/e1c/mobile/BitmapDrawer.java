/*
 * Draws a bitmap into a canvas area of a given size using placement modes 0 to 13; the bitmap may
 * be cropped and may be wrapped as a nine-patch. setCropRect and setPatchInsets only record
 * settings, and setBitmap applies them, so they must be called before it. setBitmap produces the
 * drawable image and its intrinsic size. draw then computes a destination rectangle in the static
 * sharedRect, optionally applies a color filter through the static sharedPaint, and either tiles
 * the image or draws it once. For plain bitmaps it keeps one derived bitmap in scaledCache and
 * rebuilds it when its size no longer matches.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapDrawer {
    /**
     * Shared by every instance and overwritten by each draw call before it is read; the nine-patch
     * tile path also reuses it for each tile.
     */
    public static Rect sharedRect = new Rect();
    /**
     * Configured once in the static block; it reaches drawing only when a color filter is given,
     * and its filter settings stay as set until the next filtered draw.
     */
    public static Paint sharedPaint = new Paint();

    static {
        sharedPaint.setDither(false);
        sharedPaint.setAntiAlias(false);
        sharedPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Holds either a Bitmap or a NinePatch, as recorded in plainBitmap; null when no bitmap is set
     * or the crop left nothing.
     */
    public Object image;
    public boolean plainBitmap;
    /**
     * Size of the bitmap after cropping; every placement mode positions the image from these two
     * values.
     */
    public int intrinsicWidth;
    public int intrinsicHeight;

    /**
     * Built by setPatchInsets; when non-null, setBitmap wraps the bitmap as a NinePatch using the
     * buffer's backing array.
     */
    public ByteBuffer patchBuffer;
    public Rect cropRect;
    /**
     * Bitmap derived during the last plain draw, either a copied visible region or a scaled copy,
     * reused while its width and height still fit the request.
     */
    public Bitmap scaledCache;

    /**
     * Only stored here; it takes effect on the next setBitmap call.
     */
    public void setCropRect(int left, int top, int right, int bottom) {
        cropRect = new Rect(left, top, right, bottom);
    }

    public void setBitmap(Bitmap bitmap) {
        // Any cached derivative belongs to the previous image, so it is dropped before the new one
        // is installed.
        scaledCache = null;
        System.gc();

        if (bitmap != null) {

            // Cropping is skipped when the rectangle covers exactly the whole bitmap, so no copy
            // is made in that case.
            if (cropRect != null && (cropRect.left != 0 || cropRect.top != 0 || cropRect.right != bitmap.getWidth() || cropRect.bottom != bitmap.getHeight())) {
                // Clamps the crop into the bitmap: for a 100x80 bitmap and crop (-10, 20, 150, 60)
                // this gives left 0, top 20, right 100, bottom 60, a 100x40 region.
                int right = Math.min(cropRect.right, bitmap.getWidth());
                int bottom = Math.min(cropRect.bottom, bitmap.getHeight());
                int left = Math.min(Math.max(0, cropRect.left), right);
                int top = Math.min(Math.max(0, cropRect.top), bottom);
                int height = bottom - top; 
                int width = right - left;

                // A crop lying wholly outside the bitmap, e.g. left 120 on a 100-wide bitmap,
                // clamps to zero width and leaves no image; the intrinsic sizes keep their old
                // values.
                if (width <= 0 || height <= 0) {
                    image = null;
                    return;
                } else
                    bitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
            }

            // The bitmap is wrapped as a NinePatch only if setPatchInsets was called earlier.
            if (patchBuffer != null) {
                image = new NinePatch(bitmap, patchBuffer.array(), null);
                plainBitmap = false;
            } else {
                image = bitmap;
                plainBitmap = true;
            }

            intrinsicWidth = bitmap.getWidth();
            intrinsicHeight = bitmap.getHeight();
        } else
            image = null;
    }

    /**
     * On first use lays out an 84-byte buffer: four single bytes, seven zero ints, the four inset
     * ints and nine ints of 1 (4 + 28 + 16 + 36 = 84). Later calls only rewrite the inset ints in
     * place.
     */
    public void setPatchInsets(int left, int top, int right, int bottom) {
        if (patchBuffer == null) {
            patchBuffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());

            ByteBuffer buffer = patchBuffer;

            buffer.put((byte) 0x01);
            buffer.put((byte) 0x02);
            buffer.put((byte) 0x02);
            buffer.put((byte) 0x09);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(left);
            buffer.putInt(right);
            buffer.putInt(top);
            buffer.putInt(bottom);
            for (int i = 0; i < 9; i++)
                buffer.putInt(1);
        } else {
            // The insets were written after the 4 leading bytes and seven ints, so they start at
            // offset 4 + 7*4 = 32, in the order left, right, top, bottom.
            patchBuffer.putInt(32, left);
            patchBuffer.putInt(36, right);
            patchBuffer.putInt(40, top);
            patchBuffer.putInt(44, bottom);
        }
    }

    /**
     * width and height give the target area, and offset shifts the result by the same amount on
     * both axes. Nothing is drawn when no image is set.
     */
    public void draw(Canvas canvas, int width, int height, int stretchMode, PorterDuffColorFilter colorFilter, int offset) {
        if (image != null) {
            int srcWidth = intrinsicWidth;
            int srcHeight = intrinsicHeight;
            switch (stretchMode) {
                case 0: // Stretch
                    sharedRect.set(0, 0, width, height);
                    break;
                case 1: {// Fit
                    // Fit takes the smaller ratio so the whole image stays visible and centered.
                    // For a 200x100 area and a 50x50 image, scale = min(4, 2) = 2, which gives the
                    // rect (50, 0, 150, 100).
                    double scale = Math.min((double) width / srcWidth, (double) height / srcHeight);
                    double rWidth = scale * srcWidth;
                    double rHeight = scale * srcHeight;
                    sharedRect.left = (int) Math.round((width - rWidth) / 2.0);
                    sharedRect.top = (int) Math.round((height - rHeight) / 2.0);
                    sharedRect.right = (int) Math.round((width + rWidth) / 2.0);
                    sharedRect.bottom = (int) Math.round((height + rHeight) / 2.0);
                    break;
                }
                case 2: { // Fill, centered
                    // Fill takes the larger ratio, covering the whole area and possibly
                    // overflowing it. With the same 200x100 area and 50x50 image, scale is 4 and
                    // the rect is (0, -50, 200, 150).
                    double scale = Math.max((double) width / srcWidth, (double) height / srcHeight);
                    double rWidth = scale * srcWidth;
                    double rHeight = scale * srcHeight;
                    sharedRect.left = (int) Math.round((width - rWidth) / 2.0);
                    sharedRect.top = (int) Math.round((height - rHeight) / 2.0);
                    sharedRect.right = (int) Math.round((width + rWidth) / 2.0);
                    sharedRect.bottom = (int) Math.round((height + rHeight) / 2.0);
                    break;
                }
                case 3: // Center
                    // Center and the edge and corner modes below draw at intrinsic size, so the
                    // rect starts at negative coordinates when the image is larger than the area.
                    sharedRect.left = (int) Math.round(((double) width - srcWidth) / 2.0);
                    sharedRect.top = (int) Math.round(((double) height - srcHeight) / 2.0);
                    sharedRect.right = sharedRect.left + srcWidth;
                    sharedRect.bottom = sharedRect.top + srcHeight;
                    break;
                case 4: // Top
                    sharedRect.left = (int) Math.round(((double) width - srcWidth) / 2.0);
                    sharedRect.top = 0;
                    sharedRect.right = sharedRect.left + srcWidth;
                    sharedRect.bottom = srcHeight;
                    break;
                case 5: // Bottom
                    sharedRect.left = (int) Math.round(((double) width - srcWidth) / 2.0);
                    sharedRect.top = height - srcHeight;
                    sharedRect.right = sharedRect.left + srcWidth;
                    sharedRect.bottom = height;
                    break;
                case 6: // Left
                    sharedRect.left = 0;
                    sharedRect.top = (int) Math.round(((double) height - srcHeight) / 2.0);
                    sharedRect.right = srcWidth;
                    sharedRect.bottom = sharedRect.top + srcHeight;
                    break;
                case 7: // Right
                    sharedRect.left = width - srcWidth;
                    sharedRect.top = (int) Math.round(((double) height - srcHeight) / 2.0);
                    sharedRect.right = width;
                    sharedRect.bottom = sharedRect.top + srcHeight;
                    break;
                case 8: // TopLeft
                    sharedRect.set(0, 0, srcWidth, srcHeight);
                    break;
                case 9: // TopRight
                    sharedRect.set(width - srcWidth, 0, width, srcHeight);
                    break;
                case 10: // BottomLeft
                    sharedRect.set(0, height - srcHeight, srcWidth, height);
                    break;
                case 11: // BottomRight
                    sharedRect.set(width - srcWidth, height - srcHeight, width, height);
                    break;
                // Tile needs no rectangle here; the drawing loop computes each tile's position.
                case 12: // Tile
                    break;
                case 13: // Fill, aligned to bottom
                    // Uses the same scale as Fill but puts the scaled image's bottom edge on the
                    // area's bottom: in the example above, top = round(100 - 200) = -100.
                    double scale = Math.max((double) width / srcWidth, (double) height / srcHeight);
                    double rWidth = scale * srcWidth;
                    double rHeight = scale * srcHeight;
                    sharedRect.left = (int) Math.round((width - rWidth) / 2.0);
                    sharedRect.right = (int) Math.round((width + rWidth) / 2.0);
                    sharedRect.bottom = height;
                    sharedRect.top = (int) Math.round(height - rHeight);
                    break;
                default:
                    break;
            }
            // Without a color filter the paint stays null, so the filter left in sharedPaint by an
            // earlier call is not applied.
            Paint paint = null;
            if (colorFilter != null) {
                paint = sharedPaint;
                paint.setColorFilter(colorFilter);
                // Bitmap filtering is turned on for plain bitmaps and off for nine-patches.
                if (plainBitmap)
                    paint.setFilterBitmap(true);
                else
                    paint.setFilterBitmap(false);
            }
            // A NinePatch carries its own paint, so it is set, or cleared with null, before every
            // draw.
            if (!plainBitmap)
                ((NinePatch) image).setPaint(paint);

            if (stretchMode == 12) { // Tile
                // Steps from offset by the intrinsic size until it passes the area, so the last
                // row or column may stick out: width 100, tile width 40 and offset 0 give columns
                // at 0, 40 and 80, the last ending at 120.
                for (int top = offset, bottom = height + offset; top < bottom; top += srcHeight) {
                    for (int left = offset, right = width + offset; left < right; left += srcWidth) {

                        if (plainBitmap)
                            canvas.drawBitmap((Bitmap) image, left, top, paint);
                        else {
                            sharedRect.set(left, top, left + srcWidth, top + srcHeight);
                            ((NinePatch) image).draw(canvas, sharedRect);
                        }
                    }
                }
            } else {
               // An empty rectangle, e.g. Fit into a zero-sized area, draws nothing.
               if (!sharedRect.isEmpty()) {
                    sharedRect.offset(offset, offset);
                    if (plainBitmap) {
                        int bmpWidth = sharedRect.width();
                        int bmpHeight = sharedRect.height();
                        // The image is placed at its intrinsic size, so no scaling is needed.
                        if (intrinsicWidth == bmpWidth && intrinsicHeight == bmpHeight) {
                            // If the image overflows the area in both directions, only the visible
                            // part is copied and drawn. Example: a 300x300 image centered in
                            // 200x100 with offset 0 starts at (-50, -100), so left = top = 0 and
                            // the cache is the 200x100 region taken from (50, 100).
                            if (bmpWidth > width && bmpHeight > height) {
                                int left = Math.max(sharedRect.left, 0);
                                int top = Math.max(sharedRect.top, 0);

                                Bitmap cache = scaledCache;
                                // The cached region is rebuilt when its size differs from the
                                // visible area's size.
                                if (scaledCache != null && (cache.getWidth() != width - left || cache.getHeight() != height - top)) {
                                    scaledCache = null;
                                    System.gc();
                                }
                                try {
                                    if (scaledCache == null)
                                        scaledCache = Bitmap.createBitmap((Bitmap) image,
                                                left - sharedRect.left, top - sharedRect.top, width - left, height - top);

                                    canvas.drawBitmap(scaledCache, left, top, paint);
                                } catch (Exception e) {
                                    // A failed copy or draw is printed, and nothing is drawn for
                                    // this call.
                                    e.printStackTrace();
                                }
                            } else
                                canvas.drawBitmap((Bitmap) image, sharedRect.left, sharedRect.top, paint);
                        } else {

                            // Scaled placement: a filtered copy at the destination size is cached
                            // and reused while that size stays the same. This is the same
                            // scaledCache field the cropped path uses, and the two are told apart
                            // by their dimensions.
                            Bitmap cache = scaledCache;
                            if (cache != null && (cache.getWidth() != bmpWidth || cache.getHeight() != bmpHeight)) {
                                scaledCache = null;
                                System.gc();
                            }

                            try {
                                if (scaledCache == null)
                                    scaledCache = Bitmap.createScaledBitmap((Bitmap) image, bmpWidth, bmpHeight, true);

                                canvas.drawBitmap(scaledCache, sharedRect.left, sharedRect.top, paint);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else
                        ((NinePatch) image).draw(canvas, sharedRect);
                }
            }
        }
    }
}
