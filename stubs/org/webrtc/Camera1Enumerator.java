/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls.
 * Plain stand-in for the device's cameras: android.hardware.Camera (Robolectric's ShadowCamera).
 */
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++)
            names[i] = "Camera " + i;
        return names;
    }

    static int index(String deviceName) {
        return Integer.parseInt(deviceName.substring("Camera ".length()));
    }

    private static int facing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index(deviceName), info);
        return info.facing;
    }

    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler);
    }
}
