package com.e1c.mobile;

import android.graphics.Bitmap;

public class ImageHolder {
    public Bitmap bitmap;
    public ImageTarget target;
    public BitmapListener callback;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (null != callback)
            callback.onBitmapReady(bitmap);
    }

    public void setTarget(ImageTarget target) {
        this.target = target;
    }

    public ImageTarget getTarget() {
        return target;
    }

    public void setCallback(BitmapListener callback) {
        this.callback = callback;
        if (null != callback && null != bitmap)
            callback.onBitmapReady(bitmap);
    }
}
