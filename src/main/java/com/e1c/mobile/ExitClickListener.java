/*
 * Button handler for the dialog shown by StartupFailureRunnable: any click finishes the App
 * activity held by that runnable.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.DialogInterface;

public class ExitClickListener
        implements DialogInterface.OnClickListener
{
    public ExitClickListener(StartupFailureRunnable paramStartupFailureRunnable)
    {
        runnable = paramStartupFailureRunnable;
    }

    @Override
    public void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        ((Activity)runnable.app).finish();
    }

    public final StartupFailureRunnable runnable;
}
