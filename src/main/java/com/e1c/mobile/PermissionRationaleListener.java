/*
 * Dialog button handler: any click asks the current activity to request the stored permissions
 * under the stored request code, whichever button or dialog fired it.
 */
package com.e1c.mobile;

import android.content.DialogInterface;

public class PermissionRationaleListener
  implements DialogInterface.OnClickListener
{
  public PermissionRationaleListener(String[] permissions, int requestCode)
  {
    this.permissions = permissions;
    this.requestCode = requestCode;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    App.sActivity.requestPermissions(this.permissions, this.requestCode);
  }

  public final String[] permissions;
  public final int requestCode;
}
