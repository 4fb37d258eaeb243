/*
 * Keeps the latest bitmap and its ImageTarget, and hands the bitmap to a BitmapListener on each
 * update, or at once when the listener is set after a bitmap has already arrived.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

public class ImageHolder {
    public Bitmap bitmap;
    public ImageTarget target;
    public BitmapListener callback;

    public void update(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (null != callback)
            callback.onBitmapReady(bitmap);
    }

    public void update(ImageTarget target) {
        this.target = target;
    }

    public ImageTarget getInfo() {
        return target;
    }

    public void setListener(BitmapListener callback) {
        this.callback = callback;
        if (null != callback && null != bitmap)
            callback.onBitmapReady(bitmap);
    }
}
