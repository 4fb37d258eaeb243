/*
 * Robolectric tests drive the engine-side view tree and check what Android and EngineLog report
 * for it. They cover building and reordering children with doSyncChildren, placing views with
 * Engine.frame, routing touches to the right view's handle, and an ad container's layout and
 * lifecycle forwarding. Each test calls Start.launch before creating views with handles, syncs
 * them under ShadowApp.content, frames them, and lets Engine.idle run layout before asserting.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.view.MotionEvent;
import android.view.View;

import engine.EngineLog;
import engine.ShadowApp;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewTreeTest {
    @Test
    public void engineBuildsLaysOutReordersAndDetachesTheTree() throws Exception {
        Start.launch();
        UIView content = ShadowApp.content;
        UIView box = (UIView) UIView.create(11);
        IView text = UIText.create(12);
        UIEdit edit = Engine.edit(13);
        IView web = UIWeb.create(14);
        IView spinner = UIActivityIndicator.create(15);
        content.doSyncChildren(new IView[] {box, text, edit, web, spinner});
        // Frames are centre x, centre y, width and height: the box spans x 60..140 and y 40..80,
        // and the edit's left edge is 200 - 120/2 = 140.
        Engine.frame(box, 100, 60, 80, 40);
        Engine.frame(edit, 200, 200, 120, 50);
        Engine.frame(web, 150, 400, 300, 200);
        Engine.idle(50);

        EngineLog.Call area = EngineLog.last("NativeOnDesktopVisibleAreaChanged");
        assertEquals("visible area reported", content.getWidth(), area.arg(0));
        assertEquals(5, content.getChildCount());
        assertEquals(80, box.getWidth());
        assertEquals(40, box.getHeight());
        assertEquals(60f, box.getX(), 0);
        assertEquals(40f, box.getY(), 0);
        assertEquals(120, edit.getWidth());
        assertEquals(140f, edit.getX(), 0);
        // WebView's frame is its provider's (none under Robolectric): only the position shows here
        assertEquals(300f, ((View) web).getY(), 0);

        // Syncing a shorter list drops edit, web and spinner and reorders what is left, so box
        // moves to index 1.
        content.doSyncChildren(new IView[] {text, box});
        assertEquals(2, content.getChildCount());
        assertSame(box, content.getChildAt(1));
        assertNull(edit.getParent());
        // detachNative zeroes the native handle and takes the view out of its parent, which leaves
        // only text under content.
        box.detachNative();
        assertEquals(0, box.getNativeView());
        assertNull(box.getParent());
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void touchesReachTheEngineFromViewsEditsAndWebViews() throws Exception {
        App app = Start.launch();
        View window = app.getWindow().getDecorView();
        UIView content = ShadowApp.content;
        // Framing the content at its own centre and size keeps it where it is, so that views
        // framed in content coordinates match window offsets.
        Engine.frame(content, content.getWidth() / 2f, content.getHeight() / 2f, content.getWidth(), content.getHeight());
        UIView box = (UIView) UIView.create(21);
        UIEdit edit = Engine.edit(22);
        IView web = UIWeb.create(23);
        content.doSyncChildren(new IView[] {box, edit, web});
        Engine.frame(box, 50, 50, 100, 100);
        Engine.frame(edit, 50, 250, 100, 100);
        Engine.frame(web, 50, 450, 100, 100);
        Engine.idle(50);
        int[] at = new int[2];
        content.getLocationInWindow(at);

        // Content-local (30,40) lies inside the box's 0..100 square, so the box's handle 21
        // receives the touch.
        assertTrue(Engine.touch(window, MotionEvent.ACTION_DOWN, at[0] + 30, at[1] + 40));
        EngineLog.Call down = EngineLog.last("NativeOnTouchEvent");
        assertEquals(21L, down.arg(0));
        assertEquals(MotionEvent.ACTION_DOWN, down.arg(1));
        // x is reported in window coordinates, while y is reported in content coordinates; arg 8
        // is false for plain views and true for the web view.
        assertArrayEquals(new float[] {at[0] + 30}, (float[]) down.arg(6), 0.5f);
        // y in the content's own coordinates, where the engine placed the view
        assertArrayEquals(new float[] {40}, (float[]) down.arg(7), 0.5f);
        assertEquals(false, down.arg(8));

        // The edit spans y 200..300, so content y 240 hits handle 22.
        Engine.touch(window, MotionEvent.ACTION_DOWN, at[0] + 30, at[1] + 240);
        assertEquals(22L, EngineLog.last("NativeOnTouchEvent").arg(0));
        assertArrayEquals(new float[] {240}, (float[]) EngineLog.last("NativeOnTouchEvent").arg(7), 0.5f);
        // Robolectric's WebView keeps a 0x0 frame, so the touch goes straight to it as Android's hit test
        // would, at the screen point where the web view's own point (30, 40) lies
        int[] onScreen = new int[2];
        ((View) web).getLocationOnScreen(onScreen);
        MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, onScreen[0] + 30, onScreen[1] + 40, 0);
        // The event is built at the screen point and shifted back by the view's screen position,
        // which gives the web view its own point (30,40). That point lies at content y 400 + 40 =
        // 440.
        press.offsetLocation(-onScreen[0], -onScreen[1]);
        ((View) web).dispatchTouchEvent(press);
        assertEquals(23L, EngineLog.last("NativeOnTouchEvent").arg(0));
        assertArrayEquals(new float[] {440}, (float[]) EngineLog.last("NativeOnTouchEvent").arg(7), 0.5f);
        assertEquals(true, EngineLog.last("NativeOnTouchEvent").arg(8));

        // a view the engine made non-interactive lets the touch through to the view under it
        Engine.sync(box, 1, true, 2, false);
        // The log is cleared so that the last NativeOnTouchEvent comes from this touch alone.
        EngineLog.clear();
        Engine.touch(window, MotionEvent.ACTION_DOWN, at[0] + 30, at[1] + 40);
        assertEquals(content.getNativeView(), EngineLog.last("NativeOnTouchEvent").arg(0));
    }

    @Test
    public void adContainerCentresTheAdAndHandsOnLifecycleNotices() throws Exception {
        App app = Start.launch();
        UIAdView container = (UIAdView) UIAdView.create(31);
        ShadowApp.content.doSyncChildren(new IView[] {container});
        View banner = new View(app) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                setMeasuredDimension(200, 50);
            }
        };
        // The banner always measures 200x50.
        container.setAdView(banner);
        Method layout = UIAdView.class.getDeclaredMethod("layoutAdView", int.class, int.class);
        layout.setAccessible(true);
        // layoutAdView is private and is reached by reflection. In a 300x100 container the banner
        // is centred at left (300-200)/2 = 50 and top (100-50)/2 = 25.
        layout.invoke(container, 300, 100);
        assertEquals(50, banner.getLeft());
        assertEquals(25, banner.getTop());

        new Instrumentation().callActivityOnStop(app);
        new Instrumentation().callActivityOnStart(app);
        // App stop and start are forwarded with the container's handle 31.
        assertEquals(31L, EngineLog.last("NativeOnAppStop").arg(0));
        assertEquals(31L, EngineLog.last("NativeOnAppStart").arg(0));
        container.detachNative();
        assertNull(banner.getParent());
        new Instrumentation().callActivityOnStop(app);
        // After detachNative the container no longer forwards notices, so the second stop adds no
        // call and the count stays at 1.
        assertEquals(1, EngineLog.calls("NativeOnAppStop").size());
    }
}
