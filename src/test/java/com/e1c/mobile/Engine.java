package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.util.ReflectionHelpers;

/** What the engine does to build a screen in the view tests: create views, sync their frames, let layout run. */
final class Engine {
    private Engine() {
    }

    /** UIEdit.create is private: the engine calls it through JNI. */
    static UIEdit edit(long handle) throws Exception {
        java.lang.reflect.Method create = UIEdit.class.getDeclaredMethod("create", long.class);
        create.setAccessible(true);
        return (UIEdit) create.invoke(null, handle);
    }

    /** doSync with interactive and enabled set and the frame centred at (cx, cy) sized w x h. */
    static void frame(IView view, float cx, float cy, float w, float h) {
        sync(view, 1, true, 2, true, 3, true, 4, true, 12, true, 15, w, 16, h, 17, true, 18, cx, 19, cy);
    }

    /**
     * doSync as the engine calls it: pairs of argument number (the 1-based position of
     * the parameter in IView.doSync, 1-55) and value;
     * every other argument false, 0 or null.
     */
    static void sync(IView view, Object... pairs) {
        Method doSync = null;
        for (Method m : IView.class.getMethods())
            if (m.getName().equals("doSync"))
                doSync = m;
        Class<?>[] types = doSync.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            args[i] = types[i] == boolean.class ? (Object) false : types[i] == int.class ? (Object) 0
                    : types[i] == float.class ? (Object) 0f : null;
        for (int i = 0; i < pairs.length; i += 2) {
            int n = (Integer) pairs[i] - 1;
            Object value = pairs[i + 1];
            args[n] = types[n] == float.class ? (Object) ((Number) value).floatValue() : value;
        }
        try {
            doSync.invoke(view, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets posted work, layout and timers run for the given time. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws a view as the window draws a frame (Robolectric's window sets no frame time itself). */
    static Bitmap draw(View view) {
        Object attachInfo = ReflectionHelpers.getField(view, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /** A one-finger touch event at window coordinates, dispatched to the window as Android does. */
    static boolean touch(View window, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        boolean handled = window.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }
}
