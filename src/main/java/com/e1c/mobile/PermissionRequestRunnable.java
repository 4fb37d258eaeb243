/*
 * Shows a rationale dialog for one permission request, with Allow and Deny listeners that read
 * this object's final fields. Allow starts the system request with requestCode; Deny reports false
 * for token, drops request from the pending list and calls callback.
 */
package com.e1c.mobile;

import android.app.AlertDialog;

import java.util.function.Consumer;

public class PermissionRequestRunnable
        implements Runnable
{
    public PermissionRequestRunnable(String message, String[] permissions, int requestCode, long token, App.PermissionRequest request, Consumer<Boolean> callback)
    {
        this.message = message;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.token = token;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        // The dialog cannot be cancelled, so it ends only through Allow (a system request) or Deny
        // (a refusal report).
        new AlertDialog.Builder(App.sActivity).setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2")).setMessage(message).setPositiveButton(Utils.NativeLoadString("IDS_ALLOW"), new AllowClickListener(this)).setNegativeButton(Utils.NativeLoadString("IDS_DENY"), new DenyClickListener(this)).setCancelable(false).create().show();
    }

    public final Consumer<Boolean> callback;
    public final String message;
    public final App.PermissionRequest request;
    public final int requestCode;
    public final String[] permissions;
    public final long token;
}
