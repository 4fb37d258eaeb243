/*
 * Runs several property animations on one view as a single Android animation set, where every
 * child is a NativeAnimation reporting type bits and children added through the static
 * addAnimation also carry a native handle. The create methods build a child, optionally starting
 * from the value a running child of the same class has reached. The static addAnimation configures
 * it and attaches it, apply methods route direct property writes around running children, and
 * remove methods detach a child and hand back its handle. While a child of a type is attached, the
 * view's plain value for that property is parked in a field of the set, and the matching restore
 * method writes it back. Child end, cancel and replacement all pass through removeAnimation, which
 * keeps flags in step and marks the cached willChangeBounds and willChangeTransformationMatrix
 * answers for a lazy re-check.
 */
package com.e1c.mobile.anim;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;

import com.e1c.mobile.BackgroundColorAnimation;
import com.e1c.mobile.BorderColorAnimation;
import com.e1c.mobile.BoundsAnimation;
import com.e1c.mobile.FadeAnimation;
import com.e1c.mobile.FrameAnimation;
import com.e1c.mobile.IView;
import com.e1c.mobile.NativeAnimation;
import com.e1c.mobile.PositionAnimation;
import com.e1c.mobile.RotationAnimation;
import com.e1c.mobile.ScaleAnimation;
import com.e1c.mobile.UIView;
import com.e1c.mobile.Utils;

import java.util.List;

