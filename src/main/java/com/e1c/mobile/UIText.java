/*
 * Paints a text view from a preset content image or, when none is set, lets native code draw on a
 * GraphicsImpl that wraps the canvas, at the view's current size.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import androidx.annotation.Keep;

class UIText extends UIView {
    /**
     * The Paint exists only on API 28, where create gives each instance a software layer using it.
     */
    public static Paint layerPaint = (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) ? new Paint() : null;

    public static native
        void NativeOnDraw(long nativeView, GraphicsImpl graphics, int width, int height);

    @Keep
    public static IView create(long nativeView) {
        UIText res = new UIText();
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            // Android 9 (API 28) only: draw through a software layer
            res.setWillNotCacheDrawing(false);
            res.setLayerType(View.LAYER_TYPE_SOFTWARE, layerPaint);
        }
        res.nativeView = nativeView;
        return res;
    }

    public UIText() {
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (contentImage != null)
            contentImage.draw(canvas, getWidth()-2*borderWidth, getHeight()-2*borderWidth, flags, tintFilter, borderWidth);
        else {
            GraphicsImpl graphics = GraphicsImpl.obtain(canvas);
            NativeOnDraw(nativeView, graphics, getWidth(), getHeight());
            // The wrapper obtained for this draw is freed once NativeOnDraw returns.
            graphics.free();
        }
    }
}
