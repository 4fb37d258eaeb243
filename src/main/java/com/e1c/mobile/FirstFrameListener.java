package com.e1c.mobile;

import org.webrtc.CameraVideoCapturer;

public abstract class FirstFrameListener implements CameraVideoCapturer.CameraEventsHandler {

    @Override
    public void onCameraError(String s) {

    }

    @Override
    public void onCameraDisconnected() {

    }

    @Override
    public void onCameraFreezed(String s) {

    }

    @Override
    public void onCameraOpening(String cameraName) {

    }

    @Override
    public void onCameraClosed() {

    }
}