public class AnimationSet
  extends android.view.animation.AnimationSet
  implements Animation.AnimationListener
{
  /**
   * One instance of each interpolator is shared by every animation the static addAnimation
   * configures; the value of interpolatorType picks which one.
   */
  public static LinearInterpolator linearInterpolator = new LinearInterpolator();
  public static AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
  public static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
  public static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
  public static TableInterpolator tableInterpolator = new TableInterpolator();
  /**
   * Scratch objects the create methods fill from the view and copy out at once, so a later call
   * reusing them cannot change an animation already built.
   */
  public static RectF tmpBounds = new RectF();
  public static PointF tmpPosition = new PointF();
  // Low byte: types of attached animations (1 alpha, 2 background color, 4 border color,
  // 8 bounds, 16 position, 32 rotation, 64 scale). Higher bits mark pending re-checks
  // (0x80, 0x200, 0x100) and cached results (0x400, 0x1000, 0x800).
  public int flags;
  /**
   * Child that cancel keeps or re-adds and removeRotateAnimation never detaches;
   * createRotateAnimation also reads its current value when no other rotation child is found.
   */
  public RotationAnimation rotateAnimation;
  /**
   * Rotation for restoreRotation to write back; addAnimation moves a non-zero view rotation here
   * and zeroes the view, and applyRotation writes here while a rotation child is attached.
   */
  public float rotation;
  public FadeAnimation alphaAnimation;
  /**
   * Starts at 1 and is overwritten only when the view's alpha differs from 1 as an alpha child is
   * added, or by applyAlpha while one is attached.
   */
  public float alpha = 1;
  /**
   * Target position kept by applyPosition while a position child runs, for restorePosition.
   */
  public float positionX;
  public float positionY;
  public ScaleAnimation scaleAnimation;
  public float scaleX = 1;
  public float scaleY = 1;
  /**
   * Colors kept by applyBackgroundColor and applyBorderColor while a color child runs, for the
   * restore methods.
   */
  public int backgroundColor;
  public int borderColor;
  /**
   * Bounds kept by applyBounds while a bounds child runs, for restoreBounds.
   */
  public float boundsLeft;
  public float boundsTop;
  public float boundsRight;
  public float boundsBottom;
  /**
   * Frame child installed by applyFrames; it is cleared there when frames arrive as null.
   */
  public FrameAnimation frameAnimation;
  /**
   * Cast to both IView and View throughout this class, so the object passed in must be both.
   */
  public IView view;
  
  public AnimationSet(IView view)
  {
    // Passing false means children do not share the set's interpolator, so each keeps the one the
    // static addAnimation gave it.
    super(false);
    this.view = view;
  }
  
  /**
   * Configures a child from raw parameters and attaches it to the set already on the view, or to a
   * new set; any other kind of animation on the view is replaced once the instance addAnimation
   * attaches the set.
   */
  @Keep
  public static void addAnimation(IView view, Animation animation, long duration, long startOffset, int repeatCount, boolean reverse, int interpolatorType, long nativeHandle)
  {
    Animation currentAnimation = ((View)view).getAnimation();
    boolean hasSet = currentAnimation instanceof AnimationSet;
    ((NativeAnimation)animation).setNativeHandle(nativeHandle);
    animation.setDuration(duration);
    animation.setStartOffset(startOffset);
    // Any negative count maps to Animation.INFINITE; for example, -1 and -5 both repeat without
    // end.
    if (repeatCount < 0) {
      repeatCount = Animation.INFINITE;
    }
    animation.setRepeatCount(repeatCount);
    int repeatMode;
    if (reverse) {
      repeatMode = Animation.REVERSE;
    } else {
      repeatMode = Animation.RESTART;
    }
    animation.setRepeatMode(repeatMode);
    // Codes 0 to 3 pick linear, accelerate, decelerate or accelerate-decelerate; every other code,
    // negative ones included, falls to the table interpolator.
    switch (interpolatorType)
    {
    default: 
      animation.setInterpolator(tableInterpolator);
      break;
    case 3: 
      animation.setInterpolator(accelerateDecelerateInterpolator);
      break;
    case 2: 
      animation.setInterpolator(decelerateInterpolator);
      break;
    case 1: 
      animation.setInterpolator(accelerateInterpolator);
      break;
    case 0: 
      animation.setInterpolator(linearInterpolator);
    }
    AnimationSet set;
    if (hasSet) {
      set = (AnimationSet)currentAnimation;
    } else {
      // A new set reaches the view only inside the instance addAnimation, through its getAnimation
      // check.
      set = new AnimationSet(view);
    }
    // With the set as listener, onAnimationEnd detaches the child and reports it as finished.
    animation.setAnimationListener(set);
    set.addAnimation(animation);
  }
  
  @Override
  public void addAnimation(Animation animation)
  {
    // A null child is ignored; cancel relies on this when a persistent field such as
    // alphaAnimation is null.
    if (animation == null) {
      return;
    }
    NativeAnimation nativeAnimation = (NativeAnimation)animation;
    int typeFlags = nativeAnimation.getTypeFlags();
    // Drops an existing child of the exact same class first, reporting it as not finished, so a
    // type holds at most one child of a given class.
    removeAnimationOfType(typeFlags, animation.getClass());
    float value;
    // Only one branch runs, tested in the order alpha, rotation, scale. A differing view value is
    // parked and the view is reset to neutral, so the animation's transformation starts from
    // identity and restore can put the old value back. For example, view alpha 0.5 is stored in
    // alpha and the view is set to 1.
    if ((typeFlags & 0x1) != 0)
    {
      value = ((View)this.view).getAlpha();
      if (value != 1.0D)
      {
        this.alpha = value;
        ((View)this.view).setAlpha(1.0F);
      }
    }
    else if ((typeFlags & 0x20) != 0)
    {
      value = ((View)this.view).getRotation();
      if (value != 0.0D)
      {
        this.rotation = value;
        ((View)this.view).setRotation(0.0F);
      }
    }
    else if ((typeFlags & 0x40) != 0)
    {
      value = ((View)this.view).getScaleX();
      float valueY = ((View)this.view).getScaleY();
      if ((value != 1.0D) || (valueY != 1.0D))
      {
        this.scaleX = value;
        this.scaleY = valueY;
        ((View)this.view).setScaleX(1.0F);
        ((View)this.view).setScaleY(1.0F);
      }
    }
    this.flags |= typeFlags;
    super.addAnimation(animation);
    // Adding can only turn a false cached answer true, so a re-check is queued only when the cache
    // is clear and this child would change it.
    if (((this.flags & 0x400) == 0) && (animation.willChangeTransformationMatrix())) {
      this.flags |= 0x80;
    }
    if (((this.flags & 0x1000) == 0) && (animation.willChangeBounds())) {
      this.flags |= 0x200;
    }
    if (((this.flags & 0x800) == 0) && (nativeAnimation.willChangeContent())) {
      this.flags |= 0x100;
    }
    // Attaches the set on the first child, or again after something else replaced the view's
    // animation.
    if (this.view.getAnimation() != this) {
      this.view.setAnimation(this);
    }
    animation.start();
  }
  
  /**
   * Scans only when some bit of typeFlags is set, and matches by exact class, so a subclass
   * instance is not returned; the first match wins, or null if none.
   */
  public Animation findAnimation(int typeFlags, Class<?> animationClass)
  {
    if ((this.flags & typeFlags) != 0)
    {
      for (Animation animation : getAnimations())
      {
        if (animationClass.equals(animation.getClass())) {
          return animation;
        }
      }
    }
    return null;
  }
  
  /**
   * The listener is cleared first so a child removed early never reaches onAnimationEnd and is not
   * reported twice.
   */
  public void removeAnimation(Animation animation)
  {
    if (animation == null) {
      return;
    }
    animation.setAnimationListener(null);
    getAnimations().remove(animation);
    NativeAnimation nativeAnimation = (NativeAnimation)animation;
    // Clears this child's type bits. Removing can only turn a true cached answer false, so a
    // re-check is queued only when the cached bit is set and this child contributed to it.
    int remaining = this.flags & ~nativeAnimation.getTypeFlags();
    this.flags = remaining;
    if (((remaining & 0x400) == 1024) && (animation.willChangeTransformationMatrix())) {
      this.flags |= 0x80;
    }
    if (((this.flags & 0x1000) == 4096) && (animation.willChangeBounds())) {
      this.flags |= 0x200;
    }
    if (((this.flags & 0x800) == 2048) && (nativeAnimation.willChangeContent())) {
      this.flags |= 0x100;
    }
  }
  
  /**
   * Returns right after the removal so the loop does not keep walking the list it has just
   * shortened.
   */
  public void removeAnimationOfType(int typeFlags, Class<?> animationClass)
  {
    if ((this.flags & typeFlags) != 0)
    {
      for (Animation animation : getAnimations())
      {
        if (animationClass.equals(animation.getClass()))
        {
          removeAnimation(animation);
          ((NativeAnimation)animation).notifyFinished(this, false);
          return;
        }
      }
    }
  }
  
  /**
   * Writes the parked values back to the view; the remove methods call these after detaching the
   * matching child.
   */
  public void restoreAlpha()
  {
    ((View)this.view).setAlpha(this.alpha);
  }
  
  public void restoreBackgroundColor()
  {
    this.view.setBackgroundColor(this.backgroundColor);
  }
  
  public void restoreBorderColor()
  {
    this.view.setBorderColor(this.borderColor);
  }
  
  public void restoreBounds()
  {
    this.view.setBounds(this.boundsLeft, this.boundsTop, this.boundsRight, this.boundsBottom);
  }
  
  public void restorePosition()
  {
    this.view.setPosition(this.positionX, this.positionY);
  }
  
  public void restoreRotation()
  {
    ((View)this.view).setRotation(this.rotation);
  }
  
  public void restoreScale()
  {
    ((View)this.view).setScaleX(this.scaleX);
    ((View)this.view).setScaleY(this.scaleY);
  }
  
  /**
   * With fromCurrent, the start value comes from a running fade, else the persistent
   * alphaAnimation, else the view. The view is used last because addAnimation has reset its alpha
   * to 1 while a fade runs.
   */
  @Keep
  @SuppressLint({"NewApi"})
  public static Animation createAlphaAnimation(boolean fromCurrent, float fromAlpha, float toAlpha, View view)
  {
    if (fromCurrent)
    {
      AnimationSet set = (AnimationSet)view.getAnimation();
      if (set != null)
      {
        FadeAnimation current = (FadeAnimation)set.findAnimation(1, FadeAnimation.class);
        if (current == null) {
          current = set.alphaAnimation;
        }
        if (current != null) {
          fromAlpha = current.currentAlpha;
        } else {
          fromAlpha = view.getAlpha();
        }
      }
      else
      {
        fromAlpha = view.getAlpha();
      }
    }
    return new FadeAnimation(fromAlpha, toAlpha);
  }
  
  /**
   * With fromCurrent, starts from the running background color child's current color, or from the
   * view's color when there is no set or no such child.
   */
  @Keep
  public static Animation createBackgroundColorAnimation(boolean fromCurrent, int fromColor, int toColor, IView view)
  {
    if (fromCurrent)
    {
      AnimationSet set = (AnimationSet)view.getAnimation();
      if (set != null)
      {
        BackgroundColorAnimation current = (BackgroundColorAnimation)set.findAnimation(2, BackgroundColorAnimation.class);
        if (current != null) {
          fromColor = current.currentColor;
        } else {
          fromColor = view.getBackgroundColor();
        }
      }
      else
      {
        fromColor = view.getBackgroundColor();
      }
    }
    return new BackgroundColorAnimation(fromColor, toColor, view);
  }
  
  /**
   * Same fallback as the background color version, using the border color child and the view's
   * border color.
   */
  @Keep
  public static Animation createBorderColorAnimation(boolean fromCurrent, int fromColor, int toColor, IView view)
  {
    if (fromCurrent)
    {
      AnimationSet set = (AnimationSet)view.getAnimation();
      if (set != null)
      {
        BorderColorAnimation current = (BorderColorAnimation)set.findAnimation(4, BorderColorAnimation.class);
        if (current != null) {
          fromColor = current.currentColor;
        } else {
          fromColor = view.getBorderColor();
        }
      }
      else
      {
        fromColor = view.getBorderColor();
      }
    }
    return new BorderColorAnimation(fromColor, toColor, view);
  }
  
  /**
   * With fromCurrent, all four edges come from the running bounds child, or from the view through
   * tmpBounds; passed edges are ignored in that case.
   */
  @Keep
  public static Animation createBoundsAnimation(boolean fromCurrent, float fromLeft, float fromTop, float fromRight, float fromBottom, float toLeft, float toTop, float toRight, float toBottom, IView view)
  {
    if (fromCurrent)
    {
      AnimationSet set = (AnimationSet)view.getAnimation();
      if (set != null)
      {
        BoundsAnimation current = (BoundsAnimation)set.findAnimation(8, BoundsAnimation.class);
        if (current != null)
        {
          fromLeft = current.currentLeft;
          fromTop = current.currentTop;
          fromRight = current.currentRight;
          fromBottom = current.currentBottom;
        }
        else
        {
          view.getBounds(tmpBounds);
          fromLeft = tmpBounds.left;
          fromTop = tmpBounds.top;
          fromRight = tmpBounds.right;
          fromBottom = tmpBounds.bottom;
        }
      }
      else
      {
        view.getBounds(tmpBounds);
        fromLeft = tmpBounds.left;
        fromTop = tmpBounds.top;
        fromRight = tmpBounds.right;
        fromBottom = tmpBounds.bottom;
      }
    }
    return new BoundsAnimation(fromLeft, fromTop, fromRight, fromBottom, toLeft, toTop, toRight, toBottom, view);
  }
  
  /**
   * Arguments run fromX, toX, fromY, toY; with fromCurrent, both start coordinates come from the
   * running position child or from the view through tmpPosition.
   */
  @Keep
  public static Animation createPositionAnimation(boolean fromCurrent, float fromX, float toX, float fromY, float toY, IView view)
  {
    if (fromCurrent)
    {
      AnimationSet set = (AnimationSet)view.getAnimation();
      if (set != null)
      {
        PositionAnimation current = (PositionAnimation)set.findAnimation(16, PositionAnimation.class);
        if (current != null)
        {
          fromX = current.currentX;
          fromY = current.currentY;
        }
        else
        {
          view.getPosition(tmpPosition);
          fromX = tmpPosition.x;
          fromY = tmpPosition.y;
        }
      }
      else
      {
        view.getPosition(tmpPosition);
        fromX = tmpPosition.x;
        fromY = tmpPosition.y;
      }
    }
    return new PositionAnimation(fromX, toX, fromY, toY, view);
  }
  
  /**
   * Same three-step fallback as alpha: running rotation child, then the persistent
   * rotateAnimation, then the view's rotation.
   */
  @Keep
  @SuppressLint({"NewApi"})
  public static Animation createRotateAnimation(boolean fromCurrent, float fromRotation, float toRotation, View view)
  {
    if (fromCurrent)
    {
      AnimationSet set = (AnimationSet)view.getAnimation();
      if (set != null)
      {
        RotationAnimation current = (RotationAnimation)set.findAnimation(32, RotationAnimation.class);
        if (current == null) {
          current = set.rotateAnimation;
        }
        if (current != null) {
          fromRotation = current.currentRotation;
        } else {
          fromRotation = view.getRotation();
        }
      }
      else
      {
        fromRotation = view.getRotation();
      }
    }
    return new RotationAnimation((IView)view, fromRotation, toRotation);
  }
  
  /**
   * Same three-step fallback as alpha and rotation, taking X and Y scale together from one source.
   */
  @Keep
  @SuppressLint({"NewApi"})
  public static Animation createScaleAnimation(boolean fromCurrent, float fromScaleX, float toScaleX, float fromScaleY, float toScaleY, View view)
  {
    if (fromCurrent)
    {
      AnimationSet set = (AnimationSet)view.getAnimation();
      if (set != null)
      {
        ScaleAnimation current = (ScaleAnimation)set.findAnimation(64, ScaleAnimation.class);
        if (current == null) {
          current = set.scaleAnimation;
        }
        if (current != null)
        {
          fromScaleX = current.currentScaleX;
          fromScaleY = current.currentScaleY;
        }
        else
        {
          fromScaleX = view.getScaleX();
          fromScaleY = view.getScaleY();
        }
      }
      else
      {
        fromScaleX = view.getScaleX();
        fromScaleY = view.getScaleY();
      }
    }
    return new ScaleAnimation((IView)view, fromScaleX, toScaleX, fromScaleY, toScaleY);
  }
  
  /**
   * While an alpha child is attached, the value is only parked for restoreAlpha, because the
   * view's own alpha is held at 1.
   */
  public static void applyAlpha(View view, float value)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    if ((set != null) && ((set.flags & 0x1) != 0))
    {
      set.alpha = value;
    }
    else
    {
      // On API 24-25 give the parent a hardware layer when one of its children reaches past the screen edges
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) && (value < 1.0F))
      {
        // Children are scanned last to first, and one child past an edge is enough. With screen
        // width 1080, a child at x=900 and 200 wide gives 1100 >= 1080, so the parent gets a
        // hardware layer; a parent that already has a layer is left as it is.
        ViewGroup parent = (ViewGroup)view.getParent();
        if (parent != null)
        {
          if (parent.getLayerType() == View.LAYER_TYPE_NONE)
          {
            int childCount = parent.getChildCount();
            int[] location = new int[2];
            int screenWidth = Utils.getScreenSize().x;
            for (int i = childCount - 1; i >= 0; i--)
            {
              View child = parent.getChildAt(i);
              child.getLocationOnScreen(location);
              if ((location[0] < 0) || (location[0] + child.getWidth() >= screenWidth))
              {
                parent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                break;
              }
            }
          }
        }
      }
      view.setAlpha(value);
    }
  }
  
  /**
   * While a background color child runs with no start offset, the view keeps showing that child's
   * current color and the new color is only parked for restoreBackgroundColor; with an offset, the
   * view is not touched.
   */
  public static void applyBackgroundColor(View view, int color)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    if ((set != null) && ((set.flags & 0x2) != 0))
    {
      BackgroundColorAnimation current = (BackgroundColorAnimation)set.findAnimation(2, BackgroundColorAnimation.class);
      if (current.getStartOffset() == 0L) {
        ((IView)view).setBackgroundColor(current.currentColor);
      }
      set.backgroundColor = color;
    }
    else
    {
      view.setBackgroundColor(color);
    }
  }
  
  /**
   * Same rule as applyBackgroundColor, for the border color.
   */
  public static void applyBorderColor(View view, int color)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    if ((set != null) && ((set.flags & 0x4) != 0))
    {
      BorderColorAnimation current = (BorderColorAnimation)set.findAnimation(4, BorderColorAnimation.class);
      if (current.getStartOffset() == 0L) {
        ((IView)view).setBorderColor(current.currentColor);
      }
      set.borderColor = color;
    }
    else
    {
      ((IView)view).setBorderColor(color);
    }
  }
  
  /**
   * Same rule as applyBackgroundColor, for all four edges; the new bounds wait in the bounds
   * fields.
   */
  public static void applyBounds(View view, float left, float top, float right, float bottom)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    if ((set != null) && ((set.flags & 0x8) != 0))
    {
      BoundsAnimation current = (BoundsAnimation)set.findAnimation(8, BoundsAnimation.class);
      if (current.getStartOffset() == 0L) {
        ((IView)view).setBounds(current.currentLeft, current.currentTop, current.currentRight, current.currentBottom);
      }
      set.boundsLeft = left;
      set.boundsTop = top;
      set.boundsRight = right;
      set.boundsBottom = bottom;
    }
    else
    {
      ((IView)view).setBounds(left, top, right, bottom);
    }
  }
  
  /**
   * Non-null frames replace any previous frame child, because addAnimation drops a child of the
   * same class. Null frames detach the current frame child without a finished notice.
   */
  public static void applyFrames(UIView view, Bitmap[] frames, int[] durations)
  {
    AnimationSet set = getOrCreate(view);
    if (frames != null)
    {
      FrameAnimation animation = new FrameAnimation(view, frames, durations);
      set.frameAnimation = animation;
      set.addAnimation(animation);
    }
    else if (set.frameAnimation != null)
    {
      set.removeAnimation(set.frameAnimation);
      set.frameAnimation = null;
    }
  }
  
  /**
   * Same rule as applyBackgroundColor, for the position; the new point waits in positionX and
   * positionY.
   */
  public static void applyPosition(View view, float x, float y)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    if ((set != null) && ((set.flags & 0x10) != 0))
    {
      PositionAnimation current = (PositionAnimation)set.findAnimation(16, PositionAnimation.class);
      if (current.getStartOffset() == 0L) {
        ((IView)view).setPosition(current.currentX, current.currentY);
      }
      set.positionX = x;
      set.positionY = y;
    }
    else
    {
      ((IView)view).setPosition(x, y);
    }
  }
  
  /**
   * While a rotation child is attached, the value is only parked, because addAnimation holds the
   * view's rotation at 0.
   */
  public static void applyRotation(View view, float value)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    if ((set != null) && ((set.flags & 0x20) != 0))
    {
      set.rotation = value;
    }
    else
    {
      view.setRotation(value);
    }
  }
  
  /**
   * While a scale child is attached, both factors are only parked, because addAnimation holds the
   * view's scale at 1.
   */
  public static void applyScale(View view, float x, float y)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    if ((set != null) && ((set.flags & 0x40) != 0))
    {
      set.scaleX = x;
      set.scaleY = y;
    }
    else
    {
      view.setScaleX(x);
      view.setScaleY(y);
    }
  }
  
  /**
   * Attaches and starts a new set when the view has none, and restarts an attached set that has
   * ended so new children play.
   */
  public static AnimationSet getOrCreate(View view)
  {
    Animation animation = view.getAnimation();
    if (!(animation instanceof AnimationSet))
    {
      animation = new AnimationSet((IView)view);
      view.setAnimation(animation);
      animation.start();
    }
    else if (animation.hasEnded())
    {
      animation.start();
    }
    return (AnimationSet)animation;
  }
  
  /**
   * When the found fade is the persistent alphaAnimation, including when both are null, nothing is
   * removed and 0 is returned; otherwise the fade is detached, the parked alpha is written back
   * and its handle is returned.
   */
  @Keep
  public static long removeAlphaAnimation(IView view)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    if (set != null)
    {
      FadeAnimation found = (FadeAnimation)set.findAnimation(1, FadeAnimation.class);
      if (found != set.alphaAnimation)
      {
        set.removeAnimation(found);
        set.restoreAlpha();
        return found.getNativeHandle();
      }
    }
    return 0L;
  }
  
  /**
   * Returns 0 when there is no set or no background color child; otherwise detaches it, writes
   * back the parked color and returns its handle.
   */
  @Keep
  public static long removeBackgroundColorAnimation(IView view)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    BackgroundColorAnimation found;
    if (set != null) {
      found = (BackgroundColorAnimation)set.findAnimation(2, BackgroundColorAnimation.class);
    } else {
      found = null;
    }
    if (found != null)
    {
      set.removeAnimation(found);
      set.restoreBackgroundColor();
      return found.getNativeHandle();
    }
    return 0L;
  }
  
  /**
   * Same steps as removeBackgroundColorAnimation, for the border color.
   */
  @Keep
  public static long removeBorderColorAnimation(IView view)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    BorderColorAnimation found;
    if (set != null) {
      found = (BorderColorAnimation)set.findAnimation(4, BorderColorAnimation.class);
    } else {
      found = null;
    }
    if (found != null)
    {
      set.removeAnimation(found);
      set.restoreBorderColor();
      return found.getNativeHandle();
    }
    return 0L;
  }
  
  /**
   * Same steps as removeBackgroundColorAnimation, for the bounds.
   */
  @Keep
  public static long removeBoundsAnimation(IView view)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    BoundsAnimation found;
    if (set != null) {
      found = (BoundsAnimation)set.findAnimation(8, BoundsAnimation.class);
    } else {
      found = null;
    }
    if (found != null)
    {
      set.removeAnimation(found);
      set.restoreBounds();
      return found.getNativeHandle();
    }
    return 0L;
  }
  
  /**
   * Same steps as removeBackgroundColorAnimation, for the position.
   */
  @Keep
  public static long removePositionAnimation(IView view)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    PositionAnimation found;
    if (set != null) {
      found = (PositionAnimation)set.findAnimation(16, PositionAnimation.class);
    } else {
      found = null;
    }
    if (found != null)
    {
      set.removeAnimation(found);
      set.restorePosition();
      return found.getNativeHandle();
    }
    return 0L;
  }
  
  /**
   * Same guard as removeAlphaAnimation: the persistent rotateAnimation is never detached here.
   */
  @Keep
  public static long removeRotateAnimation(IView view)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    if (set != null)
    {
      RotationAnimation found = (RotationAnimation)set.findAnimation(32, RotationAnimation.class);
      if (found != set.rotateAnimation)
      {
        set.removeAnimation(found);
        set.restoreRotation();
        return found.getNativeHandle();
      }
    }
    return 0L;
  }
  
  /**
   * Same guard as removeAlphaAnimation: the persistent scaleAnimation is never detached here.
   */
  @Keep
  public static long removeScaleAnimation(IView view)
  {
    AnimationSet set = (AnimationSet)view.getAnimation();
    if (set != null)
    {
      ScaleAnimation found = (ScaleAnimation)set.findAnimation(64, ScaleAnimation.class);
      if (found != set.scaleAnimation)
      {
        set.removeAnimation(found);
        set.restoreScale();
        return found.getNativeHandle();
      }
    }
    return 0L;
  }
  
  @Override
  public void cancel()
  {
    // Cancelling keeps the persistent alpha, rotation and scale children and drops every other
    // child as unfinished. The view's animation is cleared only when the set ends up empty or held
    // no typed child at all.
    if ((this.flags & 0xFF) != 0)
    {
      List<Animation> animations = getAnimations();
      boolean hasAlpha = false;
      boolean hasRotate = false;
      boolean hasScale = false;
      // Walks backwards because removeAnimation shrinks the same live list.
      for (int i = animations.size() - 1; i >= 0; i--)
      {
        Animation animation = animations.get(i);
        if (animation == this.alphaAnimation)
        {
          hasAlpha = true;
        }
        else if (animation == this.rotateAnimation)
        {
          hasRotate = true;
        }
        else if (animation == this.scaleAnimation)
        {
          hasScale = true;
        }
        else
        {
          removeAnimation(animation);
          ((NativeAnimation)animation).notifyFinished(this, false);
        }
      }
      // Puts back persistent children that were no longer in the list; a null field is skipped
      // inside addAnimation.
      if (!hasAlpha) {
        addAnimation(this.alphaAnimation);
      }
      if (!hasRotate) {
        addAnimation(this.rotateAnimation);
      }
      if (!hasScale) {
        addAnimation(this.scaleAnimation);
      }
      // The list is live, so its size already counts the children re-added above.
      if (animations.size() != 0) {
        return;
      }
    }
    ((View)this.view).clearAnimation();
  }
  
  /**
   * Android keeps applying the set's transformation after it ends while this is true, which here
   * means while any type bit remains.
   */
  public boolean getFillAfter()
  {
    return (this.flags & 0xFF) != 0;
  }
  
  public boolean isEmpty()
  {
    return (this.flags & 0xFF) == 0;
  }
  
  /**
   * A child that ends on its own is detached and reported as finished, unlike the false notice
   * given on replace or cancel.
   */
  public void onAnimationEnd(Animation animation)
  {
    removeAnimation(animation);
    ((NativeAnimation)animation).notifyFinished(this, true);
  }
  
  public void onAnimationRepeat(Animation animation) {}
  
  public void onAnimationStart(Animation animation) {}
  
  @Override
  public boolean willChangeBounds()
  {
    // The cached answer is recomputed only when add or remove has queued a re-check. For example,
    // adding a bounds-changing child to a clear cache sets 0x200; the next call scans, sets
    // 0x1000, and later calls return it without scanning.
    if ((this.flags & 0x200) != 0)
    {
      this.flags &= ~0x200;
      this.flags &= ~0x1000;
      List<Animation> animations = getAnimations();
      int count = animations.size();
      int i = 0;
      while (i < count)
      {
        if (animations.get(i).willChangeBounds())
        {
          this.flags |= 0x1000;
          break;
        }
        i += 1;
      }
    }
    return (this.flags & 0x1000) == 4096;
  }
  
  @Override
  public boolean willChangeTransformationMatrix()
  {
    // Same lazy scheme as willChangeBounds, with 0x80 as the queued re-check and 0x400 as the
    // cached answer.
    if ((this.flags & 0x80) != 0)
    {
      this.flags &= ~0x80;
      this.flags &= ~0x400;
      List<Animation> animations = getAnimations();
      int count = animations.size();
      int i = 0;
      while (i < count)
      {
        if (animations.get(i).willChangeTransformationMatrix())
        {
          this.flags |= 0x400;
          break;
        }
        i += 1;
      }
    }
    return (this.flags & 0x400) == 1024;
  }
  
  // Easing curve sampled at 21 evenly spaced points, linearly interpolated between them
  public static class TableInterpolator
    implements Interpolator
  {
    /**
     * Index 0 maps input 0 and index 20 maps input 1, so consecutive entries are 0.05 of input
     * apart.
     */
    public static float[] table = { 0.0F, 0.0329F, 0.0947F, 0.1854F, 0.2952F, 0.4084F, 0.5132F, 0.6047F, 0.6824F, 0.7478F, 0.8023F, 0.8477F, 0.8852F, 0.9159F, 0.9407F, 0.9604F, 0.9756F, 0.9867F, 0.9943F, 0.9986F, 1.0F };
    
    /**
     * Inputs at or above 1 and below 0 are clamped to the end values, so for other inputs the
     * index is at most 19 and index+1 stays in range. For example, 0.125 scales to 2.5, giving
     * index 2, fraction 0.5 and 0.0947*0.5 + 0.1854*0.5 = 0.14005.
     */
    public float getInterpolation(float input)
    {
      if (input >= 1.0D) {
        return table[20];
      }
      if (input < 0.0F) {
        return table[0];
      }
      float scaled = input * 20.0F;
      int index = (int)Math.floor(scaled);
      float fraction = scaled - index;
      return table[index] * (1.0F - fraction) + table[(index + 1)] * fraction;
    }
  }
}
