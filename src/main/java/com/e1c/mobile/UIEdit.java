/*
 * Hosts an Android text field whose state is owned by a native view identified by a handle. Native
 * code creates it through create and pushes state in through doSync (geometry, colours, animation)
 * and doEditSync (text, font, input type, focus). User edits go through the length limiter and
 * then filter, which asks the native side to accept them, and the text watcher reports them back.
 * Text that native code pushes through setText is queued in pendingText and applied on the main
 * handler with filters detached, so it is not reported back as an edit. Layout, selection and text
 * changes call scheduleSync, which posts run to report scroll, selection, content size and caret
 * bounds through NativePostChanges. Touch input tracks one active pointer, decides whether a drag
 * scrolls the field or is left to the parent, forwards touches to the native view and flings with
 * a Scroller.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.e1c.mobile.anim.AnimationSet;

/**
 * The class is its own input filter (the native veto), its own Runnable (the sync task posted on
 * mainHandler) and its own editor-action listener, so one instance carries all three roles.
 */
@SuppressLint("AppCompatCustomView")
public class UIEdit extends EditText implements IView, InputFilter, Runnable, TextView.OnEditorActionListener
{
	/**
	 * Returns true when the native view accepts replacing dest[dstart, dend) with the given text;
	 * filter turns false into an empty replacement.
	 */
	native private static boolean NativeOnFilter(long hNativeView, String src, int dstart, int dend);
	native private static void NativeOnTextChanged(long hNativeView, String str, int start, int len);
	native private static boolean NativeOnKeyPressed(long hNativeView, int action, int keyCode, int modifiers);
	native private static void NativeOnFocusChanged(long hNativeView, boolean focused);

	native private static String[] NativeGetContextMenuItemsText(long hNativeView);
	native private static int[] NativeGetContextMenuItemsID(long hNativeView);
	native private static void NativeActionItemClicked(long hNativeView, int itemid);
	native private static boolean NativeCanCopy(long hNativeView);
	/**
	 * Reports the field's current scroll, selection, laid-out content size, a caret or selection
	 * rectangle in layout coordinates, and the line heights at the selection ends.
	 */
	native private static void NativePostChanges(long hNativeView, int scrollX, int scrollY, int selStart, int selEnd, int contentWidth, int contentHeight,
		float caretLeft, float caretTop, float caretRight, float caretBottom, int caretStartHeight, int caretEndHeight);

	/**
	 * Each static wrapper forwards its arguments unchanged, so the inner classes and the text
	 * watcher can reach the private native methods.
	 */
	public static boolean dispatchKeyPressed(long hNativeView, int action, int keyCode, int modifiers)
	{
		return NativeOnKeyPressed(hNativeView, action, keyCode, modifiers);
	}

	public static void dispatchTextChanged(long hNativeView, String str, int start, int len)
	{
		NativeOnTextChanged(hNativeView, str, start, len);
	}

	public static String[] getContextMenuTexts(long hNativeView)
	{
		return NativeGetContextMenuItemsText(hNativeView);
	}

	public static int[] getContextMenuIds(long hNativeView)
	{
		return NativeGetContextMenuItemsID(hNativeView);
	}

	public static void dispatchActionItemClicked(long hNativeView, int itemid)
	{
		NativeActionItemClicked(hNativeView, itemid);
	}

	/**
	 * Installed while filters are detached, so edits made in that window pass through unchanged.
	 */
	public static final InputFilter[] EMPTY_FILTERS = new InputFilter[0];
	/**
	 * Cached across instances and rebuilt in create whenever its context is no longer the current
	 * App.sActivity.
	 */
	public static LayoutInflater inflater;
	public static UIEdit sCurrentEdit;

	/**
	 * Scratch rectangle reused by draw for the border outline; being static, it is shared by every
	 * editor.
	 */
	public static RectF sharedRect = new RectF();
	/**
	 * Built lazily the first time setBorderColor sees a new colour; draw uses it only when a
	 * stroke width and a non-transparent border colour are set.
	 */
	public static Paint strokePaint;
	/**
	 * Cleared by draw when path clipping throws; from then on setCornerRadius ignores new radii in
	 * every editor.
	 */
	public static boolean roundCornersSupported = true;

	/**
	 * Handle of the owning native view; detachNative sets it to 0, and the key, focus and touch
	 * paths check for 0 before calling native code.
	 */
	public long nativeView;
	
	/**
	 * boundsLeft and boundsTop act as a scroll offset (setBounds passes them to scrollTo),
	 * boundsWidth and boundsHeight are the size, and posX and posY are the centre point that
	 * applyLayout turns into a translation.
	 */
	public float boundsLeft, boundsTop;
	public float boundsWidth, boundsHeight;
	public float posX, posY;

	public int backgroundColor;
	public int borderColor;
	public int strokeWidth;
	public float cornerRadius;

	/**
	 * touchCancelled is set when the view moves on screen during a gesture and stops superclass
	 * touch handling until the next ACTION_DOWN; clipEnabled makes draw clip to the inner
	 * rectangle.
	 */
	public boolean touchCancelled, clipEnabled;
	/**
	 * touchEnabled gates both dispatchTouchEvent and isEnabledRecursive; touchActive runs from
	 * ACTION_DOWN until a scroll interception sends the native view a cancel.
	 */
	public boolean touchEnabled, touchActive;

	/**
	 * scrollEnabled only matters for multi-line fields, because doEditSync stores it only when
	 * multiLine is set and scrollTo and computeScroll always scroll single-line fields.
	 */
	public boolean multiLine, scrollEnabled = true;
	public boolean secureMode;
	/**
	 * Read by buildInputType: 1 adds the no-suggestions flag, 2 (the default) adds auto-correct,
	 * and other values add neither.
	 */
	public int inputTypeIndex = 2;
	public int contentType, capitalizationMode;
	public boolean password;
	public int autofillMode = 0;
	
	/**
	 * Written by CharLimitFilter on each filtered edit: true when a single-line insert of more
	 * than two chars ended with a newline.
	 */
	public boolean trailingNewline;

	/**
	 * Holds the filter array while filters are detached; the constructors seed it with the length
	 * limiter followed by this instance, so the limit is applied before the native veto sees the
	 * text.
	 */
	public InputFilter[] savedFilters;
	/**
	 * A limit of 0 means unlimited.
	 */
	public CharLimitFilter maxLengthFilter = new CharLimitFilter(0);

	/**
	 * Nesting counter for detachFilters and attachFilters. initNative raises it to 1 with filters
	 * installed. Only the 1 to 0 step removes them and only the 0 to 1 step restores them, so
	 * nested pairs have no effect: within doEditSync the count is already 0, and an inner detach
	 * and attach go to -1 and back to 0.
	 */
	public int filterDepth = 0;

	/**
	 * Every constructor seeds savedFilters, because initNative installs whatever array is held
	 * there.
	 */
	public UIEdit(Context ctx)
	{
		super(ctx);
		savedFilters = new InputFilter[] {maxLengthFilter, this};
	}

	public UIEdit(Context ctx, AttributeSet attrs, int defStyle)
	{
		super(ctx, attrs, defStyle);
		savedFilters = new InputFilter[] {maxLengthFilter, this};
	}

