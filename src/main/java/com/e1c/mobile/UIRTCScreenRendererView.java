/*
 * Shows screen-share frames as this view's content image. setScreenTrack looks up the ImageHolder
 * registered for a track and subscribes this view to it. Each bitmap the holder delivers is then
 * set as the content image on the UI thread.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

public class UIRTCScreenRendererView extends UIView implements BitmapListener {

    public UIRTCScreenRendererView(long nativeView) {
        super(App.sActivity.getApplicationContext());

        super.nativeView = nativeView;
        // Turns drawing on so the view paints the content image it is given.
        setWillNotDraw(false);
    }

    @Keep
    public static IView create(long nativeView) {
        Utils.logDebug("UIRTCScreenRenderer.create( " + Long.toHexString(nativeView) + " )");

        return new UIRTCScreenRendererView(nativeView);
    }

    @Keep
    public void setScreenTrack(long trackRegistration) {
        Utils.logDebug("UIRTCScreenRenderer.setScreenTrack " + trackRegistration);

        ImageHolder holder = RtcManager.getInstance().getImageHolder((int)trackRegistration);
        holder.setListener(this);
    }
    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // The holder may call back on any thread, so the image is set on the activity's UI thread.
        App.sActivity.runOnUiThread(() -> setContentImage(bitmap));
    }
}
