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

	void doSync(boolean isVisible, boolean isEnabled, boolean clipChildren,
									boolean isBackgroundSet,                       boolean isBordersSet,
									int backgroundColor,                                int borderColor,
									boolean isCornerRadiusSet,                   float cornerRadius,
									boolean isShadowSet,                         int shadowColor,
									boolean hasShadowOffset,                     float shadowOffsetX, float shadowOffsetY, float shadowOpacity,
									float shadowRadius,
									boolean hasOpacity,                           float opacity,
									float rotation, boolean hasScaleX, float scaleX,
									boolean hasScaleY, float scaleY,
									float pivotX, boolean hasPivot, float pivotY,
									boolean hasTranslation, boolean hasClip,
									float translationX, float translationY,
									float clipX, float clipY, boolean hasClipFrame,
									Object tag,
									int[] margins, boolean hasMargins,    int marginLeft, int marginTop, int marginRight, int marginBottom,
									int gravity, boolean hasGravity,
									int minWidth, int minHeight, int maxWidth, int maxHeight, boolean hasSize,
									int alignment, boolean hasAlignment,
									boolean focusable, boolean isFocusSet,
									float zOrder, int tabOrder, boolean hasZOrder, boolean isTabOrderSet);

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