	public UIEdit(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		savedFilters = new InputFilter[] {maxLengthFilter, this};
	}

	@SuppressLint("InflateParams")
	@Keep
	private static IView create(long hNativeView)
	{
		// lazy initialization, again for a recreated activity
		if (inflater == null || inflater.getContext() != App.sActivity)
		{
			// A fresh inflater is taken from the current activity whenever the cached one belongs
			// to a different context.
			inflater = (LayoutInflater)App.sActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		UIEdit editor = (UIEdit)inflater.inflate(R.layout.uiedit, null);
		editor.initNative(hNativeView);
		return editor;
	}
	
	/**
	 * Main-looper handler shared by every editor; it runs deferred key events and the coalesced
	 * sync task.
	 */
	public static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Defers a key press so the native handler runs after the current input callback returns. The
	 * handle is read when the event runs, so a press posted before detachNative is dropped.
	 */
	public class DeferredKeyEvent implements Runnable {
		
		public int action;
		public int keyCode;
		public int modifiers;
		
		public DeferredKeyEvent(int action, int keyCode, int modifiers) {
			this.action = action;
			this.keyCode = keyCode;
			this.modifiers = modifiers;
		}

		@Override
		public void run() {
			if (nativeView != 0) {
				dispatchKeyPressed(nativeView, action, keyCode, modifiers);
			}
		}
	}
	
	// processes special keyboard buttons
	@Override
	public boolean onEditorAction(TextView v, int actionCode, KeyEvent event)
	{
		// forward the keyboard action as an Enter key press on single-line fields
		boolean keyHandled = (
			(actionCode == EditorInfo.IME_ACTION_NEXT) ||
			(actionCode == EditorInfo.IME_ACTION_UNSPECIFIED) ||
			(actionCode == EditorInfo.IME_ACTION_GO) ||
			(actionCode == EditorInfo.IME_ACTION_SEND) ||
			(actionCode == EditorInfo.IME_ACTION_SEARCH) ||			
			(actionCode == EditorInfo.IME_ACTION_DONE));

		// Returning false leaves the action to TextView's default handling for other action codes,
		// disabled fields and multi-line fields.
		if (!keyHandled || !isEnabled() || multiLine)
		{
			return false;
		}

		// The IME passes a null event for soft-keyboard actions, and those are reported as an
		// Enter key-up with no modifiers.
		mainHandler.post(new DeferredKeyEvent(event != null ? event.getAction() : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
		return true;
	}

	@Override
	public long getNativeView()
	{
		return nativeView;
	}

	// native code internal
	public void initNative(long hNativeView)
	{
		// The background must be a GradientDrawable, because setCornerRadius and
		// setBackgroundColor cast getBackground() to one.
		GradientDrawable bgDrawable = new GradientDrawable();
		bgDrawable.setShape(GradientDrawable.RECTANGLE);
		bgDrawable.setColor(Color.TRANSPARENT);		
		setBackgroundDrawable(bgDrawable);

		setPadding(0, 0, 0, 0);
		setLineSpacing(0, 1.0f);

		ViewConfiguration cfg = ViewConfiguration.get(getContext());

		// Touch slop, the Scroller and the velocity tracker used by the touch and fling code are
		// created here, so onTouchEvent depends on initNative having run.
		touchSlop = cfg.getScaledTouchSlop();
		scroller = new Scroller(getContext());
		velocityTracker = new FlingVelocityTracker(cfg);

		setVerticalScrollBarEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(true);

		setOnEditorActionListener(this);

		// The handle is stored before attachFilters, because installing the filters makes filter
		// and the text watcher call native code with this handle.
		nativeView = hNativeView;
		attachFilters();
	}
	
	public void setCornerRadius(float radius)
	{
		// Skips unchanged radii, and every radius once rounded clipping has been found
		// unsupported.
		if (roundCornersSupported && cornerRadius != radius)
		{
			GradientDrawable bgDrawable = (GradientDrawable)getBackground();
			cornerRadius = radius;
			bgDrawable.setCornerRadius(radius);
		}
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Uses INVISIBLE rather than GONE, so the view keeps its layout while hidden.
		setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Animation held across a detach, so onAttachedToWindow can set it again.
	 */
	public Animation savedAnimation;

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (savedAnimation != null) {
			setAnimation(savedAnimation);
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		// keep the animation to restore it when attached again
		savedAnimation = getAnimation();
		if (savedAnimation != null)
		{
			savedAnimation.cancel();
		}

		// A floating selection toolbar is finished before detaching, so it does not outlive the
		// view.
		if (actionMode != null)
		{
			actionMode.finish();
		}

		// Hides the keyboard and gives up focus while the window is still attached.
		dismissFocus();
		super.onDetachedFromWindow();
	}

	@Override
	public void removeFromParent()
	{
		// Drops any queued sync or pending-text run for this editor before it leaves the
		// hierarchy.
		mainHandler.removeCallbacks(this);
		dismissFocus();

		ViewParent parent = getParent();
		if (parent != null)
		{			
			if (actionMode != null)
			{
				actionMode.finish();
			}

			((ViewGroup)parent).removeView(this);
		}
	}

	@Override
	public void detachNative()
	{
		// The handle is cleared before removal, so the focus change that removal can trigger skips
		// NativeOnFocusChanged.
		nativeView = 0;
		removeFromParent();
	}

	@Override
	public boolean isEnabledRecursive()
	{
		// Alpha below 0.1 counts as disabled. A parent that is not an IView yields false, so the
		// result is true only when every IView ancestor up the chain reports enabled.
		if (!touchEnabled || getVisibility() != VISIBLE || getAlpha() < 0.1f) {
			return false;
		}
		ViewParent parent = getParent();
		return (parent instanceof IView) ? ((IView)parent).isEnabledRecursive() : false;
	}
	
	@Override
	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	@Override
	public void setBackgroundColor(int color)
	{
		// Sets the colour on the existing GradientDrawable rather than calling
		// View.setBackgroundColor, which would replace the drawable and lose its corner radius.
		GradientDrawable bgDrawable = (GradientDrawable)getBackground();
		backgroundColor = color;
		bgDrawable.setColor(color);
	}

	@Override
	public int getBorderColor()
	{
		return borderColor;
	}

	@Override
	public void setBorderColor(int color)
	{
		// Only stores the colour and requests a redraw; draw paints the stroke.
		if (borderColor != color)
		{
			if (strokePaint == null)
			{
				strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				strokePaint.setStyle(Paint.Style.STROKE);
			}
			borderColor = color;
			invalidate();
		}
	}

	@Override
	public void applyLayout()
	{
		// Lays out at the rounded size with its origin at 0,0, then translates so the centre lands
		// on posX,posY. For example posX 100 with width 40 gives translationX 80. Layout is
		// finished by the time scheduleSync runs, so scheduleSync posts the sync.
		int actualWidth = Math.round(boundsWidth);
		int actualHeight = Math.round(boundsHeight);

		measure(View.MeasureSpec.makeMeasureSpec(actualWidth, View.MeasureSpec.EXACTLY), 
			View.MeasureSpec.makeMeasureSpec(actualHeight, View.MeasureSpec.EXACTLY));
		
		layout(0, 0, actualWidth, actualHeight);
		
		setTranslationX(posX - boundsWidth / 2);
		setTranslationY(posY - boundsHeight / 2);	
		scheduleSync();
	}

	@Override
	public void setBounds(float x, float y, float width, float height)
	{
		// Only a size change requests a new layout; x and y become the scroll offset.
		if (boundsWidth != width || boundsHeight != height)
		{
			boundsWidth = width;
			boundsHeight = height;
			requestLayout();
		}
		boundsLeft = x;
		boundsTop = y;
		// Calls super.scrollTo, which bypasses this class's multi-line scroll lock.
		super.scrollTo(Math.round(x), Math.round(y));
	}

	@Override
	public void setPosition(float x, float y)
	{
		if (posX != x || posY != y) {
			posX = x;
			posY = y;
			requestLayout();
		}
	}

	/**
	 * right and bottom receive the width and height, not edge coordinates.
	 */
	@Override
	public void getBounds(RectF rect)
	{
		rect.left = boundsLeft;
		rect.top = boundsTop;
		rect.right = boundsWidth;
		rect.bottom = boundsHeight;
	}

	@Override
	public void getPosition(PointF point)
	{
		point.x = posX;
		point.y = posY;
	}

	/**
	 * Pivot and position are the same centre point.
	 */
	@Override
	public void getPivot(PointF point)
	{
		point.x = posX;
		point.y = posY;
	}

	/**
	 * The editor has no child IViews to synchronise.
	 */
	@Override
	public void doSyncChildren(IView views[])
	{
	}

	/**
	 * Each upd flag gates one property, and most changes are passed to AnimationSet helpers.
	 * Afterwards any animation they attached is started, or cleared once started and empty.
	 */
	@Override
	public void doSync(boolean updTouch, boolean touch, 
		boolean updEnabled, boolean enabled,
		boolean updBorderWidth, int borderColor, int borderWidth,
		boolean updCornerRadius, float cornerRadius,
		boolean updBackgroundColor, int backgroundColor,
		boolean updBounds, float left, float top, float width, float height,
		boolean updPosition, float x, float y,
		boolean updRotation, float rotation,
		boolean updScale, float scaleX, float scaleY,
		boolean updAlpha, float alpha,
		boolean updFade, boolean fadeEnabled,	float fadeLeft, float fadeTop, float fadeRight,	float fadeBottom, boolean updImage,
		Object image, int[] frameDurations, boolean updTint,
		int tintColor, int cropLeft, int cropTop, int cropRight, int cropBottom, 
		boolean updCenterInset, int centerLeft, int centerTop, int centerRight, int centerBottom,
		boolean updFlags, int newFlags,
		boolean updClip, boolean clip,
		boolean updShadow, float shadowRadius, int shadowColor,
		boolean updClips, boolean clipsSubviews)
	{
		if (updTouch)
		{
			touchEnabled = touch;
		}

		if (updEnabled)
		{
			setEnabled(enabled);
		}

		if (updClip)
		{
			clipEnabled = clip;
			invalidate();
		}

		if (updBorderWidth)
		{
			// strokeWidth is stored before the border colour is applied, so the stroke settings
			// are updated together.
			strokeWidth = borderWidth;
			AnimationSet.applyBorderColor(this, borderColor);
		}

		if (updCornerRadius)
		{
			setCornerRadius(cornerRadius);
		}

		if (updBackgroundColor)
		{
			AnimationSet.applyBackgroundColor(this, backgroundColor);
		}

		if (updBounds)
		{
			AnimationSet.applyBounds(this, left, top, width, height);
		}

		if (updPosition)
		{
			AnimationSet.applyPosition(this, x, y);
		}

		if (updRotation)
		{
			AnimationSet.applyRotation(this, rotation);
		}

		if (updScale)
		{
			AnimationSet.applyScale(this, scaleX, scaleY);
		}

		if (updAlpha)
		{
			AnimationSet.applyAlpha(this, alpha);
		}

		// launch any pending animation
		Animation anim = getAnimation();

		// Any animation attached to this view must be an AnimationSet, or the cast below throws.
		if (anim != null)
		{
			if (!anim.hasStarted())
			{
				startAnimation(anim);
			}
			else if (((AnimationSet)anim).isEmpty())
			{
				clearAnimation();
			}
		}		
	}
	
	public void setGravityInternal(int gravity)
	{
		// Requests a layout only when the gravity actually changes.
		if (super.getGravity() != gravity)
		{
			super.setGravity(gravity);
			requestLayout();
		}
	}

	public void setMaxLength(int maxLen)
	{
		// Negative limits clamp to 0, which CharLimitFilter treats as unlimited: setMaxLength(-5)
		// removes the limit.
		maxLengthFilter.maxLength = Math.max(maxLen, 0);
	}

	/**
	 * Movement summed from ACTION_DOWN until the drag threshold is crossed, and the down time used
	 * for the tap timeout.
	 */
	public float accumX, accumY;
	public long downTime;
	
	/**
	 * -1 means no tracked pointer. lastX and lastY hold the pointer's last position in the shifted
	 * coordinates built in onTouchEvent.
	 */
	public int activePointerId = -1;
	public float lastX, lastY;

	public int touchSlop;
	/**
	 * Screen location taken at ACTION_DOWN and compared on later events to detect that the view
	 * moved under the finger.
	 */
	public int viewLocation[] = new int[2];

	public Scroller scroller;
	public FlingVelocityTracker velocityTracker;
	
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect)
	{
		// Focus is granted only through getFocus. A request on an already focused field is passed
		// on and reopens the keyboard. Otherwise the direction and rect are stored for getFocus
		// and the request is refused.
		if (isFocused())
		{
			boolean result = super.requestFocus(direction, previouslyFocusedRect);
			showKeyboard(result);
			return result;
		}

		focusDirection = direction;
		focusRect = previouslyFocusedRect;
		return false;
	}

	@Override
	public void onFocusChanged(boolean focused, int direction, Rect rect)
	{
		super.onFocusChanged(focused, direction, rect);

		// Losing focus closes the keyboard even when no handle is bound.
		if (!focused) {
			hideKeyboard();
		}

		if (nativeView != 0)
		{	
			// The caret is shown only while focused, and the native view is told about every
			// change while a handle is bound.
			setCursorVisible(focused);			
			NativeOnFocusChanged(nativeView, focused);
		}
	}

	// applies a focus request postponed by requestFocus
	public boolean getFocus()
	{
		// Uses the direction and rect saved by requestFocus, then resets them to the defaults so a
		// later call does not reuse a stale rect.
		boolean result = super.requestFocus(focusDirection, focusRect);
		focusDirection = View.FOCUS_DOWN;
		focusRect = null;
		showKeyboard(result);
		return result;
	}

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event)
	{
		// Ctrl bits are masked out, so only Ctrl+X or Ctrl+C with no other modifier asks
		// NativeCanCopy; Ctrl+Shift+C keeps Shift and skips the check. A refusal returns false and
		// the shortcut is not handled.
		int modifiers = event.getMetaState() & ~(KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON);
		if (KeyEvent.metaStateHasNoModifiers(modifiers) && (keyCode == KeyEvent.KEYCODE_X || keyCode == KeyEvent.KEYCODE_C))
		{
			// check if we're able to copy
			if (!NativeCanCopy(nativeView))
			{
				return false;
			}
		}
		return super.onKeyShortcut(keyCode, event);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		boolean result = super.onKeyPreIme(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
		{
			// Key-down is consumed without side effects. On key-up dismissFocus runs, and the
			// event is consumed if it cleared focus, so Back or Escape takes focus away from the
			// field first.
			result |= (event.getAction() == KeyEvent.ACTION_DOWN || dismissFocus());
		}

		else if (isEnabled() && !multiLine && (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER))
		{
			// dispatch key press directly to native handler
			result = true;
			// Tab and Enter on an enabled single-line field are consumed before the IME or
			// TextView see them, and both the down and the up event are posted to the native
			// handler with their meta state.
			mainHandler.post(new DeferredKeyEvent(event.getAction(), keyCode, event.getMetaState()));
		}
		return result;
	}

	public void detachFilters()
	{
		if (--filterDepth == 0)
		{
			// The array is re-read on detach, so filters set while attached are the ones restored.
			savedFilters = getFilters();
			setFilters(EMPTY_FILTERS);
			// The watcher is removed together with the filters, so text changed in this window is
			// not reported to native code.
			removeTextChangedListener(textWatcher);
		}		
	}

	public void attachFilters()
	{
		if (filterDepth++ == 0)
		{
			setFilters(savedFilters);
			addTextChangedListener(textWatcher);
		}
	}

	public String pendingText;
	public int pendingSelectionStart, pendingSelectionEnd;	

	public void applyPendingText (Editable text)
	{
		// replace the whole content with the pending text
		if (pendingText != null)
		{							
			// Filters are cleared on the Editable as well, because a nested detachFilters call
			// does not remove them. The clear and append below are therefore neither truncated by
			// the length limit nor vetoed by native code.
			InputFilter[] filters = null;
			detachFilters();

			try 
			{ 
				filters = text.getFilters();
				text.setFilters(EMPTY_FILTERS);
				text.clear();
				text.append(pendingText);
				text.setFilters(filters);

				// pendingText is cleared before the selection is set, so the sync that the
				// selection change schedules finds nothing to apply. If the indexes lie outside
				// the new text, setSelection throws, the exception is caught below, and the text
				// is not applied again.
				pendingText = null;
				Selection.setSelection(text, pendingSelectionStart, pendingSelectionEnd);

				// notify the input method about the new content
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imm != null) 
				{		
					// Clears any completions and gives the new selection with -1 composing bounds,
					// meaning no composing region.
					imm.displayCompletions(this, null);
					imm.updateSelection(this, pendingSelectionStart, pendingSelectionEnd, -1, -1);
				}
			} 
			catch (Exception ex) 
			{ 
				ex.printStackTrace(); 
			}

			// Runs after the catch as well, so a failure still restores the filter depth.
			attachFilters();
		}	
	}

	/**
	 * Listener added and removed by attachFilters and detachFilters, so it fires only for edits
	 * made while filters are attached.
	 */
	public TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// Sends the inserted text, its start and the count of chars it replaced. Typing b after a
		// gives "b", 1, 0; replacing a selected "ab" with x gives "x", 0, 2.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// dispatch text change notification to native view
			dispatchTextChanged(nativeView, TextUtils.substring(s, start, start + count), start, before);
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Text queued by native code replaces the content right after any user edit.
			applyPendingText(s);
		}
	};

