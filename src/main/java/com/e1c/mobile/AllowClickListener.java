package com.e1c.mobile;

import android.content.DialogInterface;

/**
 * Handles the Allow button of PermissionRequestRunnable's dialog by starting the system permission
 * prompt; the result arrives later through the activity's permission-result handling, not here.
 */
public class AllowClickListener
        implements DialogInterface.OnClickListener
{
    public AllowClickListener(PermissionRequestRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        App.sActivity.requestPermissions(runnable.permissions, runnable.requestCode);
    }

    public final PermissionRequestRunnable runnable;
}
