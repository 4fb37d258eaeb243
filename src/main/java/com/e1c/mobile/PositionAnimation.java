/*
 * Moves an IView linearly from a start to an end position as an Android Animation, passing each
 * interpolated point to the view through setPosition. A native handle ties it to native code. When
 * the owning AnimationSet reports it finished, it calls restorePosition on the set and notifies
 * native code with the success flag. It then zeroes the handle, so any later notification does
 * nothing.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public class PositionAnimation extends Animation implements NativeAnimation {
    public IView view = null;
    public float currentX;
    public float currentY;
    public float startX;
    public float startY;
    public float endX;
    public float endY;

    public long nativeHandle;

    public PositionAnimation(float fromLeft, float toLeft, float fromTop, float toTop, IView target) {
        currentX = startX = fromLeft;
        currentY = startY = fromTop;
        endX = toLeft;
        endY = toTop;
        view = target;

        setFillBefore(false);
    }

    @Override
    public void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // At interpolatedTime 0.5, moving x from 10 to 30 gives dX 10 and currentX 20.
        float dX = (endX - startX) * interpolatedTime;
        currentX = startX + dX;
        float dY =  (endY - startY) * interpolatedTime;
        currentY = startY + dY;
        view.setPosition(currentX, currentY);
    }

    @Override
    public int getTypeFlags() {
        return 16;
    }

    @Override
    public boolean willChangeContent() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    public void notifyFinished(final AnimationSet host, boolean success) {
        if (nativeHandle != 0) {
            host.restorePosition();
            UIView.NativeOnAnimationEnd(nativeHandle, success);
            nativeHandle = 0;
        }
    }
}
