/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls.
 * Plain stand-in for a camera capturer: opens android.hardware.Camera (Robolectric's ShadowCamera)
 * and turns each NV21 preview frame it delivers into an I420 frame for the observer.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.nio.ByteBuffer;

/**
 * Opens the camera and reports onCapturerStarted on the caller's thread before returning, unlike
 * the platform capturer, which works on its own camera thread.
 */
public class Camera1Capturer implements CameraVideoCapturer {
    private final String deviceName;
    private final CameraEventsHandler eventsHandler;
    private CapturerObserver observer;
    public Camera camera;
    private boolean firstFrame;

    Camera1Capturer(String deviceName, CameraEventsHandler eventsHandler) {
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        eventsHandler.onCameraOpening(deviceName);
        try {
            camera = Camera.open(Camera1Enumerator.index(deviceName));
        } catch (RuntimeException e) {
            eventsHandler.onCameraError(e.toString());
            observer.onCapturerStarted(false);
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        firstFrame = true;
        // The requested framerate is never applied to the camera.
        camera.setPreviewCallback((data, cam) -> onPreviewFrame(data, width, height));
        camera.startPreview();
        observer.onCapturerStarted(true);
    }

    private void onPreviewFrame(byte[] nv21, int width, int height) {
        if (nv21 == null || nv21.length < width * height * 3 / 2)
            return;
        if (firstFrame) {
            firstFrame = false;
            eventsHandler.onFirstFrameAvailable();
        }
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        ByteBuffer y = buffer.getDataY();
        y.put(nv21, 0, width * height);
        ByteBuffer u = buffer.getDataU();
        ByteBuffer v = buffer.getDataV();
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        for (int i = 0; i < chroma; i++) {
            v.put(nv21[width * height + 2 * i]);
            u.put(nv21[width * height + 2 * i + 1]);
        }
        // Rotation is always 0 here, where the platform tags each frame with the camera's
        // orientation.
        VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
        observer.onFrameCaptured(frame);
        frame.release();
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (camera == null)
            return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        observer.onCapturerStopped();
        eventsHandler.onCameraClosed();
    }

    @Override
    public void dispose() {
    }
}
