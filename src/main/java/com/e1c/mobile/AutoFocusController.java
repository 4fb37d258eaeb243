/*
 * Keeps a camera refocusing in a loop while its current focus mode is one of supportedModes. The
 * constructor calls onAutoFocus itself to start the loop. Each onAutoFocus call schedules a
 * FocusRetryTask, which sleeps and then calls requestFocus, and camera.autoFocus(this) calls
 * onAutoFocus back when focusing ends. cancelFocus breaks the loop by clearing focusPending, and
 * every step runs under the controller's monitor.
 */
package com.e1c.mobile;

import android.hardware.Camera;
import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

public final class AutoFocusController implements Camera.AutoFocusCallback
{
    public final Camera camera;
    public final boolean supported;
    public boolean focusPending;
    public FocusRetryTask focusTask;
    /**
     * Sleep before the next refocus. FocusRetryTask raises it by 1000 after each sleep while it is
     * below 4000, so the waits run 1000, 2000, 3000, 4000, 4000 ms.
     */
    public long delayMs = 1000L;

    public final class FocusRetryTask extends AsyncTask<Object, Object, Object>
    {
        public final AutoFocusController owner;

        public FocusRetryTask()
        {
            super();
            owner = AutoFocusController.this;
        }

        @Override
        public Object doInBackground(Object... params)
        {
            try
            {
                Thread.sleep(getDelay(owner));
                if (getDelay(owner) < 4000L)
                {
                    addDelay(owner, 1000L);
                }
            }
            catch (InterruptedException ignored)
            {
            }

            synchronized (owner)
            {
                if (isPending(owner))
                {
                    owner.requestFocus();
                }
            }

            return null;
        }
    }

    public static final Collection supportedModes;

    public static long getDelay(AutoFocusController controller)
    {
        return controller.delayMs;
    }

    public static long addDelay(AutoFocusController controller, long delta)
    {
        long updated = controller.delayMs + delta;
        controller.delayMs = updated;
        return updated;
    }

    public static boolean isPending(AutoFocusController controller)
    {
        return controller.focusPending;
    }

    public AutoFocusController(Camera camera)
    {
        this.camera = camera;
        String focusMode = camera.getParameters().getFocusMode();
        boolean supportedMode = supportedModes.contains(focusMode);
        this.supported = supportedMode;
        // An unsupported mode leaves focusPending false, so no task is ever scheduled.
        this.focusPending = supportedMode;
        this.onAutoFocus(false, camera);
    }

    public synchronized void onAutoFocus(boolean success, Camera cam)
    {
        if (focusPending)
        {
            focusTask = new FocusRetryTask();

            try
            {
                // If this lookup or the launch throws, the trace is printed and no retry is
                // scheduled.
                Field executorField = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
                Executor executor = (Executor)executorField.get(AsyncTask.class);

                Object[] params = null;
                focusTask.executeOnExecutor(executor, params);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public synchronized void requestFocus()
    {
        if (supported)
        {
            // Set again so a loop stopped by cancelFocus starts over when focus is requested.
            focusPending = true;

            try
            {
                camera.autoFocus(this);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }
    }

    public synchronized void cancelFocus()
    {
        if (supported)
        {
            try
            {
                camera.cancelAutoFocus();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }

        if (focusTask != null)
        {
            focusTask.cancel(true);
            focusTask = null;
        }

        focusPending = false;
    }

    static
    {
        supportedModes = new ArrayList(4);
        supportedModes.add("auto");
        supportedModes.add("macro");
        supportedModes.add("continuous-video");
    }
}