	// directly setting new text to native view
	@Keep
	public void setText(String text, int start, int stop)
	{
		// Removing the queued run before posting coalesces rapid calls: only the latest text and
		// selection are applied, by one run.
		pendingText = text;
		pendingSelectionStart = start;
		pendingSelectionEnd = stop;
		mainHandler.removeCallbacks(this);
		mainHandler.post(this);
	}

	/**
	 * Turns a caret x offset in layout pixels into the x used for the toolbar rectangle. For
	 * pxDelta 30.5, scrollX 0 and an inner width of 100, layoutOffset is 30 and deltaScroll is 30.
	 * That is below 99 and above 1, and the text is not empty, so the result is 30.
	 */
	public final int computeCaretScroll(float pxDelta)
	{
		int targetScroll = 0;

		float layoutOffset = Math.max(0.5f, pxDelta - 0.5f);
		float deltaScroll = layoutOffset - getScrollX();		
		int layoutWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

		// A caret at least layoutWidth - 1 past the scroll snaps to the right edge of the visible
		// area, and one within a pixel of the scroll stays at the scroll.
		if (deltaScroll >= layoutWidth - 1)
		{
			targetScroll = getScrollX() + layoutWidth;
		}
		else if (Math.abs(deltaScroll) <= 1)
		{
			targetScroll = getScrollX();
		}
		else if (TextUtils.isEmpty(getText()) && 1024 * 1024 - getScrollX() <= layoutWidth + 1 && layoutOffset <= 1)
		{
			targetScroll = getScrollX();
		}
		else
		{
			targetScroll = (int)layoutOffset;
		}
		return targetScroll;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Hidden fields and fields with touch disabled do not take touches.
		return touchEnabled && getVisibility() == VISIBLE && super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int pointersCount = event.getPointerCount();
		int action = (event.getActionMasked());
		int actionIndex = event.getActionIndex();
		long eventTime = event.getEventTime();

		// The shift turns view coordinates into screen coordinates less the status bar. For
		// example rawY 500, y 20 and a 60 px bar give deltaY 420, so a pointer at y 20 maps to
		// 440.
		float deltaX = (event.getRawX() - event.getX());
		float deltaY = (event.getRawY() - event.getY()) - Utils.getStatusBarHeight();

		switch (action)
		{
			case MotionEvent.ACTION_POINTER_UP:
				handlePointerUp(event);
				break;

			// A new gesture resets the drag state, stops any fling and records where the view is
			// on screen.
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX() + deltaX;
				lastY = event.getY() + deltaY;

				activePointerId = event.getPointerId(0);
				this.downTime = eventTime;

				accumX = accumY = 0;
				velocityTracker.reset(eventTime);

				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}

				touchCancelled = scrollIntercepted = dragged = false;
				touchActive = true;

				getLocationOnScreen(viewLocation);
				break;

			case MotionEvent.ACTION_MOVE:

				if (activePointerId != -1)
				{
					int activePointerIndex = event.findPointerIndex(activePointerId);
					float eventX = event.getX(activePointerIndex) + deltaX;
					float eventY = event.getY(activePointerIndex) + deltaY;

					// scrollByDelta moves nothing itself; it only decides whether this drag
					// belongs to the field, and the superclass handling below performs the scroll.
					scrollByDelta(eventX - lastX, eventY - lastY, eventTime);

					velocityTracker.addMovement(eventTime, eventX - lastX, eventY - lastY);
					lastX = eventX;
					lastY = eventY;
				}

				break;

			case MotionEvent.ACTION_UP:

				if (activePointerId != -1) {

					int activePointerIndex = event.findPointerIndex(activePointerId);
					float eventX = event.getX(activePointerIndex) + deltaX;
					float eventY = event.getY(activePointerIndex) + deltaY;

					velocityTracker.addMovement(eventTime, eventX - lastX, eventY - lastY);

					// Velocities are negated because content scrolls opposite to the finger.
					startFling(-(int)velocityTracker.getXVelocity(), -(int)velocityTracker.getYVelocity(), eventTime);

					lastX = eventX;
					lastY = eventY;
				}
				// fall through

			case MotionEvent.ACTION_CANCEL:
				// Also reached from ACTION_UP, so both end the tracked gesture.
				activePointerId = -1;
				velocityTracker.clear();
				dragged = false;
				break;
		}

