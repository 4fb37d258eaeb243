/*
 * Animates alpha linearly from fromAlpha to toAlpha and keeps the latest value in currentAlpha.
 * When it finishes, it reports to the engine through the handle given to setNativeHandle.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public class FadeAnimation extends Animation implements NativeAnimation {

	public long nativeHandle;

	public final float fromAlpha;
	public final float toAlpha;
	public float currentAlpha;

	public FadeAnimation(float fromAlpha, float toAlpha) {
		super();
		this.fromAlpha = fromAlpha;
		this.currentAlpha = fromAlpha;
		this.toAlpha = toAlpha;
		// The start alpha is not applied before the animation begins.
		setFillBefore(false);
	}

	@Override
	public void setNativeHandle(long handle) {
		nativeHandle = handle;
	}

	public long getNativeHandle() {
		return nativeHandle;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		// E.g. from 0 to 1 at interpolated time 0.25 gives alpha 0.25.
		this.currentAlpha = this.fromAlpha + (this.toAlpha - this.fromAlpha) * interpolatedTime;
		t.setAlpha(this.currentAlpha);
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public boolean willChangeBounds() {
		return false;
	}

	@Override
	public boolean willChangeContent() {
		return false;
	}

	@Override
	public void notifyFinished(AnimationSet set, boolean success) {
		// Restores the set's alpha, then clears the handle after notifying, so the engine hears of
		// the end at most once.
		if (nativeHandle != 0) {
			set.restoreAlpha();
			UIView.NativeOnAnimationEnd(nativeHandle, success);
			nativeHandle = 0;
		}
	}

	@Override
	public int getTypeFlags() {
		return 1;
	}
}
