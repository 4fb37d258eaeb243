/*
 * Handles the Deny button of PermissionRequestRunnable's dialog by reporting refusal everywhere
 * the request is tracked.
 */
package com.e1c.mobile;

import android.content.DialogInterface;

public class DenyClickListener
        implements DialogInterface.OnClickListener
{
    public DenyClickListener(PermissionRequestRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Stored preference keys for these permissions are cleared first, then native code gets
        // false for this token.
        Utils.removePreferenceKeys(runnable.permissions);
        App.NativeOnPermission(runnable.token, false);
        App.pendingPermissionRequests.remove(runnable.request);
        // The callback is optional; when it is null only native code learns of the refusal.
        if (runnable.callback != null) {
            runnable.callback.accept(false);
        }
    }

    public final PermissionRequestRunnable runnable;
}
