/*
 * Gives empty bodies to these camera event callbacks, so a subclass of this abstract class only
 * has to implement the handler methods not defined here.
 */
package com.e1c.mobile;

import org.webrtc.CameraVideoCapturer;

public abstract class FirstFrameListener implements CameraVideoCapturer.CameraEventsHandler {

    @Override
    public void onCameraError(String errorDescription) {

    }

    @Override
    public void onCameraDisconnected() {

    }

    @Override
    public void onCameraFreezed(String errorDescription) {

    }

    @Override
    public void onCameraOpening(String cameraName) {

    }

    @Override
    public void onCameraClosed() {

    }
}
