/*
 * Moves and resizes a view by interpolating its left, top, right and bottom edges on each frame
 * and passing them to IView.setBounds. The current fields keep the last applied values, and
 * notifyFinished restores the bounds through the AnimationSet and reports the end to native code
 * once per handle.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public class BoundsAnimation extends Animation implements NativeAnimation {

	public long nativeHandle;

	public float startLeft;
	public float startTop;
	public float startRight;
	public float startBottom;
	public float endLeft;
	public float endTop;
	public float endRight;
	public float endBottom;
	/**
	 * Current edges start at the start values, so an edge whose start equals its end keeps that
	 * value for the whole animation.
	 */
	public float currentLeft;
	public float currentTop;
	public float currentRight;
	public float currentBottom;
	public IView view;

	public BoundsAnimation(float startLeft, float startTop, float startRight, float startBottom,
			float endLeft, float endTop, float endRight, float endBottom, IView view) {
		super();
		this.startLeft = startLeft;
		this.currentLeft = startLeft;
		this.startTop = startTop;
		this.currentTop = startTop;
		this.startRight = startRight;
		this.currentRight = startRight;
		this.startBottom = startBottom;
		this.currentBottom = startBottom;
		this.endLeft = endLeft;
		this.endTop = endTop;
		this.endRight = endRight;
		this.endBottom = endBottom;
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
	public boolean willChangeTransformationMatrix() {
		return false;
	}
	
	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		// Only edges that move are recomputed; e.g. left going from 0 to 100 at t=0.25 gives 25,
		// while an unchanged edge is left as is.
		if (this.startLeft != this.endLeft)
			this.currentLeft = this.startLeft + (this.endLeft - this.startLeft) * interpolatedTime;
		if (this.startTop != this.endTop)
			this.currentTop = this.startTop + (this.endTop - this.startTop) * interpolatedTime;
		if (this.startRight != this.endRight)
			this.currentRight = this.startRight + (this.endRight - this.startRight) * interpolatedTime;
		if (this.startBottom != this.endBottom)
			this.currentBottom = this.startBottom + (this.endBottom - this.startBottom) * interpolatedTime;
		this.view.setBounds(
				this.currentLeft, this.currentTop, this.currentRight, this.currentBottom);
	}

	@Override
	public void notifyFinished(AnimationSet set, boolean success) {
		if (nativeHandle != 0) {
			set.restoreBounds();
			UIView.NativeOnAnimationEnd(nativeHandle, success);
			// Zeroing the handle keeps a second notifyFinished call from restoring or reporting
			// again.
			nativeHandle = 0;
		}
	}
	
	/**
	 * Calls to setFillAfter are ignored, so the fill-after flag keeps whatever value the base
	 * class holds.
	 */
	@Override
	public void setFillAfter(boolean fillAfter) {}

	@Override
	public boolean willChangeContent() {
		return false;
	}

	@Override
	public int getTypeFlags() {
		return 8;
	}
}
