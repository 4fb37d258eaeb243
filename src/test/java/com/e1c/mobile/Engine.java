package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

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
        view.doSync(true, true, true, true, false, 0, 0, false, 0, false, 0,
                true, 0, 0, w, h, true, cx, cy,
                false, 0, false, 0, 0, false, 0, false, false, 0, 0, 0, 0,
                false, null, null, false, 0, 0, 0, 0, 0, false, 0, 0, 0, 0,
                false, 0, false, false, false, 0, 0, false, false);
    }

    /** Lets posted work, layout and timers run for the given time. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A one-finger touch event at window coordinates, dispatched to the window as Android does. */
    static boolean touch(View window, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        boolean handled = window.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }
}
