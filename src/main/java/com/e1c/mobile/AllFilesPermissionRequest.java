/*
 * Same shape as SettingsPermissionRequest but with request code 9500: it stores the caller's
 * token, returns it unchanged and never supplies a callback.
 */
package com.e1c.mobile;

import java.util.function.Consumer;

public class AllFilesPermissionRequest
        implements App.PermissionRequest
{
    public AllFilesPermissionRequest(long token)
    {
        this.token = token;
    }

    @Override
    public int getRequestCode()
    {
        return 9500;
    }

    @Override
    public long getToken()
    {
        return token;
    }

    @Override
    public Consumer<Boolean> getCallback()
    {
        return null;
    }

    public final long token;
}
