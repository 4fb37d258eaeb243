/*
 * Callback that receives a finished Bitmap.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onBitmapReady(Bitmap bitmap);
}
