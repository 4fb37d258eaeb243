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
    public PermissionRequestRunnable(String paramString, String[] paramArrayOfString, int paramInt, long paramLong, App.PermissionRequest paramPermissionRequest, Consumer<Boolean> paramConsumer)
    {
        message = paramString;
        permissions = paramArrayOfString;
        requestCode = paramInt;
        token = paramLong;
        request = paramPermissionRequest;
        callback = paramConsumer;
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
