/*
 * Button handler for the dialog shown by StartupFailureRunnable: any click finishes the App
 * activity held by that runnable.
 */
package com.e1c.mobile;

import android.content.DialogInterface;

public class ExitClickListener
        implements DialogInterface.OnClickListener
{
    public ExitClickListener(StartupFailureRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        runnable.app.finish();
    }

    public final StartupFailureRunnable runnable;
}
