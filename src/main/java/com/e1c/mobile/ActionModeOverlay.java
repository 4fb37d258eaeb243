/*
 * Shows a menu as a non-focusable popup placed against a screen rect that callers pass to
 * setContentRect. Callers set the menu and click listener, then call show. buildItems inflates one
 * view per visible item and splits the views between the main bar and the overflow panel. place
 * measures the whole content and computes a position, which show uses and which updateLayout and
 * togglePanel apply again while the popup is showing. After dismiss, show and updateLayout return
 * at once.
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Floating text-selection / context toolbar of an ActionModeSession: the menu's visible items in
 * one row above (or else below) the content rect, as many as fit the window's width; the rest go
 * to an overflow panel that the toggle at the row's end reveals.
 */
public class ActionModeOverlay {

    /**
     * The overflow panel: its items between a header and a footer, revealed by an animation on
     * the panel while the toggle is disabled.
     */
    public final static class PanelState {

        public final TextView toggle;
        public final View header;
        public final View footer;
        public final LinearLayout panel;
        public final LinearLayout items;
        /**
         * True while the overflow panel is expanded; togglePanel flips it, and buildItems closes
         * the panel when nothing overflows.
         */
        public boolean open;

        public PanelState(View root) {
            toggle = root.findViewById(R.id.overlay_toggle);
            header = root.findViewById(R.id.overlay_header);
            footer = root.findViewById(R.id.overlay_footer);
            panel = root.findViewById(R.id.overlay_panel);
            items = root.findViewById(R.id.overlay_items);
        }

        public static View getToggleView(PanelState p) {
            return p.toggle;
        }

        public static View getHeaderView(PanelState p) {
            return p.header;
        }

        public static View getFooterView(PanelState p) {
            return p.footer;
        }

        public static View getRevealTarget(PanelState p) {
            return p.panel;
        }

        /**
         * Turns the toggle back on; togglePanel's close branch does the same, so the toggle ends
         * enabled however the panel settles.
         */
        public static void onRevealFinished(PanelState p) {
            p.toggle.setEnabled(true);
        }

        /**
         * Drops any running reveal on the panel, so its scale stops applying.
         */
        public static void resetRevealState(PanelState p) {
            p.panel.clearAnimation();
        }
    }

    /**
     * Length of the reveal in milliseconds, as Animation.setDuration takes it.
     */
    public static final long REVEAL_DURATION = 150;

    public final App context;
    public final Window window;
    public final UIView root;
    public final View content;
    public final LinearLayout mainBar;
    public final PanelState panel;
    public final PopupWindow popup;
    /**
     * Rect to avoid, in screen coordinates; until setContentRect is called it is an empty rect at
     * the origin, and place positions against that.
     */
    public final Rect contentRect = new Rect();
    /**
     * Scratch rect that buildItems and place each refill with the window's visible display frame
     * before use.
     */
    public final Rect frame = new Rect();
    /**
     * Gap in pixels between the toolbar and the content rect, and between the row and each side of
     * the frame.
     */
    public final int margin;

    public MenuBuilder menu;
    public MenuItem.OnMenuItemClickListener listener;
    /**
     * Set by buildItems, so show builds the items only if nothing has built them yet.
     */
    public boolean built;
    public boolean dismissed;

    public ActionModeOverlay(App context, Window window, UIView root) {
        this.context = context;
        this.window = window;
        this.root = root;
        margin = context.getResources().getDimensionPixelSize(R.dimen.overlay_margin);
        // Inflated without a parent because the popup becomes its container.
        content = LayoutInflater.from(context).inflate(R.layout.action_mode_overlay, null);
        mainBar = content.findViewById(R.id.overlay_main);
        panel = new PanelState(content);
        panel.toggle.setText(R.string.overlay_more);
        panel.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable, so the window beneath keeps input focus; animation style 0 shows and
        // hides the popup without a window animation.
        popup.setFocusable(false);
        popup.setAnimationStyle(0);
    }

    public ActionModeOverlay setMenu(MenuBuilder menu) {
        this.menu = menu;
        return this;
    }

    public ActionModeOverlay setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The rect to keep clear, in screen coordinates.
     */
    public void setContentRect(Rect screenRect) {
        contentRect.set(screenRect);
    }

    public void updateLayout() {
        // Rebuilds the items for a changed menu or window width but moves only a showing popup; a
        // hidden one is placed at the next show.
        if (dismissed) {
            return;
        }
        buildItems();
        if (popup.isShowing()) {
            place();
        }
    }

    public void show() {
        // Needs a window token on root; without one the call does nothing, and a later show must
        // try again.
        if (dismissed || popup.isShowing() || root.getWindowToken() == null) {
            return;
        }
        if (!built) {
            buildItems();
        }
        int[] xy = place();
        popup.showAtLocation(root, Gravity.NO_GRAVITY, xy[0], xy[1]);
    }

    public void hide() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    public void dismiss() {
        // Set before hiding, so no later show or updateLayout can bring the popup back.
        dismissed = true;
        hide();
    }

