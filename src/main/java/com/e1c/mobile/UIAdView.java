/*
 * Hosts a child ad view inside a native-backed view and forwards the app's start, stop, destroy
 * and rotate events to native code through the activity's lifecycle listener. The child is swapped
 * by setAdView and centred by layoutAdView. The listener is added in the constructor and removed
 * again in detachNative.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.view.Display;
import android.view.View;

import androidx.annotation.Keep;

@SuppressLint("ViewConstructor")
class UIAdView extends UIView implements App.LifecycleListener {
    public UIAdView(long nativeHandle) {
        this.nativeView = nativeHandle;
        // Focus is blocked for the ad view and any children it holds.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        App.sActivity.addLifecycleListener(this);
    }

    @Keep
    public static IView create(long nativeHandle) {
        return new UIAdView(nativeHandle);
    }

    /**
     * Measures the ad up to the screen width with an unconstrained height, then centres it in the
     * given size. For example, width 400 and an ad 320 wide give left 40. An ad larger than the
     * area is pinned to the top left.
     */
    @Keep
    private void layoutAdView(int width, int height) {
        if (adView == null)
            return;

        Display display = App.sActivity.getWindowManager().getDefaultDisplay();

        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        adView.measure(
            View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.UNSPECIFIED)
        );

        int adWidth = adView.getMeasuredWidth();
        int adHeight = adView.getMeasuredHeight();

        int left = Math.max(0, (width - adWidth) / 2);
        int top = Math.max(0, (height - adHeight) / 2);
        adView.layout(left, top, left + adWidth, top + adHeight);
    }

    @Keep
    public void setAdView(View v) {
        // Setting the same view again is a no-op; any other value first removes the current ad.
        if (adView != v) {
            removeAdView();
            adView = v;
            if (adView != null)
                addView(adView);
        }
    }

    @Override
    public void detachNative() {
        App.sActivity.removeLifecycleListener(this);
        removeAdView();
        super.detachNative();
    }

    // App.LifecycleListener interface
    public void onResume() {}
    public void onPause() {}
    public void onStop() { NativeOnAppStop(nativeView); }
    public void onStart() { NativeOnAppStart(nativeView); }
    public void onDestroy() {
        NativeOnAppDestroy(nativeView);
        // Only the reference is dropped here; the view is not removed from the layout.
        adView = null;
    }

    @Override
    public void onRotate() {
        NativeOnAppRotate(nativeView);
    }

    public static native void NativeOnAppStop(long nativeHandle);
    public static native void NativeOnAppStart(long nativeHandle);
    public static native void NativeOnAppDestroy(long nativeHandle);
    public static native void NativeOnAppRotate(long nativeHandle);

    public final void removeAdView() {
        if (adView != null) {
            removeView(adView);
            adView = null;
        }
    }

    public View adView;
}
