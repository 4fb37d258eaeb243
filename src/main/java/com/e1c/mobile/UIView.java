/*
 * Bridges a native view object, referenced by the nativeView handle, to an Android view group.
 * Native code creates instances through create and pushes property changes in batches through
 * doSync and children through doSyncChildren. It receives touches and menu item choices back
 * through the native methods. Geometry is kept in float fields; the setters only store them and
 * request layout, and applyLayout, called from the parent's onLayout, turns them into layout
 * bounds, translation and scroll. draw clips to the rounded or plain frame, draws the content and
 * children, then strokes the border. detachNative zeroes the handle, and onTouchEvent then stops
 * forwarding touches.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.e1c.mobile.anim.AnimationSet;

public class UIView extends EdgeFadeLayout
    implements IView, MenuItem.OnMenuItemClickListener {

  /**
   * Handle of the native counterpart; it is zero after detachNative, and onTouchEvent then returns
   * false instead of forwarding touches.
   */
  public long nativeView;
  /**
   * Size, center in parent coordinates and scroll offset as set by native code; applyLayout and
   * onMeasure round them to whole pixels.
   */
  public float width, height, centerX, centerY, scrollX, scrollY;
  public BitmapDrawer contentImage;
  /**
   * Mode value from native code, also passed to the image drawer; the value 4096 turns on the
   * visible-area handling in onLayout, the action mode routing and the top-level check in
   * isEnabledRecursive.
   */
  public int flags = 0;
  /**
   * Animation saved by onDetachedFromWindow and set again by onAttachedToWindow.
   */
  public Animation pendingAnimation;

  /**
   * Scratch rectangle reused by every border stroke in draw.
   */
  public static RectF strokeRect = new RectF();
  /**
   * Cleared for all views once clipPath throws in draw; after that setCornerRadius returns without
   * doing anything.
   */
  public static boolean roundCornersEnabled = true;
  /**
   * Created by the first setBorderColor call that changes the color and shared by all instances;
   * draw sets its width and color before each stroke.
   */
  public static Paint borderPaint = null;
  /**
   * Layout params for every child added or reattached in doSyncChildren; actual placement comes
   * from applyLayout.
   */
  public static FrameLayout.LayoutParams defaultLayoutParams =
      new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
  public boolean interactive;
  public boolean isRootView;
  public boolean clipEnabled;
  public float shadowRadius;
  public int shadowColor;
  public ActionMode actionMode;

  /**
   * Buffers reused for each touch event passed to NativeOnTouchEvent; each holds ten entries.
   */
  public static int[] pointerIds = new int[10];
  public static float[] pointerX = new float[10];
  public static float[] pointerY = new float[10];

  public static native void NativeOnTouchEvent(long view, int action, long eventTime,
      int actionIndex, int pointerCount, int[] pointerIds,
      float[] xCoords, float[] yCoords, boolean addHistory);

  public static native void NativeOnAnimationEnd(long view, boolean finished);

  /**
   * Entry point for native code: builds a view on the app activity and binds it to the given
   * handle.
   */
  @Keep
  public static IView create(long view) {
    UIView res = new UIView();
    res.nativeView = view;
    return res;
  }

  @Override
  public long getNativeView() {
    return nativeView;
  }

  /**
   * Skips when rounding is disabled or the radius is unchanged. Otherwise it makes the background
   * a transparent rectangle GradientDrawable if none exists and sets its radius. The cast expects
   * any existing background to be a GradientDrawable.
   */
  public void setCornerRadius(float cornerRadius) {
    if (!roundCornersEnabled) {
      return;
    }
    if (this.cornerRadius == cornerRadius) {
      return;
    }
    this.cornerRadius = cornerRadius;
    GradientDrawable g = (GradientDrawable) getBackground();
    if (g == null) {
      g = new GradientDrawable();
      g.setShape(GradientDrawable.RECTANGLE);
      g.setColor(Color.TRANSPARENT);
      setBackgroundDrawable(g);
    }
    g.setCornerRadius(cornerRadius);
  }

  @Override
  public void setVisible(boolean visible) {
    setVisibility(visible ? VISIBLE : INVISIBLE);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The pending animation is applied once and then dropped, so a later attach does not replay
    // it.
    if (pendingAnimation != null) {
      setAnimation(pendingAnimation);
      pendingAnimation = null;
    }
  }

  @Override
  public void onDetachedFromWindow() {
    // Cancels the running animation but keeps it in pendingAnimation so the next attach can
    // reapply it; with no animation this also clears an older pending one.
    final Animation animation = getAnimation();
    pendingAnimation = animation;
    if (animation != null) {
      animation.cancel();
    }
    // Closes any context action mode this view opened before the view leaves the window.
    if (actionMode != null) {
      actionMode.finish();
    }
    super.onDetachedFromWindow();
  }

  @Override
  public void removeFromParent() {
    ViewParent p = getParent();
    if (p != null) {
      // Finishes an open action mode before removal; clearDisappearingChildren drops views still
      // animating out of the parent, so this view vanishes at once.
      if (actionMode != null) {
        actionMode.finish();
      }
      ViewGroup group = (ViewGroup) p;
      group.removeView(UIView.this);
      group.clearDisappearingChildren();
    }
  }

  @Override
  public void detachNative() {
    // Cancels and clears the animation and zeroes the handle so that no further native callbacks
    // are made. It then removes children without requesting layout and detaches from the parent.
    final Animation animation = getAnimation();
    if (animation != null) {
      animation.cancel();
      setAnimation(null);
    }
    nativeView = 0;
    removeAllViewsInLayout();
    removeFromParent();
  }

  public UIView(Context context) {
    super(context);
  }

  /**
   * Constructor used by create: drawing is enabled so onDraw runs, caching is off, and children
   * may draw outside the bounds until doSync turns clipping on.
   */
  public UIView() {
    super(App.sActivity);
    setWillNotDraw(false);
    setWillNotCacheDrawing(true);
    setAnimationCacheEnabled(false);
    setClipChildren(false);
    setVisibility(VISIBLE);
  }

  /**
   * Вычислить состояние видимости вверх по иерархии
   */
  @Override
  public boolean isEnabledRecursive() {
    // Uses the same hidden or non-interactive test as dispatchTouchEvent, with alpha below 0.1
    // counting as hidden. The result is then taken from IView ancestors. At the first non-IView
    // parent it is true only when flags is 4096, and a view with no parent gives false.
    if (!(interactive || isRootView) || getVisibility() != VISIBLE || getAlpha() < 0.1f) {
      return false;
    }
    final ViewParent parent = getParent();
    if (parent == null) {
      return false;
    }
    if (parent instanceof IView) {
      return ((IView) parent).isEnabledRecursive();
    } else {
      return flags == 4096;
    }
  }

  /**
   * Cached colors; the setters compare against them to skip redundant work.
   */
  public int backgroundColor, borderColor;

  @Override
  public int getBackgroundColor() {
    return backgroundColor;
  }

  @Override
  public void setBackgroundColor(int bkgColor) {
    // An unchanged color is skipped. The same transparent rectangle background as setCornerRadius
    // is created if missing, so color and radius share one drawable.
    if (backgroundColor == bkgColor) {
      return;
    }

    GradientDrawable g = (GradientDrawable) getBackground();
    if (g == null) {
      g = new GradientDrawable();
      g.setShape(GradientDrawable.RECTANGLE);
      g.setColor(Color.TRANSPARENT);
      setBackgroundDrawable(g);
    }
    backgroundColor = bkgColor;
    g.setColor(bkgColor);
  }

  @Override
  public int getBorderColor() {
    return borderColor;
  }

  @Override
  public void setBorderColor(int borderColor) {
    if (this.borderColor == borderColor) {
      return;
    }
    // Only stores the color and repaints; draw strokes the border only when borderWidth is
    // positive and the color's alpha is not zero.
    if (borderPaint == null) {
      borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      borderPaint.setStyle(Paint.Style.STROKE);
    }
    this.borderColor = borderColor;
    invalidate();
  }

  @Override
  public void applyLayout() {
    // Lays out at the origin with the rounded size, then moves by translation so the center lands
    // on centerX and centerY. Example: width 100, height 40 and center (200, 50) give bounds
    // 0,0,100,40 and translation (150, 30).
    layout(0, 0, Math.round(width), Math.round(height));
    setTranslationX(centerX - width / 2);
    setTranslationY(centerY - height / 2);
    scrollTo(Math.round(scrollX), Math.round(scrollY));
  }

  @Override
  public void setBounds(float scrollX, float scrollY, float width, float height) {
    // Size and scroll are checked separately, and either change requests layout; applyFade runs on
    // every call, even when nothing changed.
    if (this.width != width || this.height != height) {
      this.width = width;
      this.height = height;
      requestLayout();
    }
    if (this.scrollX != scrollX || this.scrollY != scrollY) {
      this.scrollX = scrollX;
      this.scrollY = scrollY;
      requestLayout();
    }
    applyFade();
  }

  @Override
  public void setPosition(float x, float y) {
    if (centerX != x || centerY != y) {
      this.centerX = x;
      this.centerY = y;
      requestLayout();
    }
  }

  @Override
  public void getBounds(RectF bounds) {
    // Fills left and top with the scroll offset and right and bottom with the size, not with
    // edges: scroll (10, 20) and size 100x40 give (10, 20, 100, 40).
    bounds.left = scrollX;
    bounds.top = scrollY;
    bounds.right = width;
    bounds.bottom = height;
  }

  @Override
  public void getPosition(PointF pos) {
    pos.x = centerX;
    pos.y = centerY;
  }

  @Override
  public void getPivot(PointF pivot) {
    // The pivot is always the same point as the center position.
    pivot.x = centerX;
    pivot.y = centerY;
  }

  public void setTintColor(int tintColor) {
    // MULTIPLY scales each color channel of the image by the tint, so white areas take the tint
    // color; callers must repaint themselves.
    tintFilter = new PorterDuffColorFilter(
        tintColor, PorterDuff.Mode.MULTIPLY);
  }

  public PorterDuffColorFilter tintFilter;

  @Override
  public void doSyncChildren(IView[] children) {
    // A null array leaves the children untouched; an empty array removes them all.
    if (children != null) {
      int index = 0;
      for (IView child : children) {
        View view = (View) child;
        // A child already here at the wrong index is detached and reattached at that index without
        // a removal pass. A view from elsewhere is added, and addView throws if it still has
        // another parent.
        if (view.getParent() == UIView.this) {
          if (getChildAt(index) != view) {
            detachViewFromParent(view);
            attachViewToParent(view, index, defaultLayoutParams);
          }
        } else {
          addView(view, index, defaultLayoutParams);
        }
        ++index;
      }
      // Удалять лишние дочерние элементы с конца, чтобы сдвиг индексов не пропускал элементы
      for (int i = getChildCount() - 1; i >= index; i--) {
        View view = getChildAt(i);
        // IView children go through removeFromParent so their action modes end too.
        if (view instanceof IView) {
          ((IView) view).removeFromParent();
        } else {
          removeView(view);
        }
      }
    }
  }

  public void setContentImage(Bitmap bitmap) {
    // The drawer is created on first use; later calls only swap its bitmap.
    if (contentImage == null) {
      contentImage = new BitmapDrawer();
    }
    contentImage.setBitmap(bitmap);
    invalidate();
  }

  @Override
  public void doSync(
      boolean setInteractive, boolean interactive,
      boolean setEnabled, boolean enabled,
      boolean setBorderWidth, int borderColor, int borderWidth,
      boolean setCornerRadius, float cornerRadius,
      boolean setBkgColor, int bkgColor,
      boolean setBounds, float newScrollX, float newScrollY,
      float newWidth, float newHeight,
      boolean setPosition, float newCenterX, float newCenterY,
      boolean setRotation, float rotation,
      boolean setScale, float newScalex, float newScaley,
      boolean setAlpha, float alpha,
      boolean setFade, boolean fadeEnabled,
      float fadeLeft, float fadeTop,
      float fadeRight, float fadeBottom,
      boolean setImage, Object image,
      int[] frameDurations, boolean setTint, int tintColor,
      int cropLeft, int cropTop,
      int cropRight, int cropBottom,
      boolean setCenterInset, int centerLeft, int centerTop,
      int centerRight, int centerBottom,
      boolean setFlags, int newFlags,
      boolean setClipEnabled, boolean clipEnabled,
      boolean setShadow, float shadowRadius,
      int shadowColor, boolean setClips,
      boolean clipsSubviews) {
    // Each value is applied only when its set flag is true. Most visual properties go through
    // AnimationSet helpers, and the final step starts or clears whatever animation those helpers
    // leave on the view.
    if (setClips) {
      setClipChildren(clipsSubviews);
    }
    if (setInteractive) {
      this.interactive = interactive;
    }
    if (setEnabled) {
      setEnabled(enabled);
    }
    if (setClipEnabled) {
      this.clipEnabled = clipEnabled;
      invalidate();
    }
    if (setBorderWidth) {
      // The width is stored directly and the color goes through the helper, so both must be sent
      // together.
      this.borderWidth = borderWidth;
      AnimationSet.applyBorderColor(this, borderColor);
    }
    if (setCornerRadius) {
      setCornerRadius(cornerRadius);
    }
    if (setBkgColor) {
      AnimationSet.applyBackgroundColor(this, bkgColor);
    }
    if (setBounds) {
      AnimationSet.applyBounds(this, newScrollX, newScrollY, newWidth, newHeight);
    }
    if (setPosition) {
      AnimationSet.applyPosition(this, newCenterX, newCenterY);
    }
    if (setRotation) {
      AnimationSet.applyRotation(this, rotation);
    }
    if (setScale) {
      AnimationSet.applyScale(this, newScalex, newScaley);
    }
    if (setAlpha) {
      AnimationSet.applyAlpha(this, alpha);
    }
    if (setFade) {
      setFade(fadeEnabled, fadeLeft, fadeTop, fadeRight, fadeBottom);
    }
    if (setShadow) {
      this.shadowRadius = shadowRadius;
      this.shadowColor = shadowColor;
      invalidate();
    }
    if (setImage) {
      // The image path resets patch insets, crop and tint together with the image, and tint is
      // cleared unless setTint is true. Frames are cleared first. With frameDurations, image must
      // be a Bitmap array and its first frame is shown at once; otherwise it must be a single
      // Bitmap.
      if (contentImage == null) {
        contentImage = new BitmapDrawer();
      }
      if (setCenterInset) {
        contentImage.setPatchInsets(centerLeft, centerTop,
            centerRight, centerBottom);
      } else {
        contentImage.patchBuffer = null;
      }
      contentImage.setCropRect(cropLeft, cropTop,
          cropRight, cropBottom);
      if (setTint) {
        setTintColor(tintColor);
      } else {
        tintFilter = null;
      }
      AnimationSet.applyFrames(this, null, null);
      if (frameDurations != null) {
        Bitmap[] frames = (Bitmap[]) image;
        AnimationSet.applyFrames(this, frames, frameDurations);
        contentImage.setBitmap(frames[0]);
      } else {
        contentImage.setBitmap((Bitmap) image);
      }
      invalidate();
    } else if (tintFilter != null && setTint) {
      setTintColor(tintColor);
      invalidate();
    }

    if (setFlags) {
      flags = newFlags;
      invalidate();
    }
    // An animation that has not started is started; a started one whose set reports empty is
    // cleared. The cast expects any view animation to be an AnimationSet.
    final Animation animation = getAnimation();
    if (animation != null) {
      if (!animation.hasStarted()) {
        startAnimation(animation);
      } else if (((AnimationSet) animation).isEmpty()) {
        clearAnimation();
      }
    }
  }

  /**
   * Сконфигурировать движение часов
   */
  @Keep
  public void syncHourglass(boolean setAlpha, float alpha) {
    // The same start-or-clear step as the end of doSync, for a change of alpha only.
    if (setAlpha) {
      AnimationSet.applyAlpha(this, alpha);
    }
    final Animation animation = getAnimation();
    if (animation != null) {
      if (!animation.hasStarted()) {
        startAnimation(animation);
      } else if (((AnimationSet) animation).isEmpty()) {
        clearAnimation();
      }
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Hidden, non-interactive or nearly transparent views refuse the whole gesture, so touches
    // reach the views beneath.
    if (!(interactive || isRootView) || getVisibility() != VISIBLE
        || getAlpha() < 0.1f) {
      return false;
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A new gesture first closes the activity's action mode through finishActionModeUnlessWeb.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      App.sActivity.finishActionModeUnlessWeb();
    }

    if (nativeView != 0) {
      int pointerCount = event.getPointerCount();
      int action = event.getActionMasked();
      int actionIndex = event.getActionIndex();
      // The offsets map view-local coordinates to screen coordinates less the status bar height.
      // Example: raw (300, 500), local (100, 80) and a status bar of 24 give offsets (200, 396),
      // so a pointer at (150, 90) is sent as (350, 486).
      float xOffset = event.getRawX() - event.getX();
      float yOffset = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
      for (int i = 0; i < pointerCount; ++i) {
        pointerIds[i] = event.getPointerId(i);
        pointerX[i] = event.getX(i) + xOffset;
        pointerY[i] = event.getY(i) + yOffset;
      }
      // The acting pointer is sent by its id, not its index, and history is not added; the event
      // is always consumed while a handle exists.
      NativeOnTouchEvent(nativeView, action, event.getEventTime(),
          pointerIds[actionIndex], pointerCount, pointerIds,
          pointerX, pointerY, false);
      return true;
    } else {
      return false;
    }
  }

  public static boolean desktopAreaPending;

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Children are measured only to collect their states. The size comes from the rounded width
    // and height, resolved against the parent's specs.
    int childState = 0;
    int maxHeight = 0;
    int maxWidth = 0;
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
        childState = combineMeasuredStates(childState, child.getMeasuredState());
      }
    }
    maxWidth += Math.round(width);
    maxHeight += Math.round(height);
    setMeasuredDimension(FrameLayout.resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
        FrameLayout.resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
  }

  /**
   * Depth-first search that checks the root itself first and returns the first match, or null.
   */
  public View findChildById(View root, int id) {
    if (root.getId() == id) {
      return root;
    } else if (root instanceof ViewGroup) {
      ViewGroup grp = (ViewGroup) root;
      int childCount = grp.getChildCount();
      for (int i = 0; i < childCount; ++i) {
        View child = findChildById(grp.getChildAt(i), id);
        if (child != null) {
          return child;
        }
      }
    }
    return null;
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        // IView children place themselves from their own fields; other views are laid out again at
        // their current position and size.
        if (child instanceof IView) {
          ((IView) child).applyLayout();
        } else {
          final int childLeft = child.getLeft();
          final int childTop = child.getTop();
          child.layout(childLeft, childTop, childLeft + child.getWidth(), childTop + child.getHeight());
        }
      }
    }
    // Runs only when flags is 4096 and either the layout changed or desktopAreaPending was set;
    // the flag is cleared so a pending update is sent once.
    if (flags == 4096 && (changed || desktopAreaPending)) {
      desktopAreaPending = false;
      int w = right - left;
      int h = bottom - top;

      // Корректировать размеры видимой области на размер нижнего системного контрола
      View decorView = App.sActivity.getWindow().getDecorView();
      View child = findChildById(decorView, android.R.id.content);
      int statusBarHeight = 0;
      // Sums the bottom padding of the content view and each ancestor below the decor view; the
      // sum is added to the height and reported as statusBarHeight.
      do {
        statusBarHeight += child.getPaddingBottom();
        child = (View) child.getParent();
      } while (decorView != child);
      h += statusBarHeight;
      // On API 24 and up, while a UIEdit has focus, a height change no larger than the navigation
      // bar is ignored. A width change exactly equal to the bar width is ignored too, and that
      // width is 0 in portrait. Example: stored height 1000, new 1048, bar 48 keeps 1000.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        View focused = findFocus();
        if (focused instanceof UIEdit) {
          int orientation = Utils.currentOrientation();
          boolean isPortrait =
              orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                  || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          int navigationBarHeight =
              isPortrait ? Utils.getNavigationBarHeight() : Utils.getNavigationBarHeightLandscape();
          int navigationBarWidth = isPortrait ? 0 : Utils.getNavigationBarWidth();
          if (Math.abs(h - (int) height) <= navigationBarHeight) {
            h = (int) height;
          }
          if (Math.abs(w - (int) width) == navigationBarWidth) {
            w = (int) width;
          }
        }
      }
      // Reports the area, then stores it as this view's size so later measures use it.
      App.NativeOnDesktopVisibleAreaChanged(w, h, statusBarHeight);
      width = w;
      height = h;
    }
  }

  @Override
  public void traceViews(int level) {
    StringBuilder b = new StringBuilder();
    // One bar per depth level; the child cast expects every child to be an IView.
    for (int i = 0; i < level; ++i) {
      b.append("|");
    }
    Utils.logDebug(b.toString() + level + ": " + this
        + ", NView=0x" + Long.toHexString(nativeView)
        + " vis=" + getVisibility()
        + ", rect=" + getLeft() + "," + getTop() + "," + getRight()
        + "," + getBottom());
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      ((IView) getChildAt(i)).traceViews(level + 1);
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The image is drawn inside the border, with the size shrunk by borderWidth on each side and
    // the border passed as the offset.
    if (contentImage != null) {
      contentImage.draw(canvas,
          getWidth() - borderWidth * 2, getHeight() - borderWidth * 2,
          flags, tintFilter, borderWidth);
    }
  }

  public float cornerRadius;
  public int borderWidth;
  /**
   * Canvas state saved before clipping so the border stroke can be drawn without the clip.
   */
  public int saveCount;

  /**
   * Собственно рисование элемента
   */
  @Override
  public void draw(Canvas canvas) {
    // The clip is inset by half the border, the stroke's center line, and shifted by scroll
    // because the canvas is in scrolled coordinates. State is saved only when a border will be
    // drawn, so the later restore removes the clip before stroking.
    if (clipEnabled) {
      final int sx = getScrollX();
      final int sy = getScrollY();
      final float halfBorder = borderWidth / 2f;
      if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
        saveCount = canvas.save();
      }
      if (cornerRadius > 0) {
        try {
          canvas.clipPath(Utils.roundedRectPath(halfBorder + sx, halfBorder + sy,
              getWidth() - halfBorder + sx, getHeight() - halfBorder + sy, cornerRadius));
        } catch (UnsupportedOperationException e) {
          // Обрезка по контуру не поддерживается: отключаем скругление углов у всех элементов
          setCornerRadius(0);
          roundCornersEnabled = false;
          canvas.clipRect(halfBorder + sx, halfBorder + sy,
              getWidth() - halfBorder + sx, getHeight() - halfBorder + sy);
        }
      } else {
        canvas.clipRect(halfBorder + sx, halfBorder + sy,
            getWidth() - halfBorder + sx, getHeight() - halfBorder + sy);
      }
    }
    super.draw(canvas);
    // The stroke is centered on a rectangle inset by half its width, so all of it stays inside the
    // view. Example: border 4 on a 100x50 view without scroll gives (2, 2, 98, 48).
    if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
      if (clipEnabled)
        canvas.restoreToCount(saveCount);
      borderPaint.setStrokeWidth(borderWidth);
      borderPaint.setColor(borderColor);
      final int sx = getScrollX();
      final int sy = getScrollY();
      final float halfBorder = borderWidth / 2f;
      strokeRect.set(sx + halfBorder, sy + halfBorder,
          sx + getWidth() - halfBorder, sy + getHeight() - halfBorder);
      if (cornerRadius > 0) {
        canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, borderPaint);
      } else {
        canvas.drawRect(strokeRect, borderPaint);
      }
    }
  }

  @Override
  public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
    // When flags is 4096, action modes from descendants go to the activity's
    // startContextualActionMode; otherwise the default handling applies.
    if (flags == 4096) {
      return App.sActivity.startContextualActionMode(originalView, callback);
    }
    return super.startActionModeForChild(originalView, callback);
  }

  @Override
  public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type) {
    if (flags == 4096) {
      return App.sActivity.startContextualActionMode(originalView, callback);
    }
    return super.startActionModeForChild(originalView, callback, type);
  }

  @Keep
  public void showContextMenu(String[] itemNames, int[] itemCodes, int[] areaRect) {
    // Keeps the returned mode so detach and removal can finish it.
    actionMode = startActionMode(new ActionModeCallback(itemNames, itemCodes, areaRect));
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    // Sends the item id to native code and marks the click as handled.
    NativeActionItemClicked(nativeView, menuItem.getItemId());
    return true;
  }

  /**
   * Builds the menu from parallel arrays and sends native code one notification per mode: the
   * chosen item's id, or -1 when the mode closes with no choice.
   */
  public class ActionModeCallback implements App.IActionModeCallback2, ActionMode.Callback {

    public String[] names; // Отображаемые имена
    public int[] commands;  // Коды команд
    public int[] rect;

    public boolean finished;

    public ActionModeCallback(String[] names, int[] commands, int[] rect) {
      this.names = names;
      this.commands = commands;
      this.rect = rect;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // commands must have at least as many entries as names.
      for (int i = 0; i < names.length; i++) {
        menu.add(0, commands[i], 0, names[i])
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      }
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // Notifies before finishing; finish then calls onDestroyActionMode, whose -1 is suppressed
      // by the finished flag.
      notifyItemClicked(item.getItemId());
      mode.finish();
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      notifyItemClicked(-1);
      actionMode = null;
    }

    @Override
    public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
      // rect holds left, top, right and bottom; without it the whole view is used, or an empty
      // rectangle when there is no view.
      if (rect != null) {
        outRect.set(rect[0], rect[1], rect[2], rect[3]);
      } else {
        if (view != null) {
          outRect.set(0, 0, view.getWidth(), view.getHeight());
        } else {
          outRect.set(0, 0, 0, 0);
        }
      }
    }

    public final void notifyItemClicked(int itemId) {
      if (!finished) {
        dispatchActionItemClicked(nativeView, itemId);
        finished = true;
      }
    }
  }

  public static void dispatchActionItemClicked(long nativeView, int itemId) {
    NativeActionItemClicked(nativeView, itemId);
  }

  private static native void NativeActionItemClicked(long view, int itemId);
}
