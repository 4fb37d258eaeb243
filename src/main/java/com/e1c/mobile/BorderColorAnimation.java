/*
 * Animates a view's border colour between two packed 32-bit colours: on each frame
 * applyTransformation blends them and pushes the result through IView.setBorderColor.
 * notifyFinished restores the border colour through the AnimationSet and reports the end to native
 * code at most once per handle.
 */
package com.e1c.mobile;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public class BorderColorAnimation extends Animation implements NativeAnimation {

	public long nativeHandle;

	public final int startColor;
	public final int endColor;
	public int currentColor;
	public IView view;

	public BorderColorAnimation(int startColor, int endColor, IView view) {
		super();
		this.startColor = startColor;
		this.currentColor = startColor;
		this.endColor = endColor;
		this.view = view;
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
		int r0 = startColor >>> 24;
		int g0 = (startColor >> 16) & 0xff;
		int b0 = (startColor >> 8) & 0xff;
		int a0 = startColor & 0xff;
		int r1 = endColor >>> 24;
		int g1 = (endColor >> 16) & 0xff;
		int b1 = (endColor >> 8) & 0xff;
		int a1 = endColor & 0xff;
		// Bytes are blended in place; e.g. 0x00000000 to 0x000000C8 at t=0.25 gives 0x00000032,
		// since 200*0.25 is 50.
		this.currentColor = Color.argb(
				(int)(r0 + (r1 - r0) * interpolatedTime),
				(int)(g0 + (g1 - g0) * interpolatedTime),
				(int)(b0 + (b1 - b0) * interpolatedTime),
				(int)(a0 + (a1 - a0) * interpolatedTime)
				);
		this.view.setBorderColor(this.currentColor);
	}
	
	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	@Override
	public boolean willChangeContent() {
		return true;
	}

	@Override
	public void notifyFinished(AnimationSet set, boolean success) {
		// A zero handle means nothing is attached or the end was already reported, so repeated
		// calls do nothing.
		if (nativeHandle != 0) {
			set.restoreBorderColor();
			UIView.NativeOnAnimationEnd(nativeHandle, success);
			nativeHandle = 0;
		}
	}

	@Override
	public int getTypeFlags() {
		// Differs from the flag of every other animation class here (2, 4, 8, 32, 64, 128).
		return 4;
	}
}
