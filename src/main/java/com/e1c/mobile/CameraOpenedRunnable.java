/*
 * Runs on the UI thread after open and starts the preview only if the device is still set.
 */
package com.e1c.mobile;

public class CameraOpenedRunnable implements Runnable
{
	public final CameraDeviceStateCallback callback;

	public CameraOpenedRunnable(CameraDeviceStateCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void run()
	{
		if(CameraNewImpl.getCameraDevice(callback.cameraImpl) != null)
		{
			CameraNewImpl.getPreviewView(callback.cameraImpl).startPreview();
		}
	}
}