		// Touches are forwarded to the native view unless a drag the field has claimed is
		// scrolling. The event on which scrollIntercepted is first set is still forwarded, but as
		// ACTION_CANCEL, and clearing touchActive then stops forwarding until the next
		// ACTION_DOWN.
		if (nativeView != 0 && touchActive && !(dragged && scrollEnabled && !scrollIntercepted)) // trigger touch event on native view
		{
			for (int i = 0; i < pointersCount; i++)
			{
				// The static pointer arrays are reused for every event.
				pointerIds[i] = event.getPointerId(i);
				pointerXs[i] = event.getX(i) + deltaX;
				pointerYs[i] = event.getY(i) + deltaY;
			}
			
			if (scrollIntercepted)
			{
				action = MotionEvent.ACTION_CANCEL;
				scrollIntercepted = false;
				touchActive = false;
			}
			
			// Id of the pointer that caused this action; for ACTION_MOVE the action index is 0.
			int touchId = pointerIds[actionIndex];
			UIView.NativeOnTouchEvent(nativeView, action, event.getEventTime(), touchId, pointersCount, pointerIds, pointerXs, pointerYs, false);
		}

		// If the view moved on screen since ACTION_DOWN, for example because its container
		// scrolled, the superclass receives a synthetic cancel and later events skip it until a
		// new down. Throwables from the superclass make the event unhandled.
		if (!touchCancelled) 
		{
			int location[] = new int[2];
			getLocationOnScreen(location);
			
			try
			{
				if (touchActive && (viewLocation[0] != location[0] || viewLocation[1] != location[1]))
				{
					activePointerId = -1;
					velocityTracker.clear();

					dragged = false;
					touchCancelled = true;

					MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
					super.onTouchEvent(cancelEvent);
					cancelEvent.recycle();

					return false;
				}
				return super.onTouchEvent(event);
			} catch(Throwable e) {
				return false;
			}
		}
		return false;
	}
	
	public void handlePointerUp(MotionEvent event)
	{
		// When the tracked pointer lifts, tracking moves to the other of the first two pointers
		// and the velocity history restarts.
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int pointerId = event.getPointerId(pointerIndex);

		if (pointerId == activePointerId)
		{
			int newPointerIndex = (pointerIndex == 0) ? 1 : 0;

			lastX = event.getX(newPointerIndex);
			lastY = event.getY(newPointerIndex);

			activePointerId = event.getPointerId(newPointerIndex);
			velocityTracker.reset(event.getEventTime());
		}
	}

	/**
	 * dragged becomes true once movement passes the slop or the tap timeout while the field can
	 * scroll; scrollIntercepted marks that the native view still owes a cancel.
	 */
	public boolean dragged, scrollIntercepted;
	
	/**
	 * A positive delta (finger moving right or down) needs content scrolled past the start. For
	 * example, single-line with range 50, scrollX 50 and deltaX -5 gives 50 - 50 = 0, so it cannot
	 * scroll. While scrollable the parent is told not to intercept and true is returned even
	 * before the drag threshold; otherwise dragged is reset.
	 */
	public boolean shouldConsumeScroll(float deltaX, float deltaY, int scrollRangeX, int scrollRangeY, long eventTime)
	{
		boolean canScroll = false;

		if (multiLine && scrollRangeY > 0 && deltaY != 0) {
			canScroll = deltaY > 0 ? (getScrollY() > 0) : (scrollRangeY - getScrollY() > 0);
		}
		else if (!multiLine && scrollRangeX > 0 && deltaX != 0) {
			canScroll = (deltaX > 0) ? (getScrollX() > 0) : (scrollRangeX - getScrollX() > 0);
		}

		if (canScroll && scrollEnabled) {

			// disable scroll for parent container
			ViewParent container = getParent();
			if (container != null) container.requestDisallowInterceptTouchEvent(true);

			if (!dragged)
			{
				accumX += deltaX;
				accumY += deltaY;

				if (Math.abs(accumX) > touchSlop ||
					Math.abs(accumY) > touchSlop || 
					eventTime - downTime > ViewConfiguration.getTapTimeout())
				{
					dragged = scrollIntercepted = true;
				}
			}
			
			return true;
		}

		dragged = false;
		return false;
	}
	
	public void scrollByDelta(float deltaX, float deltaY, long eventTime)
	{
		Layout layout = getLayout();
		
		if (layout != null)
		{
			// Multi-line fields scroll over the layout width, single-line fields over the width of
			// their first line. Range is content size minus inner size, negative when the content
			// fits.
			int scrollWidth = multiLine ? layout.getWidth() : (int)layout.getLineWidth(0);
			int scrollHeight = layout.getHeight();

			int horizontalRange = scrollWidth - (getWidth() - getPaddingRight() - getPaddingLeft());
			int verticalRange = scrollHeight - (getHeight() - getPaddingBottom() - getPaddingTop());

			shouldConsumeScroll(deltaX, deltaY, horizontalRange, verticalRange, eventTime);
		}
	}
	
	/**
	 * Uses the same direction test as dragging, with signs flipped back, so a fling starts only
	 * toward a side the field can still scroll.
	 */
	public void startFling(int velX, int velY, long eventTime)
	{
		// start new fling only if touch velocity not zero
		if (velX != 0 || velY != 0)
		{
			Layout layout = getLayout();
			if (layout != null)
			{
				int scrollWidth = multiLine ? layout.getWidth() : (int)layout.getLineWidth(0);
				int scrollHeight = layout.getHeight();

				int horizontalRange = scrollWidth - (getWidth() - getPaddingRight() - getPaddingLeft());
				int verticalRange = scrollHeight - (getHeight() - getPaddingBottom() - getPaddingTop());

				// the fling runs against the finger, whose direction shouldConsumeScroll checks
				if (shouldConsumeScroll(-velX, -velY, horizontalRange, verticalRange, eventTime))
				{
					// Negative ranges clamp to 0, so a dimension whose content fits does not move.
					scroller.fling(getScrollX(), getScrollY(), velX, velY, 0 , Math.max(0, horizontalRange), 0, Math.max(0, verticalRange));
					invalidate();
				}
			}
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// A multi-line field with scrolling disabled ignores scroll requests, while single-line
		// fields always scroll.
		if (scrollEnabled || !multiLine)
		{
			super.scrollTo(x, y);
		}
	}

	@Override
	public void computeScroll()
	{
		if (scrollEnabled || !multiLine)
		{
			super.computeScroll();

			// Advances a running fling one step and keeps redrawing until the Scroller finishes.
			if (scroller.computeScrollOffset())
			{
				super.scrollTo(scroller.getCurrX(), scroller.getCurrY());
				postInvalidate();
			}
		}
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback)
	{
		// Wraps the callback so the menu comes from native code, and keeps the mode so detaching
		// or removal can finish it.
		return actionMode = super.startActionMode(new ActionModeCallbackWrapper(callback));
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type)
	{
		return actionMode = super.startActionMode(new ActionModeCallbackWrapper(callback), type);
	}

	/**
	 * Scratch arrays shared by every editor for the pointer data passed to
	 * UIView.NativeOnTouchEvent.
	 */
	public static int[] pointerIds = new int[10];
	public static float[] pointerXs = new float[10];
	public static float[] pointerYs = new float[10];

	@Override
	public void traceViews(int depth)
	{
		// Debug line prefixed with one bar per depth level, showing the handle in hex, the
		// visibility and the layout edges.
		String log = "";

		for (int i = 0; i < depth; i++)
		{
			log += "|";
		}

		log += depth + ": " + this + ", NView=0x" + Long.toHexString(nativeView) + " vis=" + getVisibility() + ", rect=" + getLeft() + "," + getTop() + "," + getRight() + "," + getBottom();
		Utils.logDebug(log);
	}

	@Override
	public void draw(Canvas canvas)
	{
		// The canvas is saved only when a border will be drawn, so the clip can be removed before
		// the stroke is painted over the edge.
		int saveCount = 0;

		if (clipEnabled)
		{
			int scrollX = getScrollX(), scrollY = getScrollY();

			if (strokeWidth > 0 && Color.alpha(borderColor) != 0)
			{
				saveCount = canvas.save();
			}

			if (cornerRadius > 0)
			{					
				// The clip is inset by half the stroke and shifted by the scroll, because the
				// canvas is translated by it. With stroke 2, width 100 and scrollX 0 it spans x 1
				// to 99.
				float left = scrollX + strokeWidth / 2.0f;
				float top = scrollY + strokeWidth / 2.0f;
				float right = scrollX + getWidth() - strokeWidth / 2.0f;
				float bottom = scrollY + getHeight() - strokeWidth / 2.0f;

				try
				{
					Path path = Utils.roundedRectPath(left, top, right, bottom, cornerRadius);
					canvas.clipPath(path);
				}
				catch (UnsupportedOperationException ex)
				{
					// path clipping is not supported: fall back to square corners
					setCornerRadius(0);
					// setCornerRadius(0) runs before the flag is cleared, since setCornerRadius
					// does nothing once it is false. Clearing the static flag switches every
					// editor to square corners.
					roundCornersSupported = false;

					canvas.clipRect(left, top, right, bottom);
				}						
			}
			else
			{
				float halfStroke = strokeWidth / 2.0f;
				canvas.clipRect(scrollX + halfStroke, scrollY + halfStroke, scrollX + getWidth() - halfStroke, scrollY + getHeight() - halfStroke);
			}
		}

		super.draw(canvas);

		if (strokeWidth > 0 && Color.alpha(borderColor) != 0)
		{
			if (clipEnabled)
			{
				canvas.restoreToCount(saveCount);
			}

			// The stroke is drawn after the text, centred on the inset rectangle so its full width
			// stays inside the view.
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setColor(borderColor);				

			int scrollX = getScrollX(), scrollY = getScrollY();
			float halfStroke = strokeWidth / 2.0f;

			sharedRect.set(scrollX + halfStroke, scrollY + halfStroke, scrollX + getWidth() - halfStroke, scrollY + getHeight() - halfStroke);

			if (cornerRadius > 0)
			{
				canvas.drawRoundRect(sharedRect, cornerRadius, cornerRadius, strokePaint);
			}
			else
			{
				canvas.drawRect(sharedRect, strokePaint);
			}				
		}
	}

	public int focusDirection 	= View.FOCUS_DOWN;
	public Rect focusRect 		= null;

	/**
	 * Calling with false does nothing. The viewClicked call is made by reflection and any failure
	 * is ignored before the keyboard is requested.
	 */
	public final void showKeyboard(boolean show)
	{
		InputMethodManager imm;

		if (show && (imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)) != null)
		{
			try
			{
				InputMethodManager.class.getMethod("viewClicked", View.class).invoke(imm, this);
			}
			catch (Throwable e)
			{

			}

			imm.showSoftInput(this, 0);
		}
	}

	/**
	 * Hides the keyboard only when the IME is serving this view, so another field's keyboard is
	 * left open.
	 */
	public final void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null)
		{
			if (imm.isActive(this))
			{	
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	/**
	 * Replaces the selection toolbar's menu with native-supplied items, sends clicks to native
	 * code, and gives the toolbar a rectangle around the caret or selection extended downward by
	 * 22 dp.
	 */
	public class ActionModeCallbackWrapper implements App.IActionModeCallback2, ActionMode.Callback
	{
		public final Path selectionPath = new Path();
		public final RectF selectionBounds = new RectF();

		public final ActionMode.Callback wrappedCallback;
		public final int insetPx;

		public ActionModeCallbackWrapper(ActionMode.Callback callback)
		{
			wrappedCallback = callback;
			insetPx = Utils.dpToPx(getContext(), 22);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// pass action mode creation to the wrapped callback
			if (wrappedCallback != null)
			{
				wrappedCallback.onCreateActionMode(mode, menu);
			}

			// replace default items with the native ones
			menu.clear();

			// Texts and ids are parallel arrays from native code, and the id array must be at
			// least as long as the text array. Every ampersand is removed from the labels, so
			// "&Copy" becomes "Copy".
			String[] menuTexts = getContextMenuTexts(nativeView);

			if (menuTexts != null)
			{
				int[] menuIds = getContextMenuIds(nativeView);

				for (int i = 0; i < menuTexts.length; i++) 
				{
					menu.add(0, menuIds[i], 0, menuTexts[i].replaceAll("&", "")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returns without delegating, so the native items built on creation stay unchanged.
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			dispatchActionItemClicked(nativeView, item.getItemId());
			// Each click is reported to native code and closes the toolbar.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// pass action mode destroy to the wrapped callback
			if (wrappedCallback != null)
			{
				wrappedCallback.onDestroyActionMode(mode);
			}

			// Cleared so detach and removal do not finish a mode that has already ended.
			actionMode = null;
		}

		@Override
		public void onGetContentRect(ActionMode mode, View view, Rect outRect)
		{
			// A wrapped callback that has its own onGetContentRect supplies the rectangle. If that
			// method is missing or throws, the rectangle is computed here from the layout.
			if (UIEdit.this.equals(view))
			{
				if (wrappedCallback != null) {
					try {
						wrappedCallback.getClass().getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class).invoke(wrappedCallback, mode, view, outRect);
						return;
					}
					catch(Throwable e) {}
				}

				Layout layout = UIEdit.this.getLayout();
				if (layout != null)
				{
					// If text is not selected set caret bounds
					if (UIEdit.this.getSelectionStart() == UIEdit.this.getSelectionEnd())
					{
						// With no selection the rectangle is zero-width at the caret, from its
						// line's top to the next line's top plus the inset.
						int lineIndex = layout.getLineForOffset(UIEdit.this.getSelectionStart());

						float caretX = caretScrollFor(UIEdit.this, layout.getPrimaryHorizontal(UIEdit.this.getSelectionStart()));

						selectionBounds.set(
							caretX,
							layout.getLineTop(lineIndex),
							caretX,
							layout.getLineTop(lineIndex + 1) + insetPx);
					}
					else
					{
						// If text is selected set selection bounds
						selectionPath.reset();
						layout.getSelectionPath(UIEdit.this.getSelectionStart(), UIEdit.this.getSelectionEnd(), selectionPath);

						selectionPath.computeBounds(selectionBounds, true);

						// extend below the selection so the popup appears under it
						selectionBounds.bottom += insetPx;
					}

					// Moves layout coordinates into view coordinates; floor and ceil keep
					// fractional bounds inside the integer rectangle.
					float offsetX = UIEdit.this.getCompoundPaddingLeft() - UIEdit.this.getScrollX();
					float offsetY = UIEdit.this.getExtendedPaddingTop() - UIEdit.this.getScrollY();

					outRect.set(
						(int)Math.floor(selectionBounds.left + offsetX),
						(int)Math.floor(selectionBounds.top + offsetY),
						(int)Math.ceil(selectionBounds.right + offsetX),
						(int)Math.ceil(selectionBounds.bottom + offsetY));
					return;
				}
			}

			// Without a layout, or for another view, the whole view is used, or an empty rectangle
			// when the view is null.
			if (view != null)
			{
				outRect.set(0, 0, view.getWidth(), view.getHeight());
			}
			else {
				outRect.set(0, 0, 0, 0);
			}
		}
	}

	/**
	 * Length limiter placed before the native filter. keep is the room left after removing the
	 * replaced range: with limit 10, 8 chars and 2 replaced, keep is 4, so inserting "hello"
	 * yields "hell".
	 */
	public class CharLimitFilter implements InputFilter
	{
		public int maxLength;

		public CharLimitFilter(int len)
		{
			this.maxLength = len;
		}

		public CharSequence filter(final CharSequence source, int start, int end, final Spanned dest, int dstart, int dend)
		{
			if (maxLength == 0)
			{
				return null;
			}

			int keep = maxLength - (dest.length() - (dend - dstart));
			// A single-line insert of more than two chars ending in a newline has that newline
			// dropped when the rest fits, and the flag records it. A limit of 0 returns before the
			// flag is written.
			boolean useTrailingShim = (!multiLine && (end - start) > 2 && source.charAt(end-1) == '\n');
			trailingNewline = useTrailingShim;

			if (keep <= 0)
			{
				return "";
			}
			else if (keep >= end - start)
			{
				return useTrailingShim ? source.subSequence(start, end-1) : null;
			}

			end = start + keep;

			// don't cut a surrogate pair in half
			if (Character.isHighSurrogate(source.charAt(end-1)) && --end == start)
			{
				return "";
			}
			else
			{
				return source.subSequence(start, end);
			}
		}
	}
	
	// shared objects for frequently accessed items
	public static RectF selectionBounds = new RectF();
	public static Path selectionPath = new Path();
	public static Rect lineBounds = new Rect();

	@Override
	public void onSelectionChanged(int selStart, int selEnd)
	{
		// Every selection move queues a sync, so native code sees the new caret.
		super.onSelectionChanged(selStart, selEnd);
		scheduleSync();		
	}

	public static int caretScrollFor(UIEdit target, float horizontalOffset)
	{
		return target.computeCaretScroll(horizontalOffset);
	}

	/**
	 * Text changes only queue a sync here; edits are reported by textWatcher.
	 */
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		scheduleSync();
	}

	public final void scheduleSync() {
		// Skipped while a layout is pending, since applyLayout calls this again once layout is
		// done. Removing before posting keeps at most one queued run.
		if (!isLayoutRequested()) {
			mainHandler.removeCallbacks(this);
			mainHandler.post(this);
		}
	}

	@Override
	public void run() {

		// Pending native text is applied first, so the report describes it.
		applyPendingText(getEditableText());

		int scrollX = getScrollX(), scrollY = getScrollY();
		int start = getSelectionStart(), stop = getSelectionEnd();

		// The bounds are ordered, since the selection start can come after its end.
		if (start > stop) {
			int t = stop;
			stop = start;
			start = t;
		}

		Layout layout = getLayout();

		// Nothing is reported while the text has no layout.
		if (layout != null)
		{
			// get caret preferred height
			int caretStartHeight = layout.getLineTop(layout.getLineForOffset(start) + 1) - layout.getLineTop(layout.getLineForOffset(start));
			int caretEndHeight = layout.getLineTop(layout.getLineForOffset(stop) + 1) - layout.getLineTop(layout.getLineForOffset(stop));

			int contentWidth = layout.getWidth();
			int contentHeight = layout.getHeight();
			
			if (start == stop) 
			{
				// compute current line for selection cursor
				layout.getLineBounds(layout.getLineForOffset(start), lineBounds);

				// update native view
				NativePostChanges(nativeView, scrollX, scrollY, start, stop, contentWidth, contentHeight, lineBounds.left, lineBounds.top, lineBounds.right, lineBounds.bottom, caretStartHeight, caretEndHeight);					
			}
			else 
			{
				// A range selection reports the bounding box of its highlight path instead of one
				// line's bounds.
				selectionPath.reset();
				layout.getSelectionPath(start, stop, selectionPath);
				selectionPath.computeBounds(selectionBounds, true);

				NativePostChanges(nativeView, scrollX, scrollY, start, stop, contentWidth, contentHeight, selectionBounds.left, selectionBounds.top, selectionBounds.right, selectionBounds.bottom, caretStartHeight, caretEndHeight);
			}
		}	
	}

	/**
	 * Runs after the length limiter, so native code sees the text already truncated; null keeps it
	 * and an empty string rejects the edit.
	 */
	@Override 
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// the native view decides whether the change is accepted
		boolean acceptText = NativeOnFilter(nativeView, TextUtils.substring(source, start, end), dstart, dend);
		return acceptText ? null : "";
	}

	/**
	 * Called from native code. It is bracketed by detachFilters and attachFilters, so values set
	 * here, including the text, bypass the length limit, the native veto and the text watcher.
	 * Integer arguments of -1 mean no change.
	 */
	@Keep
	public void doEditSync(boolean updTextColor, int textColor,
		String value, Typeface font, float fontSize,
		boolean updHorAlign, int horAlign,
		boolean updSelRange, int selStart, int selEnd,
		boolean updMaxLength, int maxLength,
		boolean updFocus, boolean focus,
		boolean updMultiLine, boolean isMultiLine,
		boolean updPasswordMode, boolean passwordMode,
		String hint,
		boolean updScrollEnabled, boolean scrollEnabled,
		boolean updSecureTextEntry, boolean secureTextEntry,
		int capKind, int autofillHint, int inputText, int autoEnable, int contentType, int retKind)
	{
		// prevent recursive input filtering
		detachFilters();

		if (updTextColor)
		{
			setTextColor(textColor);
		}

		// Font and size change together and only when a font is passed; the size is in pixels.
		if (font != null)
		{
			// update font settings
			setTypeface(font);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}

		if (updHorAlign)
		{
			setGravityInternal(horAlign);
		}

		if (retKind != -1) {
			setReturnKeyAction(retKind);
		}

		boolean updateContentType = false;

		if (updSecureTextEntry)
		{
			secureMode = secureTextEntry;

			updateContentType = true;
		}

		if (contentType != -1)
		{
			this.contentType = contentType;

			updateContentType = true;
		}

		if (capKind != -1)
		{
			capitalizationMode = capKind;

			updateContentType = true;
		}

		// Autofill hints exist only on Android O and later.
		if (autofillHint != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			setAutofillHint(autofillHint);
		}

		if (updPasswordMode)
		{
			password = passwordMode;
			updateContentType = true;
		}

		if (inputText != -1)
		{
			inputTypeIndex = inputText;
			updateContentType = true;
		}

		if (updMultiLine)
		{
			multiLine = isMultiLine;
			updateContentType = true;
			
			// Single-line fields get a horizontal fading edge and select all their text on focus.
			setHorizontalFadingEdgeEnabled(!isMultiLine);
			setSelectAllOnFocus(!isMultiLine);
		}

		if (updateContentType)
		{
			int inputType = getInputType();
			// The type is rebuilt from all stored settings, so changing one keeps the others, and
			// it is applied only when it differs.
			int newInputType = buildInputType(multiLine, this.contentType, capitalizationMode, password, inputTypeIndex);
	
			if (newInputType != inputType)
			{
				setInputType(newInputType);
			}
		}
	
		// A single-line field keeps its previous scrollEnabled value.
		if (updScrollEnabled && multiLine)
		{
			this.scrollEnabled = scrollEnabled;
		}

		if (updMultiLine || updScrollEnabled)
		{
			setVerticalScrollBarEnabled(this.scrollEnabled && multiLine);
			setVerticalFadingEdgeEnabled(this.scrollEnabled && multiLine);
		}

		// The limit is stored before the text is set, but the text itself is set while filters are
		// detached, so it is not truncated.
		if (updMaxLength)
		{
			setMaxLength(maxLength);
		}

		if (value != null)
		{
			// set text value
			setText(value);
		}

		// to prevent replace hint by empty string
		if (hint != null)
		{
			// An empty hint clears it, and a non-empty hint also resets the hint colour to a fixed
			// value.
			if (hint.length() > 0)
			{
				setHint(hint);
				setHintTextColor(0xFFC8C8C8);
			}
			else
			{
				setHint(null);
			}
		}

		if (updSelRange)
		{
			// set selection range
			try
			{
				// Out-of-range indexes throw, and the exception is printed rather than propagated.
				setSelection(selStart, selEnd);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		if (updFocus)
		{
			if (focus)
			{
				// getFocus is the only path that grants focus, since requestFocus refuses fields
				// not already focused.
				getFocus();
			}
			else
			{
				dismissFocus();
			}
		}

		// attach previously used native filter
		attachFilters();
	}

	/**
	 * Repeated codes are skipped. Codes outside 0 to 18 are stored but leave the hints unchanged.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void setAutofillHint(int autofillHint) {
		if (autofillHint == autofillMode) return;
		autofillMode = autofillHint;
		switch (autofillHint) {
			case 0: setAutofillHints(""); break;
			case 1: setAutofillHints("name"); break;
			case 2: setAutofillHints("personGivenName"); break;
			case 3: setAutofillHints("personFamilyName"); break;
			case 4: setAutofillHints("personMiddleName"); break;
			case 5: setAutofillHints("personNamePrefix"); break;
			case 6: setAutofillHints("personNameSuffix"); break;
			case 7: setAutofillHints("streetAddress"); break;
			case 8: setAutofillHints("addressLocality"); break;
			case 9: setAutofillHints("addressRegion"); break;
			case 10: setAutofillHints("addressCountry"); break;
			case 11: setAutofillHints("postalCode"); break;
			case 12: setAutofillHints("username"); break;
			case 13: setAutofillHints("password"); break;
			case 14: setAutofillHints("newPassword"); break;
			case 15: setAutofillHints("smsOTPCode"); break;
			case 16: setAutofillHints("emailAddress"); break;
			case 17: setAutofillHints("phone"); break;
			case 18: setAutofillHints("creditCardNumber"); break;
		}
	}

	public ActionMode actionMode;

	/**
	 * The keyboard is hidden even for an unfocused field; true comes back only when the field had
	 * focus and App.clearFocusForView succeeded.
	 */
	public boolean dismissFocus()
	{
		hideKeyboard();
		return (hasFocus()) && App.clearFocusForView(this);
	}

	/**
	 * Maps return-key codes to IME actions: 3 and 7 both give NEXT. Unmapped codes such as 2 leave
	 * the action bits 0, and the other IME option flags are kept.
	 */
	public void setReturnKeyAction(int actionCode) {

		int imeOptions = getImeOptions();
		int userOptions = 0;

		switch (actionCode) {

		case 1: userOptions = EditorInfo.IME_ACTION_GO; break;
		case 3:
		case 7: userOptions = EditorInfo.IME_ACTION_NEXT; break;
		case 4: userOptions = EditorInfo.IME_ACTION_SEARCH; break;
		case 5: userOptions = EditorInfo.IME_ACTION_SEND; break;
		case 6: userOptions = EditorInfo.IME_ACTION_DONE; break;
		}

		// Clear default action bits
		// \sa EditorInfo.IME_MASK_ACTION
		imeOptions &= ~EditorInfo.IME_MASK_ACTION;
		imeOptions = imeOptions | userOptions;

		setImeOptions(imeOptions);
	}

	/**
	 * Combines class, flags and variation. For keyboard type 0, capitalisation mode 2,
	 * single-line, no password and inputIndex 2, the result is text class with cap-sentences,
	 * auto-correct and the long-message variation. Capitalisation flags apply only to text class,
	 * and secureMode is read from the field rather than passed in.
	 */
	public int buildInputType(boolean isMultiLine, int keyboardType, int capMode, boolean isPassword, int inputIndex) {

		int inputClass = InputType.TYPE_CLASS_TEXT;
		int inputAddon = 0;
		int inputAppMode = InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;

		switch (keyboardType) {

		case 2: inputAppMode = InputType.TYPE_TEXT_VARIATION_URI; break;
		case 3: inputAppMode = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
		case 4:
			inputClass = InputType.TYPE_CLASS_PHONE;
			inputAppMode = 0;
			break;
		case 5:
			inputClass = InputType.TYPE_CLASS_NUMBER;
			inputAddon = InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;
		}

		if (inputClass == InputType.TYPE_CLASS_TEXT)
		{
			switch (capMode) {

			case 1: inputAddon |= InputType.TYPE_TEXT_FLAG_CAP_WORDS; break;
			case 2: inputAddon |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; break;
			case 3: inputAddon |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS; break;
			}
		}

		if (isMultiLine)
		{
			inputAddon |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}

		if (isPassword) 
		{
			if (inputClass == InputType.TYPE_CLASS_TEXT)
			{
				inputAppMode = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
			else if (inputClass == InputType.TYPE_CLASS_NUMBER)
			{
				inputAppMode = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			}
		}
		else if (inputClass == InputType.TYPE_CLASS_TEXT)
		{
			if (secureMode || inputIndex == 1) {
				inputAddon |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			} else if (inputIndex == 2) {
				inputAddon |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
			}
		}

		return inputClass | inputAddon | inputAppMode;
	}
}
