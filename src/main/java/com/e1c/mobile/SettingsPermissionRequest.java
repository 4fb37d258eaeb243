/*
 * Permission request record that holds a caller-supplied token, always reports request code 9501
 * and has no result callback, so users must accept a null callback.
 */
package com.e1c.mobile;

import java.util.function.Consumer;

public class SettingsPermissionRequest
  implements App.PermissionRequest
{
  public final long token;
  
  public SettingsPermissionRequest(long token)
  {
    this.token = token;
  }
  
  @Override
  public Consumer<Boolean> getCallback()
  {
    return null;
  }
  
  @Override
  public int getRequestCode()
  {
    return 9501;
  }
  
  @Override
  public long getToken()
  {
    return this.token;
  }
}
