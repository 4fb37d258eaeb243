/*
 * Declares the operations of a view handled from native code: detaching from its native peer,
 * visibility and enabled state, bounds, position and pivot, colors, animation, layout and debug
 * tracing. Children and most visual properties are pushed in batches through doSyncChildren and
 * doSync.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Animation;

import androidx.annotation.Keep;

@Keep public interface IView
{
	void detachNative();

	void removeFromParent();

	void setVisible(boolean visible);

	long getNativeView();

	boolean isEnabledRecursive();

	void doSyncChildren(IView[] children);

	/**
	 * Parameters come in groups, each led by a boolean set flag followed by its values, e.g.
	 * setBounds with scroll offsets and size, or setShadow with radius and color; frame durations,
	 * the tint group, crop edges and the center inset follow the image.
	 */
	void doSync(boolean setInteractive, boolean interactive,
									boolean setEnabled, boolean enabled,
									boolean setBorderWidth, int borderColor, int borderWidth,
									boolean setCornerRadius, float cornerRadius,
									boolean setBkgColor, int bkgColor,
									boolean setBounds, float newScrollX, float newScrollY, float newWidth, float newHeight,
									boolean setPosition, float newCenterX, float newCenterY,
									boolean setRotation, float rotation,
									boolean setScale, float newScalex, float newScaley,
									boolean setAlpha, float alpha,
									boolean setFade, boolean fadeEnabled,
									float fadeLeft, float fadeTop, float fadeRight, float fadeBottom,
									boolean setImage, Object image,
									int[] frameDurations, boolean setTint, int tintColor,
									int cropLeft, int cropTop, int cropRight, int cropBottom,
									boolean setCenterInset, int centerLeft, int centerTop, int centerRight, int centerBottom,
									boolean setFlags, int newFlags,
									boolean setClipEnabled, boolean clipEnabled,
									boolean setShadow, float shadowRadius, int shadowColor,
									boolean setClips, boolean clipsSubviews);

	void traceViews(int indent);

	void setAnimation(Animation animation);

	void setBackgroundColor(int color);

	void setBorderColor(int color);

	int getBackgroundColor();

	int getBorderColor();

	void setBounds(float x1, float y1, float x2, float y2);

	void setPosition(float x, float y);

	void getBounds(RectF rect);

	void getPosition(PointF topLeft);

	void applyLayout();

	void getPivot(PointF pivot);

	Animation getAnimation();
}
