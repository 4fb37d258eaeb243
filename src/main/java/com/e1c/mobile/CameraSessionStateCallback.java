/*
 * Handles capture-session configuration for one CameraNewImpl. On success, it stores the session,
 * sets auto control mode on the shared request builder, and starts that request repeating on the
 * background handler. It then notifies the activity on the UI thread. A failed configuration or an
 * access error goes to onCameraError instead.
 */
package com.e1c.mobile;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;

public class CameraSessionStateCallback extends CameraCaptureSession.StateCallback
{
	public final CameraNewImpl cameraImpl;

	public CameraSessionStateCallback(CameraNewImpl cameraImpl)
	{
		this.cameraImpl = cameraImpl;
	}

	@Override
	public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession)
	{
		CameraNewImpl.setCaptureSession(cameraImpl, cameraCaptureSession);
		CameraNewImpl.getRequestBuilder(cameraImpl).set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

		try {
			// The request is built after the mode is set, so the repeating request carries auto
			// mode; the null listener means no per-capture callbacks.
			CameraNewImpl.getCaptureSession(cameraImpl).setRepeatingRequest( CameraNewImpl.getRequestBuilder(cameraImpl).build(),
					null, CameraNewImpl.getBackgroundHandler(cameraImpl) );
		}
		catch (CameraAccessException e) {
			e.printStackTrace();
			CameraNewImpl.getActivity(cameraImpl).onCameraError(e.getMessage());
			// Returning skips the ready notification, so the activity receives only the error.
			return;
		}

		CameraNewImpl.getActivity(cameraImpl).runOnUiThread(new CameraSessionReadyRunnable(this));
	}

	@Override
	public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession)
	{
        CameraNewImpl.getActivity(cameraImpl).onCameraError("Configure Failed.");
	}
}
