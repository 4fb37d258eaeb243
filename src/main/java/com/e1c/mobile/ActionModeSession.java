/*
 * Runs a floating text-selection action mode whose menu is drawn by an ActionModeOverlay. The
 * constructor records the anchor's screen position, and attach must run before any layout or hide
 * call, because it creates the presenter and the VisibilityState that every later step uses. When
 * invalidate runs, the callback prepares the menu and fills anchorRect; updateLayout then turns
 * that rectangle into screen coordinates, clips it to the window and passes it to the presenter.
 * VisibilityState gathers the reasons to hide (a timed hide, a pending relayout, being off screen,
 * lost focus) and shows the presenter only when none of them holds.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.view.menu.MenuBuilder;

import java.lang.reflect.Method;
import java.util.Arrays;

public class ActionModeSession extends android.view.ActionMode {

    /**
     * Keeps the hide flags for one presenter; refresh shows the presenter only while active, when
     * showing, pending and suppressed are all false and autoHide is true.
     */
    public final static class VisibilityState {

        public final ActionModeOverlay presenter;

        public boolean showing;
        public boolean autoHide;
        public boolean suppressed;
        public boolean pending;
        public boolean active;

        public VisibilityState(ActionModeOverlay presenter) {
            this.autoHide = true;
            this.presenter = presenter;
        }

        public void reset() {
            showing = false;
            pending = false;
            suppressed = false;
            // reset makes the state active again, so a presenter that was dismissed can be shown
            // again.
            autoHide = true;
            active = true;
        }

        public void dismiss() {
            // Clearing active first makes every later refresh a no-op, so a posted runnable that
            // fires after dismissal cannot show the presenter again.
            active = false;
            presenter.dismiss();
        }

        public void setShowing(boolean showing) {
            this.showing = showing;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }

        public void setSuppressed(boolean suppressed) {
            this.suppressed = suppressed;
        }

        public void setAutoHide(boolean autoHide) {
            this.autoHide = autoHide;
        }

        public void refresh() {
            if (active) {
                // Any one flag is enough to hide. For example, a hide(1000) call sets showing to
                // true and keeps the overlay hidden until hideRunnable clears it, even when layout
                // is settled.
                if (showing || pending || suppressed || !autoHide) {
                    presenter.hide();
                } else {
                    presenter.show();
                }
            }
        }


    }

    public final Context context;
    public final View anchorView;
    public final MenuBuilder menu;
    public final App.IActionModeCallback2 callback;

    public int type;
    public ActionModeOverlay presenter;
    public VisibilityState state;

    /**
     * windowRect, visibleRect and anchorLocation are screen coordinates; anchorRect holds whatever
     * the callback's onGetContentRect writes, before the offset is applied.
     */
    public final Rect windowRect;
    public final Rect lastWindowRect;
    public final Rect screenRect;
    public final Rect anchorRect;
    public final Rect visibleRect;
    public final Rect previousRect;
    public final int[] rootLocation;
    public final int[] anchorLocation;
    public final int[] lastAnchorLocation;

    /**
     * Extra pixels by which the visible rectangle may extend below the window bottom when it is
     * clipped in updateLayout.
     */
    public final int overstepping;

    /**
     * Posted 50 ms after a layout change; it ends the pending hide and re-evaluates visibility.
     */
    public final Runnable clearPendingRunnable = new Runnable() {

        @Override
        public void run() {
            state
                    .setPending(false);
            state
                    .refresh();
        }
    };

    /**
     * Posted by hide(duration); it ends the timed hide and re-evaluates visibility.
     */
    public final Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            state
                    .setShowing(false);
            state
                    .refresh();
        }
    };

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping: a rect with right
     * 100 and another with left 100 give true.
     */
    public static boolean rectsOverlap(Rect rect, Rect other) {
        return rect.left <= other.right && other.left <= rect.right && rect.top <= other.bottom && other.top <= rect.bottom;
    }

    public ActionModeSession(Context context, App.IActionModeCallback2 callback, View anchorView) {
        this.type = TYPE_FLOATING;
        this.context = context;
        this.callback = callback;
        menu = new MenuBuilder(context).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu
                .setCallback(new MenuBuilder.Callback() {

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {
                    }

                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        // Menu item selections go straight to the action-mode callback, with this
                        // session as the mode.
                        return ActionModeSession.this.callback
                                .onActionItemClicked(ActionModeSession.this, item);
                    }

                });
        anchorRect = new Rect();
        visibleRect = new Rect();
        previousRect = new Rect();
        anchorLocation = new int[2];
        lastAnchorLocation = new int[2];
        rootLocation = new int[2];
        windowRect = new Rect();
        lastWindowRect = new Rect();
        screenRect = new Rect();
        this.anchorView = anchorView;
        // Records the anchor's starting position so that the first updateAnchorPosition call has
        // values to compare against.
        this.anchorView.getLocationOnScreen(anchorLocation);
        this.anchorView.getRootView().getLocationOnScreen(rootLocation);
        this.anchorView.getGlobalVisibleRect(windowRect);
        // The global visible rect is moved by the root view's screen origin, which puts the window
        // rectangle in screen coordinates.
        windowRect.offset(rootLocation[0], rootLocation[1]);
        final Resources res = this.context
                .getResources();
        overstepping = res
                .getDimensionPixelSize(R.dimen.st_bottom_overstepping);
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    public void attach(ActionModeOverlay presenter) {
        // Clicks in the overlay go through performItemAction, which reaches onMenuItemSelected
        // above and then the callback.
        this.presenter = presenter.setMenu(menu).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return menu.performItemAction(item, 0);
            }
        });
        state = new VisibilityState(this.presenter);
        state
                .reset();
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setTitle(int resId) {
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
    }

    @Override
    public void setSubtitle(int resId) {
    }

    @Override
    public void setCustomView(View view) {
    }

    /**
     * Lets the callback re-prepare the menu, then recomputes the content rect and the layout.
     */
    @Override
    public void invalidate() {
        callback
                .onPrepareActionMode(this, menu);
        invalidateContentRect();
    }

    @Override
    public void finish() {
        // Dismisses and cancels pending runnables before telling the callback, so no delayed
        // refresh can run against a destroyed mode.
        cancelCallbacks();
        callback.onDestroyActionMode(this);
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is created on every call.
        return new MenuInflater(context);
    }

    @Override
    public void invalidateContentRect() {
        callback
                .onGetContentRect(this, anchorView, anchorRect);
        updateLayout();
    }

    /**
     * Call this when the anchor may have moved; layout is redone only when the anchor's screen
     * position or the window rectangle has changed since the last change was recorded.
     */
    public void updateAnchorPosition() {
        anchorView
                .getLocationOnScreen(anchorLocation);
        anchorView
                .getRootView().getLocationOnScreen(rootLocation);
        anchorView
                .getGlobalVisibleRect(windowRect);
        windowRect.offset(rootLocation[0], rootLocation[1]);
        if (!Arrays
                .equals(anchorLocation, lastAnchorLocation) || !windowRect
                .equals(lastWindowRect)) {
            updateLayout();
            // The last-seen values are saved only after a change, so small moves are never lost
            // between calls.
            lastAnchorLocation[0] = anchorLocation[0];
            lastAnchorLocation[1] = anchorLocation[1];
            lastWindowRect
                    .set(windowRect);
        }
    }

    @Override
    public void hide(long duration) {
        // DEFAULT_HIDE_DURATION maps to 2000 ms; the cap then limits the delay, so 5000 becomes
        // 3000.
        if (duration == DEFAULT_HIDE_DURATION) {
            duration = 2000;
        }
        // 3 seconds is maximum for hiding
        duration = Math.min(3000, duration);
        // Dropping any earlier hide first means the newest call alone decides when the overlay
        // comes back.
        anchorView
                .removeCallbacks(hideRunnable);
        // A zero or negative duration ends any timed hide at once rather than scheduling one.
        if (duration <= 0) {
            hideRunnable
                    .run();
        } else {
            state
                    .setShowing(true);
            state
                    .refresh();
            anchorView
                    .postDelayed(hideRunnable, duration);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing window focus sets autoHide to false, which hides the overlay until focus returns.
        state
                .setAutoHide(hasFocus);
        state
                .refresh();
    }

    /**
     * Must run after attach, because it uses state and presenter.
     */
    public final void updateLayout() {
        visibleRect.set(anchorRect);
        ViewParent parent = anchorView
                .getParent();
        // On API 24 and later, the reflected getChildVisibleRect maps the rect through the parent
        // and is then shifted by the root's screen origin; on older versions or on any failure,
        // the rect is shifted by the anchor's own screen location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && parent instanceof ViewGroup) {
            try {
                Method method = parent.getClass()
                        .getMethod("getChildVisibleRect", View.class, Rect.class, Point.class, boolean.class);
                method
                        .invoke(parent, anchorView, visibleRect, null, true);
                visibleRect
                        .offset(rootLocation[0], rootLocation[1]);
            } catch (Throwable e) {
                visibleRect
                        .offset(anchorLocation[0], anchorLocation[1]);
            }
        } else {
            visibleRect
                    .offset(anchorLocation[0], anchorLocation[1]);
        }
        if (isOnScreen()) {
            // Drop "suppressed" state.
            state
                    .setSuppressed(false);
            // Clips to the window, letting the bottom extend by overstepping. With a window bottom
            // of 1000, an overstepping of 24 and a visible bottom of 1050, the result is 1024.
            visibleRect
                    .set(Math.max(visibleRect.left, windowRect.left), Math
                            .max(visibleRect.top, windowRect.top), Math.min(visibleRect.right, windowRect.right), Math
                            .min(visibleRect.bottom, windowRect.bottom + overstepping));
            if (!visibleRect
                    .equals(previousRect)) {
                // Each change restarts a 50 ms pending hide, so the overlay stays hidden while the
                // rect keeps moving and appears 50 ms after the last change.
                anchorView
                        .removeCallbacks(clearPendingRunnable);
                state
                        .setPending(true);
                anchorView
                        .postDelayed(clearPendingRunnable, 50);
                presenter
                        .setContentRect(visibleRect);
                presenter
                        .updateLayout();
            }
        } else {
            // Set "suppressed" state.
            state
                    .setSuppressed(true);
            // Storing an empty rect in previousRect makes the next on-screen pass count as a
            // change, which triggers a relayout.
            visibleRect
                    .setEmpty();
        }
        state
                .refresh();
        previousRect
                .set(visibleRect);
    }

    /**
     * The screen rect starts at 0,0 and uses the application display metrics; the visible rect
     * must overlap both the screen and the window.
     */
    public final boolean isOnScreen() {
        DisplayMetrics metrics = context
                .getApplicationContext().getResources().getDisplayMetrics();
        screenRect
                .set(0, 0, metrics.widthPixels, metrics.heightPixels);
        return rectsOverlap(visibleRect, screenRect) && rectsOverlap(visibleRect, windowRect);
    }

    public final void cancelCallbacks() {
        state
                .dismiss();

        anchorView
                .removeCallbacks(clearPendingRunnable);
        anchorView
                .removeCallbacks(hideRunnable);
    }

}
