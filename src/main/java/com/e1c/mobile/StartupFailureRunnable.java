/*
 * Shows an error dialog on the given App with the err_libs message and a single Exit button wired
 * to ExitClickListener.
 */
package com.e1c.mobile;

import android.app.AlertDialog;

public class StartupFailureRunnable
        implements Runnable
{
    public StartupFailureRunnable(App app)
    {
        this.app = app;
    }

    @Override
    public void run()
    {
        new AlertDialog.Builder(app).setTitle(R.string.error).setMessage(R.string.err_libs).setNegativeButton(R.string.exit, new ExitClickListener(this)).create().show();
    }

    public final App app;
}
