/*
 * Runs native scheduling on Java threads. Work items and delayed timers run on a shared pool and
 * pass their handles back to native code. ucall and hourglass sync are posted to the activity's UI
 * thread. createExecutor must run before any dispatch, since dispatching uses the static executor
 * without a null check. shutdownExecutor waits up to ten seconds for tasks and then drops the
 * pool, so the next createExecutor builds a new one.
 */
package com.e1c.mobile;

import android.app.Activity;

import androidx.annotation.Keep;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class UIThread {
    public static ScheduledThreadPoolExecutor executor;
    public static UcallRunnable ucallTask = new UcallRunnable();

    private static native void workItemCallback(long workItemHandle);
    private static native void timerCallback(long timerHandle);
    private static native void PerformOnSystemThread(long callBackData);
    private static native void NativeHourglassSync();

    public static class WorkItemRunnable implements Runnable {
        public long itemHandle;

        public WorkItemRunnable(long handle) {
            itemHandle = handle;
        }

        @Override
        public void run() {
            runWorkItem(itemHandle);
        }
    }

    public static class TimerRunnable implements Runnable {
        public long timerHandle;

        public TimerRunnable(long handle) {
            timerHandle = handle;
        }

        @Override
        public void run() {
            runTimer(timerHandle);
        }
    }

    public static class UcallRunnable implements Runnable {
        public long value;

        public void setValue(long value) {
            this.value = value;
        }

        @Override
        public void run() {
            performOnSystemThread(value);
        }
    }

    @Keep
    public static void dispatchWorkItem(long handle) {
        executor.execute(new WorkItemRunnable(handle));
    }

    @Keep
    public static void dispatchTimer(long handle, long delay) {
        // The delay is in milliseconds.
        executor.schedule(new TimerRunnable(handle), delay, TimeUnit.MILLISECONDS);
    }

    @Keep
    public static void ucall(long data) {
        // With no activity the call is dropped and the native callback never runs.
        if (App.sActivity == null)
            return;
        // A new runnable per call, since several calls can be pending at once, each with its own
        // data.
        UcallRunnable task = new UcallRunnable();
        task.setValue(data);
        App.sActivity.runOnUiThread(task);
    }

    @Keep
    public static void syncHourglassOnUIThread() {
        Activity activity = App.sActivity;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncHourglass();
            }
        });
    }

    public static void createExecutor() {
        // Executor will be reused if it is not finished with shutdown()
        if (executor == null)
            executor = new ScheduledThreadPoolExecutor(15);
    }

    public static void shutdownExecutor() {
        if (executor != null) {
            try {
                executor.shutdown();
                executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {}
            executor = null;
        }
    }


    public static void runWorkItem(long handle) {
        workItemCallback(handle);
    }

    public static void runTimer(long handle) {
        timerCallback(handle);
    }

    public static void performOnSystemThread(long callBackData) {
        PerformOnSystemThread(callBackData);
    }

    public static void syncHourglass() {
        NativeHourglassSync();
    }
}
