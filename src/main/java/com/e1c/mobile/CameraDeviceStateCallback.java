/*
 * Receives camera2 device events for one CameraNewImpl and writes the results back through its
 * static accessors. Every callback releases the camera lock first, so a waiter on it resumes
 * whether the open succeeded or failed. On open, it stores the device and its id and schedules the
 * preview on the UI thread. On disconnect or error, it closes and clears the device, and errors
 * are also reported to the activity.
 */
package com.e1c.mobile;

import android.hardware.camera2.CameraDevice;

import androidx.annotation.NonNull;

public class CameraDeviceStateCallback extends CameraDevice.StateCallback
{
	public final CameraNewImpl cameraImpl;

	public CameraDeviceStateCallback(CameraNewImpl cameraImpl)
	{
		this.cameraImpl = cameraImpl;
	}

	@Override
	public void onOpened(@NonNull CameraDevice cameraDevice)
	{
		CameraNewImpl.getCameraLock(cameraImpl).release();
		CameraNewImpl.setCameraDevice(cameraImpl, cameraDevice);
		CameraNewImpl.setCameraId(cameraImpl, CameraNewImpl.getCameraDevice(cameraImpl).getId());

		// The runnable rechecks the device, because a disconnect may clear it before the UI thread
		// runs.
		CameraNewImpl.getActivity(cameraImpl).runOnUiThread(new CameraOpenedRunnable(this));
	}

	@Override
	public void onDisconnected(@NonNull CameraDevice cameraDevice)
	{
		CameraNewImpl.getCameraLock(cameraImpl).release();
		cameraDevice.close();
		CameraNewImpl.setCameraDevice(cameraImpl, null);
	}

	@Override
	public void onError(@NonNull CameraDevice cameraDevice, int error)
	{
		CameraNewImpl.getCameraLock(cameraImpl).release();
		cameraDevice.close();
		CameraNewImpl.setCameraDevice(cameraImpl, null);

		CameraNewImpl.getActivity(cameraImpl).onCameraError("Error code: " + error);
	}
}
