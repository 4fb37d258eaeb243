/*
 * Stand-in for the native engine: its work pump. The callbacks that run the engine's work items,
 * timers, UI-thread calls and hourglass sync are recorded in the engine log with the thread they
 * ran on (the last argument), as the engine's pump would see them.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIThread")
public class ShadowUIThread {
    @Implementation
    protected static void workItemCallback(long workItemHandle) {
        EngineLog.record("UIThread", "workItemCallback", workItemHandle, Thread.currentThread().getName());
    }

    @Implementation
    protected static void timerCallback(long timerHandle) {
        EngineLog.record("UIThread", "timerCallback", timerHandle, Thread.currentThread().getName());
    }

    @Implementation
    protected static void PerformOnSystemThread(long callBackData) {
        EngineLog.record("UIThread", "PerformOnSystemThread", callBackData, Thread.currentThread().getName());
    }

    @Implementation
    protected static void NativeHourglassSync() {
        EngineLog.record("UIThread", "NativeHourglassSync", Thread.currentThread().getName());
    }
}
