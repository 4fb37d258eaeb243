/*
 * Scales a view by writing a scale into the animation's Transformation matrix on each frame. The
 * scale is about the view's pivot, multiplied by the factor given to getTransformation.
 * currentScaleX and currentScaleY keep the last values, and notifyFinished restores the scale
 * through the AnimationSet and reports the end to native code once per handle.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public class ScaleAnimation extends Animation implements NativeAnimation {

	public long nativeHandle;

	public float scale = 1;
	public float fromScaleX;
	public float toScaleX;
	public float currentScaleX;
	public float fromScaleY;
	public float toScaleY;
	public float currentScaleY;
	public IView view;
	/**
	 * Separate from RotationAnimation's buffer and shared by all ScaleAnimation instances.
	 */
	public static android.graphics.PointF tmpPivot = new android.graphics.PointF();

	public ScaleAnimation(IView view, float fromScaleX, float toScaleX, float fromScaleY, float toScaleY) {
		super();
		this.view = view;
		this.fromScaleX = fromScaleX;
		this.currentScaleX = fromScaleX;
		this.toScaleX = toScaleX;
		this.fromScaleY = fromScaleY;
		this.currentScaleY = fromScaleY;
		this.toScaleY = toScaleY;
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
	public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
		// Must be set before the base call, which runs applyTransformation.
		this.scale = scale;
		return super.getTransformation(currentTime, outTransformation);
	}
	
	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		this.view.getPivot(tmpPivot);
		float newScaleX = 1;
		// An axis whose endpoints are both 1 stays at 1; otherwise it is interpolated, e.g. 1 to 2
		// at t=0.5 gives 1.5.
		if (this.fromScaleX != 1 || this.toScaleX != 1)
			newScaleX = this.fromScaleX + (this.toScaleX - this.fromScaleX) * interpolatedTime;
		float newScaleY = 1;
		if (this.fromScaleY != 1 || this.toScaleY != 1)
			newScaleY = this.fromScaleY + (this.toScaleY - this.fromScaleY) * interpolatedTime;
		// setScale replaces the whole matrix rather than adding to it.
		if (tmpPivot.x != 0 || tmpPivot.y != 0)
			t.getMatrix().setScale(newScaleX, newScaleY, tmpPivot.x * this.scale, tmpPivot.y * this.scale);
		else
			t.getMatrix().setScale(newScaleX, newScaleY);
		this.currentScaleX = newScaleX;
		this.currentScaleY = newScaleY;
	}
	
	@Override
	public boolean willChangeContent() {
		return false;
	}

	@Override
	public void notifyFinished(AnimationSet set, boolean success) {
		if (nativeHandle != 0) {
			set.restoreScale();
			UIView.NativeOnAnimationEnd(nativeHandle, success);
			nativeHandle = 0;
		}
	}

	@Override
	public int getTypeFlags() {
		return 64;
	}
}
