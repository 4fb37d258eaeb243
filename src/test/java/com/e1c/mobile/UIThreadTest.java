/*
 * Checks that the UIThread entry points reach the engine on the expected threads: a work item off
 * the main thread, a timer, two ucall values sent from other threads, and the hourglass sync on
 * the main thread. Callbacks arrive asynchronously, so the test polls EngineLog and then drains
 * the main looper. ShadowApp.reset runs after the test.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import engine.EngineLog;
import engine.ShadowApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIThreadTest {
    @After
    public void stop() {
        ShadowApp.reset();
    }

    @Test
    public void workItemsTimersAndUiCallsReachTheEngine() throws Exception {
        Start.launch();
        // The test runs on the main looper's thread, so this name is what the main-thread
        // callbacks must report.
        String main = Thread.currentThread().getName();
        UIThread.dispatchWorkItem(7);
        UIThread.dispatchTimer(8, 30);
        // two calls from engine threads before the UI thread runs: each value arrives once
        Thread a = new Thread(() -> UIThread.ucall(1));
        Thread b = new Thread(() -> UIThread.ucall(2));
        a.start();
        b.start();
        a.join();
        b.join();
        UIThread.syncHourglassOnUIThread();
        // Waits for both background callbacks, at most 500 × 10 ms = 5 s, then idles the main
        // looper so the posted ucalls and hourglass sync run.
        for (int i = 0; i < 500 && (EngineLog.last("timerCallback") == null || EngineLog.last("workItemCallback") == null); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(7L, EngineLog.last("workItemCallback").arg(0));
        assertNotEquals(main, EngineLog.last("workItemCallback").arg(1));
        assertEquals(8L, EngineLog.last("timerCallback").arg(0));
        List<Object> values = new ArrayList<>();
        for (EngineLog.Call call : EngineLog.calls("PerformOnSystemThread")) {
            values.add(call.arg(0));
            assertEquals(main, call.arg(1));
        }
        // The two threads race, so the order of arrival is undefined; sorting lets the test check
        // only that 1 and 2 each arrive once.
        values.sort(null);
        assertEquals(List.of(1L, 2L), values);
        assertEquals(main, EngineLog.last("NativeHourglassSync").arg(0));
    }
}