    /**
     * Fills the row with the menu's visible items while they fit the window's width and the
     * panel with the rest; the toggle shows only when the panel has items.
     */
    public void buildItems() {
        built = true;
        // Keeps only the last child, and every item is later inserted before it at getChildCount()
        // - 1, so that child stays at the row's end.
        mainBar.removeViews(0, mainBar.getChildCount() - 1);
        panel.items.removeAllViews();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        // Width the row may use, e.g. a 1080-pixel frame with a 16-pixel margin gives 1048.
        int maxWidth = frame.width() - 2 * margin;
        // A null menu counts as empty: the row is cleared and the toggle hidden.
        int count = menu != null ? menu.size() : 0;
        // Indexed by menu position; hidden items leave null slots that the second loop skips.
        TextView[] views = new TextView[count];
        int total = 0;
        for (int i = 0; i < count; i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                views[i] = itemView(item);
                total += measuredWidth(views[i]);
            }
        }
        // Reserves the toggle's width only when the items cannot all fit. With items of 300, 400
        // and 500 and maxWidth 1048, the total of 1200 overflows; a 150-pixel toggle starts the
        // row at 150, 300 and 400 fit (850), and the 500 goes to the panel.
        int used = total <= maxWidth ? 0 : measuredWidth(panel.toggle);
        boolean overflow = false;
        for (int i = 0; i < count; i++) {
            if (views[i] == null) {
                continue;
            }
            int w = measuredWidth(views[i]);
            // After the first overflow, every later item goes to the panel, so menu order is kept.
            // An item wider than maxWidth still goes into the row when the row holds nothing but
            // its last child, so the row is not left without items.
            if (!overflow && (used + w <= maxWidth || mainBar.getChildCount() == 1)) {
                mainBar.addView(views[i], mainBar.getChildCount() - 1);
                used += w;
            } else {
                overflow = true;
                // Panel items span the panel's width but keep the height from the item layout.
                views[i].setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, views[i].getLayoutParams().height));
                panel.items.addView(views[i]);
            }
        }
        panel.toggle.setVisibility(overflow ? View.VISIBLE : View.GONE);
        if (!overflow && panel.open) {
            togglePanel();
        }
    }

    public TextView itemView(final MenuItem item) {
        // Inflated against mainBar without attaching, so the item gets LinearLayout params. Clicks
        // read listener when they happen, so a listener set after building still receives the
        // MenuItem.
        TextView v = (TextView) LayoutInflater.from(context)
                .inflate(R.layout.action_mode_overlay_item, mainBar, false);
        v.setText(item.getTitle());
        v.setEnabled(item.isEnabled());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMenuItemClick(item);
                }
            }
        });
        return v;
    }

    public static int measuredWidth(View v) {
        // With no constraints, this gives the view's natural width whatever parent it later gets.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return v.getMeasuredWidth();
    }

    /**
     * Opens the panel with a reveal (the panel grows down from its top) or closes it at once.
     */
    public void togglePanel() {
        panel.open = !panel.open;
        panel.toggle.setText(panel.open ? R.string.overlay_less : R.string.overlay_more);
        if (panel.open) {
            // INVISIBLE keeps the header's and footer's space in the layout but draws nothing.
            panel.header.setVisibility(View.INVISIBLE);
            panel.footer.setVisibility(View.INVISIBLE);
            panel.panel.setVisibility(View.VISIBLE);
            // Scales Y from 0 to 1 about the panel's top edge and leaves X unchanged, so the panel
            // grows downward.
            Animation reveal = new android.view.animation.ScaleAnimation(1f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            reveal.setDuration(REVEAL_DURATION);
            reveal.setAnimationListener(new RevealAnimationListener(panel));
            panel.panel.startAnimation(reveal);
        } else {
            // Closing cancels a reveal that is still running, so the panel never animates while
            // hidden.
            panel.panel.clearAnimation();
            panel.panel.setVisibility(View.GONE);
            panel.toggle.setEnabled(true);
        }
        // The content's size changes with the panel, so a showing popup is placed again.
        if (popup.isShowing()) {
            place();
        }
    }

    /**
     * Centres the toolbar over the content rect, above it if there is room in the window's
     * visible frame, else below it, else over its middle; moves a showing popup there.
     */
    public int[] place() {
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        // Centres on the content rect and clamps into the frame: with a frame from 0 to 1080, w
        // 400 and a centre of 1000, the centred x is 800, which is clamped to 1080 - 400 = 680.
        int x = Math.max(frame.left, Math.min(frame.right - w, contentRect.centerX() - w / 2));
        int y;
        // Above the rect when the toolbar plus the margin fits under the frame's top, e.g. top
        // 500, margin 16, h 120 gives y 364.
        if (contentRect.top - margin - h >= frame.top) {
            y = contentRect.top - margin - h;
        } else if (contentRect.bottom + margin + h <= frame.bottom) {
            y = contentRect.bottom + margin;
        } else {
            // Neither side has room, so the toolbar overlaps the rect's middle but never starts
            // above the frame.
            y = Math.max(frame.top, contentRect.centerY() - h / 2);
        }
        if (popup.isShowing()) {
            // Width and height of -1 keep the popup's current size and change only its position.
            popup.update(x, y, -1, -1);
        }
        return new int[] {x, y};
    }
}
