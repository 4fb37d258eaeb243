/*
 * Posted to the UI thread after the repeating request starts, to tell the activity the session is
 * configured.
 */
package com.e1c.mobile;

public class CameraSessionReadyRunnable implements Runnable
{
	public final CameraSessionStateCallback callback;

	public CameraSessionReadyRunnable(CameraSessionStateCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void run()
	{
		CameraNewImpl.getActivity(callback.cameraImpl).onCameraSessionConfigured();
	}
}
