/*
 * Drives the floating toolbar that ActionModeOverlay shows for a view's context menu and for an
 * edit's text selection. Items are read from the overlay's main bar and clicked as its children.
 * Each click reaches the engine as a NativeActionItemClicked call carrying the item's code, and a
 * dismissal carries -1. The static helpers are package-visible so other tests can inspect the same
 * toolbar.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import engine.EngineLog;
import engine.ShadowApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
    /**
     * Idles 100 ms so the popup can appear, asserts it is showing, then collects the text of every
     * main bar child except the last, which is not an item.
     */
    static List<String> shownItems(App app) {
        Engine.idle(100);
        ActionModeOverlay overlay = app.actionModeOverlay;
        assertTrue("toolbar shown", overlay.popup.isShowing());
        List<String> items = new ArrayList<>();
        for (int i = 0; i < overlay.mainBar.getChildCount() - 1; i++)
            items.add(((TextView) overlay.mainBar.getChildAt(i)).getText().toString());
        return items;
    }

    static void click(App app, int index) {
        app.actionModeOverlay.mainBar.getChildAt(index).performClick();
    }

    static List<Object> clicks() {
        List<Object> ids = new ArrayList<>();
        // Argument 1 of each call is the code of the clicked item.
        for (EngineLog.Call call : EngineLog.calls("NativeActionItemClicked"))
            ids.add(call.arg(1));
        return ids;
    }

    @Test
    public void contextMenuReportsOneClickAndDismissalAsMinusOne() throws Exception {
        App app = Start.launch();
        UIView content = ShadowApp.content;
        // The content view is framed at its own size around its centre, so the box placed next has
        // room to lay out.
        Engine.frame(content, content.getWidth() / 2f, content.getHeight() / 2f, content.getWidth(), content.getHeight());
        UIView box = (UIView) UIView.create(301);
        content.doSyncChildren(new IView[] {box});
        Engine.frame(box, 100, 100, 200, 200);
        Engine.idle(50);

        // Codes 7 and 8 belong to the two items; the last array places the menu's content inside
        // the box.
        box.showContextMenu(new String[] {"Open", "Delete"}, new int[] {7, 8}, new int[] {10, 10, 60, 40});
        assertEquals(List.of("Open", "Delete"), shownItems(app));
        // Clicking the second item reports code 8, then the overlay is gone and the box no longer
        // holds an action mode.
        click(app, 1);
        assertEquals(List.of(8), clicks());
        assertNull("toolbar gone", app.actionModeOverlay);
        assertNull(box.actionMode);

        box.showContextMenu(new String[] {"Open"}, new int[] {7}, null);
        shownItems(app);
        int[] at = new int[2];
        content.getLocationInWindow(at);
        // A touch down inside the content, 50 px from its window origin, dismisses the toolbar,
        // and the engine receives -1 after the earlier 8.
        Engine.touch(app.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 50);
        assertEquals("a touch dismisses it", List.of(8, -1), clicks());
        assertNull(app.actionModeSession);

        // This content rectangle lies outside the 200×200 box, so the overlay exists but its popup
        // is not shown.
        box.showContextMenu(new String[] {"Open"}, new int[] {7}, new int[] {250, 250, 300, 300});
        Engine.idle(100);
        assertFalse("content outside the view: no toolbar", app.actionModeOverlay.popup.isShowing());
    }

    @Test
    public void editSelectionMenuHasTheEngineItemsAndClosesWithTheEdit() throws Exception {
        App app = UIEditTest.shownEdit(311, 300).getContext() instanceof App ? (App) App.sActivity : null;
        UIEdit edit = (UIEdit) ShadowApp.content.getChildAt(0);
        UIEditTest.editSync(edit, "Hello world", 0, null);
        edit.setSelection(0, 5);
        // The callback adds its own item, yet the toolbar below shows only Cut, Copy and Paste.
        ActionMode mode = edit.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) {
                menu.add("Android's own");
                return true;
            }

            public boolean onPrepareActionMode(ActionMode m, Menu menu) {
                return true;
            }

            public boolean onActionItemClicked(ActionMode m, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode m) {
            }
        }, ActionMode.TYPE_FLOATING);
        assertSame("kept to close it later", mode, edit.actionMode);
        assertEquals(List.of("Cut", "Copy", "Paste"), shownItems(app));
        click(app, 1);
        // Clicking Copy, the second item, reports code 2 and clears the edit's action mode.
        assertEquals(List.of(2), clicks());
        assertNull(edit.actionMode);

        // A null callback still brings the toolbar up.
        edit.startActionMode(null, ActionMode.TYPE_FLOATING);
        shownItems(app);
        // Removing the edit ends the session without reporting any further click.
        edit.removeFromParent();
        assertNull("closed with the edit", app.actionModeSession);
        assertEquals(List.of(2), clicks());
    }

    @Test
    public void itemsThatDoNotFitGoToTheOverflowPanelRevealedByTheToggle() throws Exception {
        App app = Start.launch();
        UIView box = (UIView) UIView.create(321);
        ShadowApp.content.doSyncChildren(new IView[] {box});
        Engine.frame(box, 100, 100, 200, 200);
        Engine.idle(50);
        // Twelve long names cannot all fit in the bar, so some move to the overflow panel; their
        // codes run from 40 to 51.
        String[] names = new String[12];
        int[] codes = new int[12];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Command number " + i;
            codes[i] = 40 + i;
        }
        box.showContextMenu(names, codes, null);
        shownItems(app);
        ActionModeOverlay.PanelState panel = app.actionModeOverlay.panel;
        assertEquals(android.view.View.VISIBLE, panel.toggle.getVisibility());
        int inPanel = panel.items.getChildCount();
        // Each item sits in exactly one place: the main bar (minus its last child) and the panel
        // together hold all twelve.
        assertEquals(names.length, app.actionModeOverlay.mainBar.getChildCount() - 1 + inPanel);

        // The toggle shows the panel and starts its reveal; idling 200 ms lets the reveal
        // animation finish.
        panel.toggle.performClick();
        assertEquals(android.view.View.VISIBLE, panel.panel.getVisibility());
        Engine.idle(200);
        assertEquals("reveal started", android.view.View.VISIBLE, panel.header.getVisibility());
        assertNull("reveal finished", panel.panel.getAnimation());
        assertTrue(panel.toggle.isEnabled());
        // The last panel item is the last command, so its click reports code 51.
        panel.items.getChildAt(inPanel - 1).performClick();
        assertEquals(List.of(51), clicks());
    }
}
