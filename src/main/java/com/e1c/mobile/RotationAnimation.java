/*
 * Rotates a view by writing a rotation into the animation's Transformation matrix on each frame.
 * The rotation is around the view's pivot, scaled by the factor the caller passes to
 * getTransformation. notifyFinished restores the rotation through the AnimationSet and reports the
 * end to native code once per handle.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public class RotationAnimation extends Animation implements NativeAnimation {

	public long nativeHandle;

	public float scale = 1;
	public float fromAngle;
	public float toAngle;
	public float currentRotation;
	public IView view;
	/**
	 * Shared by all instances and overwritten on each frame.
	 */
	public static android.graphics.PointF tmpPivot = new android.graphics.PointF();

	public RotationAnimation(IView view, float fromAngle, float toAngle) {
		super();
		this.view = view;
		this.fromAngle = fromAngle;
		this.currentRotation = fromAngle;
		this.toAngle = toAngle;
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
		// Stored before delegating, since the two-argument call leads to applyTransformation,
		// which reads it.
		this.scale = scale;
		return super.getTransformation(currentTime, outTransformation);
	}
	
	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		// E.g. 0 to 90 degrees at t=0.5 gives 45.
		float angle = this.fromAngle + (this.toAngle - this.fromAngle) * interpolatedTime;
		this.view.getPivot(tmpPivot);
		// A zero pivot rotates about the matrix origin.
		if (tmpPivot.x != 0 || tmpPivot.y != 0)
			t.getMatrix().setRotate(angle, tmpPivot.x * this.scale, tmpPivot.y * this.scale);
		else
			t.getMatrix().setRotate(angle);
		this.currentRotation = angle;
	}
	
	@Override
	public boolean willChangeContent() {
		return false;
	}

	@Override
	public void notifyFinished(AnimationSet set, boolean success) {
		if (nativeHandle != 0) {
			set.restoreRotation();
			UIView.NativeOnAnimationEnd(nativeHandle, success);
			nativeHandle = 0;
		}
	}

	@Override
	public int getTypeFlags() {
		return 32;
	}
}
