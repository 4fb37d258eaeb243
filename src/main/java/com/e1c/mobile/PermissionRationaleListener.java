/*
 * Dialog button handler: any click asks the current activity to request the stored permissions
 * under the stored request code, whichever button or dialog fired it.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.DialogInterface;

public class PermissionRationaleListener
  implements DialogInterface.OnClickListener
{
  public PermissionRationaleListener(String[] paramArrayOfString, int paramInt)
  {
    this.permissions = paramArrayOfString;
    this.requestCode = paramInt;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    ((Activity)App.sActivity).requestPermissions(this.permissions, this.requestCode);
  }

  public final String[] permissions;
  public final int requestCode;
}
