/*
 * Drives one camera through the camera2 API: static helpers query cameras and JPEG sizes, while an
 * instance opens the chosen camera, shows a preview in a CameraTextureView and either shoots
 * stills through a JPEG ImageReader or feeds a MediaRecorder. Calls are expected in the order
 * setup, then onResume, which starts the background thread and opens the camera, then onPause,
 * which releases the camera before stopping that thread. For a still, capturePhoto starts a focus
 * lock, captureCallback steps captureState through focus and exposure checks, and
 * captureStillPicture sends the shot. onImageAvailable decodes the result and passes it to the
 * activity, and processPhoto writes a JPEG file.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class CameraNewImpl
    implements CaptureActivity.CameraController, ImageReader.OnImageAvailableListener
{
    // Camera state.
    public static final int STATE_PREVIEW = 0;
    /**
     * captureState takes these values, and captureCallback.handleResult reads them on each
     * completed frame to pick the next still-capture step; STATE_PICTURE_TAKEN has no branch
     * there, so results after the shot is sent change nothing.
     */
    public static final int STATE_WAITING_LOCK = 1;
    public static final int STATE_WAITING_PRECAPTURE = 2;
    public static final int STATE_WAITING_NON_PRECAPTURE = 3;
    public static final int STATE_PICTURE_TAKEN = 4;

    // Camera state.
    public Semaphore cameraLock = new Semaphore(1);
    /**
     * Written by capturePhoto, triggerAutoFocus, cancelAutoFocus, runPrecapture and handleResult;
     * in preview state, frames only drive autofocus.
     */
    public int captureState = STATE_PREVIEW;

    // Camera parameters.
    public Handler mainHandler = new Handler();
    /**
     * Set by setup from the requested facing and null when no matching camera exists; switchCamera
     * passes the next id straight to openCamera without writing this field.
     */
    public String cameraId;
    public boolean flashAvailable;
    public boolean backFacing;
    public boolean autoFocusSupported;
    public boolean continuousAfSupported;
    /**
     * Last autofocus state seen in preview, so handleResult reacts only when the state changes
     * rather than on every frame.
     */
    public Integer lastAfState;
    public Size[] videoSizes; // Used to verify possible mediarecorder profile.

    // Settings.
    public CaptureActivity activity;
    public FrameLayout container;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public CaptureRequest.Builder requestBuilder;
    public HandlerThread handlerThread;
    public Handler backgroundHandler;
    /**
     * True while a preview session runs; canCapture and switchCamera depend on it, and
     * setPreviewing keeps the on-screen controls in step with it.
     */
    public boolean previewing;
    public CameraTextureView previewView;
    public ImageReader imageReader;
    /**
     * 0 selects still photos with a JPEG ImageReader; any other value selects video, where only
     * the recorder sizes are collected.
     */
    public int captureMode;
    /**
     * Held as a byte because CaptureRequest.JPEG_QUALITY takes a Byte; configureRecorder also
     * reads it, treating 0 as a request for the high-quality video profile.
     */
    public byte jpegQuality;
    public int requestedWidth;
    public int requestedHeight;
    public boolean effectEnabled;
    /**
     * 0 turns the flash off, 1 forces it on, and every other value selects automatic flash, as
     * applyFlashMode maps it.
     */
    public int flashMode;
    public String watermark;
    public boolean orientationCorrection;

    /**
     * Judges support from the first camera id only: true when its hardware level is known and is
     * anything but LEGACY; no cameras, a missing level or any exception give false.
     */
    @Keep
    static public boolean isCamera2ApiSupported() {
        CameraManager manager =
            (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            final String[] ids = manager.getCameraIdList();
            if (ids.length <= 0) {
                return false;
            }
            CameraCharacteristics chars = manager.getCameraCharacteristics(ids[0]);
            Integer level = chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            Utils.logDebug("CameraNewImpl.isCamera2ApiSupported() INFO_SUPPORTED_HARDWARE_LEVEL = " + level);
            if (level == null) {
                return false;
            }
            if (level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
    
    /**
     * Returns the first camera id whose lens facing matches, or null when there is no manager, no
     * match, or a CameraAccessException.
     */
    static public String findCameraIdByFacing(int deviceSide) {
        CameraManager manager =
            (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return null;
        }
        // Search for a camera based on its facing.
        Integer facingControl = null;
        // 0 asks for the back lens and 1 for the front; any other value leaves facingControl null,
        // which accepts whichever camera the list returns first.
        switch (deviceSide) {
            case 0:
                facingControl = CameraMetadata.LENS_FACING_BACK;
                break;
            case 1:
                facingControl = CameraMetadata.LENS_FACING_FRONT;
                break;
        }
        try {
            final String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                CameraCharacteristics chars = manager.getCameraCharacteristics(id);
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                // This check sits inside the loop, so with no facing filter the first id returns
                // without its facing being examined; an empty list still ends in null.
                if (facingControl == null) {
                    return id; // Any camera.
                }
                else if (facing != null && facingControl.compareTo(facing) == 0) {
                    return id; // Find a camera with the requested facing.
                }
            }
        } catch (CameraAccessException e) {}
        return null;
    }

    /**
     * True only when findCameraIdByFacing finds a camera for that side, with the same meaning of
     * 0, 1 and other values.
     */
    @Keep
    static public boolean isSpecificDeviceCameraSupported(int deviceSide) {
        String cameraId = findCameraIdByFacing(deviceSide);
        if (cameraId != null) {
            return true;
        }
        return false;
    }

    /**
     * Packs the JPEG output sizes as [count, w0, h0, w1, h1, ...]; for example sizes 4000x3000 and
     * 1920x1080 give [2, 4000, 3000, 1920, 1080]. Returns null when no camera matches, there is no
     * manager or stream map, or the lookup throws.
     */
    @Keep
    static public int[] getSupportedCameraResolutions(int deviceSide) {
        int[] ret = null;
        String cameraId = null;
        CameraManager manager = null;
        if ((cameraId = findCameraIdByFacing(deviceSide)) != null
            && (manager = 
            (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE)) != null) {
            try {
                CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = chars.
                    get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
                    ret = new int[sizes.length * 2 + 1];
                    ret[0] = sizes.length;
                    for (int i = 0; i < sizes.length; i++) {
                        ret[i * 2 + 1] = sizes[i].getWidth();
                        ret[i * 2 + 2] = sizes[i].getHeight();
                    }
                }
            }
            catch (Exception e) {e.printStackTrace();}
        }
        return ret;
    }
    
    /**
     * True when the system lists more than one camera id of any facing; an access error or a
     * missing manager gives false.
     */
    @Keep
    static public boolean hasSeveralCameras() {
        CameraManager manager =
            (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager != null) {
            try {
                String[] ids = manager.getCameraIdList();
                return (ids.length > 1);
            }
            catch (CameraAccessException e) {e.printStackTrace();}
        }
        return false;
    }
    
    @Keep
    public CameraNewImpl() {
    }
    
    /**
     * Stores the options only; nothing opens until onResume, which uses the cameraId resolved here
     * from the camera side.
     */
    @Override
    public void setup(CaptureActivity activity, FrameLayout parentContainer, int camera,
        int mode, int quality, int width, int height, boolean effect, int flash,
        String watermark, boolean orientationCorrection) {
        this.activity = activity;
        container = parentContainer;
        captureMode = mode;
        jpegQuality = (byte)quality;
        requestedWidth = width;
        requestedHeight = height;
        effectEnabled = effect;
        flashMode = flash;
        this.watermark = watermark;
        this.orientationCorrection = orientationCorrection;
        cameraId = findCameraIdByFacing(camera);
    }

    @Override
    public boolean hasFlashlight() {
        return flashAvailable;
    }

    /**
     * The value is stored for later requests; while previewing it is also pushed into the
     * repeating preview request so it takes effect at once.
     */
    @Override
    public void setFlashModeValue(int value) {
        flashMode = value;
        if (previewing) {
            try {
                applyFlashMode(requestBuilder);
                captureSession.setRepeatingRequest(requestBuilder.build(),
                    captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {e.printStackTrace();}
        }
    }

    /**
     * Tears down in order: hide the controls, close the session, device and image reader while
     * holding cameraLock, then remove the preview view from the container.
     */
    @Override
    public void releaseCamera() {
        // Clearing previewing first makes canCapture false and hides the controls before the
        // session goes away.
        setPreviewing(false);
        if (cameraLock != null) {
            try {
                // Waiting for the permit keeps this close from overlapping an open that openCamera
                // has started; the permit is given back in finally.
                cameraLock.acquire();
                closeCaptureSession();
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if (imageReader != null) {
                    imageReader.close();
                    imageReader = null;
                }
            }
            catch (InterruptedException e) {}
            finally {
                cameraLock.release();
            }
        }
        // openCamera creates a fresh preview view on each call, so the old one is removed here to
        // keep views from stacking up.
        if (container != null && previewView != null) {
            container.removeView(previewView);
            previewView = null;
        }
    }

    @Override
    public boolean canCapture() {
        return previewing;
    }

    /**
     * Moves to the next id in the system list, wrapping around: with ids "0", "1", "2" and current
     * "2", index 2 gives (2 + 1) % 3 = 0, so "0" opens. Does nothing unless previewing and more
     * than one camera exists.
     */
    @Override
    public void switchCamera() {
        if (!previewing) {
            return;
        }
        CameraManager manager =
            (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length > 1) {
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i].compareTo(cameraId) == 0) {
                        releaseCamera();
                        openCamera(ids[(i + 1) % ids.length]);
                        break;
                    }
                }
            }
        } catch (CameraAccessException e) {}
    }
    
    /**
     * The background thread must exist before openCamera, because the image reader listener and
     * the device callback are bound to its handler.
     */
    @Override
    public void onResume() {
        startBackgroundThread();
        openCamera(cameraId);
    }

    /**
     * The camera is released before its handler thread stops, the reverse of the order in
     * onResume.
     */
    @Override
    public void onPause() {
        releaseCamera();
        stopBackgroundThread();
    }

    /**
     * Prepares the recorder for a camera surface; the preview session is closed first because
     * onRecorderReady builds a new session that includes the recorder's surface.
     */
    @Override
    public void configureRecorder(MediaRecorder recorder) {
        closeCaptureSession();
        // Sources are set before setProfile, as MediaRecorder requires, since the profile then
        // sets the output format, encoders and frame size.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        int id = 0;
        // Camera ids are strings in camera2 but CamcorderProfile takes an int; a non-numeric id
        // falls back to 0.
        try {id = Integer.parseInt(cameraId);} catch (NumberFormatException e) {}
        // Quality 0 selects the high profile and any other value the low one.
        int quality = jpegQuality == 0 ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW;
        CamcorderProfile profile = CamcorderProfile.get(id, quality);
        // Fall back to a default profile when none is available for the camera.
        if (profile == null) {
            // The fallback is camera 0's low profile, forced to MPEG-4 output at 15 frames per
            // second.
            profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
            profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            profile.videoFrameRate = 15;
        }
        // Check the correspondence to available sizes and replace with correct ones.
        adjustProfileToSupportedSize(profile);
        recorder.setProfile(profile);  // Frame size will be determined here.
        // The orientation hint comes from the activity's target rotation for this lens facing.
        recorder.setOrientationHint(activity.getTargetRotation(backFacing));
    }
    
    /**
     * Runs only when the preview view has a chosen size; one record-template request feeds both
     * the preview surface and the recorder surface, and the new session reports to
     * CameraSessionStateCallback.
     */
    @Override
    public void onRecorderReady(MediaRecorder recorder) {
        Size prSize = previewView.getPreviewSize();
        if (prSize != null) {
            SurfaceTexture st = previewView.getSurfaceTexture();
            st.setDefaultBufferSize(prSize.getWidth(), prSize.getHeight());
            try {
                // Replacing requestBuilder means later flash changes and focus requests act on
                // this recording request.
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                Surface displaySurface = new Surface(st);
                requestBuilder.addTarget(displaySurface);
                // Set up Surface for the mediaRecorder.
                requestBuilder.addTarget(recorder.getSurface());
                // Create a CameraCaptureSession for capture.
                cameraDevice.createCaptureSession(
                    Arrays.asList(displaySurface, recorder.getSurface()),
                    new CameraSessionStateCallback(this), backgroundHandler);
            } catch (CameraAccessException e) {e.printStackTrace();}
        }
    }
    
    // Capture routines
    
    @Override
    public void capturePhoto() {
        // Lock the focus as the first step.
        try {
            // Starting the trigger and moving to STATE_WAITING_LOCK hands control to
            // captureCallback.handleResult, which takes the picture once focus and exposure
            // settle; needs the session and request builder that startPreview creates.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureState = STATE_WAITING_LOCK;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {e.printStackTrace();}
    }

    /**
     * Runs on the background handler when the single-slot reader holds a JPEG; the image is
     * copied, decoded to a bitmap and passed to the activity with its rotation and mirror
     * settings.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        Utils.logDebug(this + ".onImageAvailable()");
        Image image = reader.acquireNextImage();
        if (imageReader != null && image != null) {
            // Save the captured still.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // A JPEG image has one plane that holds all the compressed bytes.
            byte[] bytes = null;
            // On out-of-memory the app is told memory is low and a collection is requested, then
            // the allocation is tried once more; a second failure ends the activity with failure.
            try {
                bytes = new byte[buffer.remaining()];
            }
            catch (OutOfMemoryError e) {
                App.NativeOnLowMemory();
                System.gc();
                try {
                    bytes = new byte[buffer.remaining()];
                }
                catch (OutOfMemoryError e1) {
                    activity.finishWithFailure();
                    return;
                }
            }
            buffer.get(bytes);
            // Closing right after the copy frees the reader's only slot, since maxImages is 1, so
            // a later still can arrive.
            image.close();
            
            Bitmap source = null;
            // Decoding uses the same single-retry memory handling as the byte copy above.
            try {
                source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            catch (OutOfMemoryError e) {
                App.NativeOnLowMemory();
                System.gc();
                try {
                    source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                catch (OutOfMemoryError e1) {
                    activity.finishWithFailure();
                    return;
                }
            }
            CaptureActivity.PhotoTransform ph = buildPhotoTransform();
            // When rotation, mirroring or a watermark must be applied, the camera bytes are
            // dropped so processPhoto re-encodes from the bitmap; otherwise the original JPEG
            // bytes are written unchanged.
            if (ph.matrix != null || !watermark.isEmpty()) {
                bytes = null;
                System.gc();
            }
            activity.onPhotoCaptured(source, ph, bytes);
        }
    }

    /**
     * Saves to a new cache file in CaptureActivity.photoDir and returns its absolute path, or null
     * when no file could be created or writing failed; write failures also end the activity with
     * an error.
     */
    @Override
    public String processPhoto(Bitmap source, CaptureActivity.PhotoTransform ph, byte[] image) {
        File file = Utils.createCacheFile(CaptureActivity.photoDir, ".jpg");
        if (file != null) {
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                // Non-null bytes mean no transform was needed, so the decoded bitmap is not
                // re-encoded.
                if (image != null) {
                    // Write the JPEG data received from the camera directly.
                    os.write(image);
                    os.flush();
                    return file.getAbsolutePath();
                }
                else {
                    // A null result means the output bitmap could not be allocated even after
                    // shrinking.
                    Bitmap transformed = applyTransformAndWatermark(source, ph.matrix, watermark);
                    if (transformed != null) {
                        // Re-encodes at the same jpegQuality that the camera request uses.
                        if (transformed.compress(Bitmap.CompressFormat.JPEG, jpegQuality, os)) {
                            os.flush();
                            return file.getAbsolutePath();
                        }
                        else activity.finishWithSaveError("Bitmap to JPEG compressing error.");
                    }
                    else activity.finishWithFailure();
                }
            } catch (IOException e) {
                e.printStackTrace();
                activity.finishWithSaveError(Utils.stackTraceToString(e));
            } finally {
                // The stream is closed here on every path, including the early returns above.
                if (os != null) {
                    try {os.close();}
                    catch (IOException e) {}
                }
            }
        }
        return null;
    }
    
    // Internal routines
    
    public final void startBackgroundThread() {
        // A second call while the handler exists starts no new thread.
        if (backgroundHandler == null) {
            handlerThread = new HandlerThread("CameraHandlerThread");
            handlerThread.start();
            backgroundHandler = new Handler(handlerThread.getLooper());
        }
    }

    public final void stopBackgroundThread() {
        if (backgroundHandler != null) {
            // Queued work is dropped and the field cleared before quitting, then join waits for
            // the looper thread to end; an interrupt during the wait is ignored.
            backgroundHandler.removeCallbacksAndMessages(null);
            backgroundHandler = null;
            handlerThread.quitSafely();
            try {
                handlerThread.join();
            }
            catch (InterruptedException e) {}
            handlerThread = null;
        }
    }
    
    /**
     * Orders sizes by pixel area; openCamera uses it with Collections.max to find the largest JPEG
     * size.
     */
    public static class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Areas are multiplied as long so large sizes cannot overflow int, and signum maps the
            // difference to -1, 0 or 1; 4000x3000 against 1920x1080 compares 12000000 with 2073600
            // and gives 1.
            return Long.signum((long)lhs.getWidth() * lhs.getHeight() -
                (long)rhs.getWidth() * rhs.getHeight());
        }
    }
    
    /**
     * An exact match wins at once; otherwise the closest width among sizes within 0.1 of the
     * requested aspect ratio wins, and if none is that close, the closest width overall. Null
     * input gives null; openCamera calls it only when both requested values are nonzero.
     */
    public final Size chooseOptimalSize(Size[] sizes) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double)requestedWidth / requestedHeight;
        if (sizes == null) {
            return null;
        }
        Size optimalSize = null;
        // Try to find a size matching the aspect ratio and size.
        double minDiff = Double.MAX_VALUE;
        for (Size size : sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            if (width == requestedWidth && height == requestedHeight) {
                return size;
            }
            double ratio = (double)width / height;
            // Example: requested 1280x720 has ratio 1.778; 1920x1080 (1.778) is kept with width
            // gap 640, 1280x960 (1.333) is skipped, and 640x360 also has gap 640 but is not
            // smaller, so 1920x1080 stays.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(width - requestedWidth) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(width - requestedWidth);
            }
        }
        // Cannot find the one matching the aspect ratio, ignore the requirement.
        if (optimalSize == null) {
            // This pass runs only when no size passed the ratio test, and it compares widths
            // alone.
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.getWidth() - requestedWidth) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getWidth() - requestedWidth);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Inserting at index 0 makes the preview draw beneath the container's other children, such as
     * the controls.
     */
    public final void addPreviewView() {
        previewView = new CameraTextureView(activity, this);
        FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        container.addView(previewView, 0, lp);
    }
    
    /**
     * Reads the camera's characteristics, sets output sizes and capability flags, then opens the
     * device asynchronously with callbacks on the background handler; a failure before the open
     * ends the activity with a camera error.
     */
    public final void openCamera(String cameraId) {
        CameraManager manager =
            (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            activity.finishWithCameraError(null);
            return;
        }
        try {
            // Choose the sizes for capture and preview.
            CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = chars.
                get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                activity.finishWithCameraError(null);
                return;
            }

            // The view must exist here because setSizesFor or setSizes is called on it below.
            addPreviewView();
            
            if (captureMode == 0) {
                // For still image captures, use the requested size or the largest available one.
                Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
                Size largest;
                if (requestedWidth != 0 && requestedHeight != 0) {
                    // A requested size picks the closest supported one; a zero width or height
                    // takes the largest area instead.
                    largest = chooseOptimalSize(jpegSizes);
                } else {
                    largest = Collections.max(Arrays.asList(jpegSizes), new SizeAreaComparator());
                }
                // One image slot is enough because onImageAvailable copies and closes each still
                // right away.
                imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
                    ImageFormat.JPEG, /*maxImages*/1);
                imageReader.setOnImageAvailableListener(this, backgroundHandler);
                previewView.setSizesFor(map.getOutputSizes(SurfaceTexture.class), largest);
            } else {
                // For video, save available MediaRecorder sizes for verification in the future.
                videoSizes = map.getOutputSizes(MediaRecorder.class);
                previewView.setSizes(map.getOutputSizes(SurfaceTexture.class));
            }

            // Check if the flash is supported.
            Boolean available = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashAvailable = available == null ? false : available;

            // Which side the camera faces; a missing value counts as back facing.
            Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
            backFacing = (facing == null || facing == CameraCharacteristics.LENS_FACING_BACK);
            
            // Does it support auto focus.
            Float distance = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // A minimum focus distance of zero marks a fixed-focus lens, and a missing value is
            // handled the same way.
            autoFocusSupported = (distance != null && distance > 0.0f);
            // Support of continuous auto focus.
            int[] controlAF = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // Without continuous picture focus, handleResult drives focus by hand whenever
            // autoFocusSupported is true.
            continuousAfSupported = false;
            if (controlAF != null && controlAF.length > 0) {
                for (int control : controlAF) {
                    if (control == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                        continuousAfSupported = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            activity.finishWithCameraError(Utils.stackTraceToString(e));
            return;
        }
        try {
            // The permit is taken before the open and is not released here on success;
            // releaseCamera waits for it, and getCameraLock exposes it to the callbacks. Waiting
            // longer than 2.5 seconds ends the activity with a camera error.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                activity.finishWithCameraError(null);
                return;
            }
            manager.openCamera(cameraId, new CameraDeviceStateCallback(this),
                backgroundHandler);
        } catch (Exception e) {
            // A failed open call gives the permit back so a later release or open is not blocked.
            cameraLock.release();
            e.printStackTrace();
            activity.finishWithCameraError(Utils.stackTraceToString(e));
        }
    }
    
    /**
     * Only a real change posts work to the UI thread; the posted task reads the field when it
     * runs, so quick toggles show the latest value.
     */
    public final void setPreviewing(boolean value) {
        if (previewing != value) {
            previewing = value;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.setControlsVisible(previewing);
                }
            });
        }
    }
    
    /**
     * Posted on mainHandler with a 2-second delay after a focus trigger in preview, so each
     * triggered focus lock is later cancelled and the state returns to STATE_PREVIEW.
     */
    public Runnable cancelFocusTask = new Runnable() {
        public void run() {
            cancelAutoFocus();
        }
    };
    
    /**
     * The repeating request is reset to IDLE first so it does not keep re-sending START; then one
     * single capture carries START.
     */
    public final void triggerAutoFocus() {
        if (captureSession != null) {
            try {
                // Reset the auto-focus trigger.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(requestBuilder.build(),
                    captureCallback, backgroundHandler);
                // Trigger the focus lock once.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);
                // STATE_WAITING_LOCK routes the next results through the lock branch of
                // handleResult.
                captureState = STATE_WAITING_LOCK;
                captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            } catch (Exception e) {e.printStackTrace();}
        }
    }

    /**
     * Sends one CANCEL capture with the current flash settings, returns to preview state, then
     * resumes the repeating request with the trigger back at IDLE so later frames do not repeat
     * the cancel.
     */
    public final void cancelAutoFocus() {
        if (captureSession != null) {
            try {
                // Cancel the auto-focus trigger.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                applyFlashMode(requestBuilder);
                captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
                captureState = STATE_PREVIEW;
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(requestBuilder.build(),
                    captureCallback, backgroundHandler);
            } catch (Exception e) {e.printStackTrace();}
        }
    }
    
    /**
     * Reached from the lock step when exposure has not converged; the flash settings are applied
     * first so the precapture metering uses them.
     */
    public final void runPrecapture() {
        try {
            applyFlashMode(requestBuilder);
            // This is how to tell the camera to trigger.
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell camera to lock at the next capture.
            captureState = STATE_WAITING_PRECAPTURE;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {e.printStackTrace();}
    }
    
    /**
     * Shared by the preview, trigger and precapture requests; each completed result goes to
     * handleResult, which acts by captureState.
     */
    public CameraCaptureSession.CaptureCallback captureCallback =
        new CameraCaptureSession.CaptureCallback()
    {
        // Partial results are ignored, so each step reacts only to completed frames.
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
            CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
            TotalCaptureResult result) {
            handleResult(result);
        }

        // Runs on the handler passed with each request. Each branch reads the frame's autofocus or
        // auto-exposure state and either waits, starts precapture, or sends the still.
        public final void handleResult(CaptureResult result) {
            switch (captureState) {
                case STATE_PREVIEW:
                    // This is the state when the camera works.
                    if (!continuousAfSupported && autoFocusSupported) {
                        // Only cameras with autofocus but no continuous mode get here: a new idle,
                        // passively focused or locked state starts a fresh trigger with a timed
                        // cancel, and a failed lock is cancelled at once.
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        if (afState != null && !afState.equals(lastAfState)) {
                            switch (afState) {
                                case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                                    triggerAutoFocus();
                                    // Cancel the auto focus later by a timer.
                                    mainHandler.postDelayed(cancelFocusTask, 2000);
                                    break;
                                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                                    cancelAutoFocus();
                                    break;
                            }
                        }
                        // Stored even when unchanged, so the comparison above always sees the
                        // previous frame's state.
                        lastAfState = afState;
                    }
                    break;
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // A camera that reports no autofocus state is shot at once, with no exposure
                    // check.
                    if (afState == null) {
                        captureStillPicture();
                    }
                    else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                        afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                        afState == CaptureResult.CONTROL_AF_STATE_INACTIVE ||
                        afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN &&
                        !autoFocusSupported) {
                        // In the condition above, && binds before ||, so PASSIVE_SCAN counts as
                        // settled only when autoFocusSupported is false, while the other three
                        // states always do. Converged or unreported exposure then shoots; anything
                        // else starts precapture.
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            captureState = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        } else {
                            runPrecapture();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // While exposure reports PRECAPTURE, FLASH_REQUIRED or nothing, the machine
                    // moves on to wait for precapture to end; CONVERGED shoots right away.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                        aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    else if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        captureState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // The shot goes as soon as exposure is no longer in PRECAPTURE, whatever state
                    // it moved to.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Writes the exposure and flash keys for flashMode into the given builder; without a flash
     * unit the builder is left untouched.
     */
    public final void applyFlashMode(CaptureRequest.Builder requestBuilder) {
        if (flashAvailable) {
            switch (flashMode) {
                case 0:
                    // Flash off.
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                    requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                    break;
                case 1:
                    // Flash always on.
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_SINGLE);
                    break;
                default:
                    // Automatic flash.
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    requestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_SINGLE);
                    break;
            }
        }
    }
    
    /**
     * Builds a separate still request that targets only the image reader, so the picture arrives
     * through onImageAvailable; it uses continuous-picture focus, flashMode, jpegQuality, and the
     * mono effect when effectEnabled is set.
     */
    public final void captureStillPicture() {
        if (cameraDevice == null) {
            return;
        }
        try {
            // Set up the request for still image capturing.
            final CaptureRequest.Builder captureBuilder =
                cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // imageReader exists only when captureMode is 0, and it is an output of the session
            // startPreview built, which lets it be a target here.
            captureBuilder.addTarget(imageReader.getSurface());
            
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlashMode(captureBuilder);

            captureBuilder.set(CaptureRequest.JPEG_QUALITY, jpegQuality);
            // Set the effect mode explicitly.
            captureBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectEnabled ?
                CaptureRequest.CONTROL_EFFECT_MODE_MONO : CaptureRequest.CONTROL_EFFECT_MODE_OFF);

            // This empty local callback shadows the shared captureCallback, so the still's result
            // does not reach handleResult; the null handler passed with it delivers on the calling
            // thread's looper.
            CameraCaptureSession.CaptureCallback captureCallback
                    = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult result) {
                }
            };

            // Stopping the repeating preview keeps preview frames from competing with the still;
            // this method does not restart it.
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {e.printStackTrace();}
    }

    /**
     * Clearing the field lets triggerAutoFocus and cancelAutoFocus see that no session exists.
     */
    public final void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }
    
    /**
     * Leaves the profile alone when no recorder sizes were collected or its frame size is
     * supported; otherwise it swaps in the supported size of the same orientation with the closest
     * pixel area.
     */
    public final void adjustProfileToSupportedSize(CamcorderProfile profile) {
        if (videoSizes == null)
            return;
        for (Size size : videoSizes) {
            if (size.getWidth() == profile.videoFrameWidth &&
                size.getHeight() == profile.videoFrameHeight) {
                return;
            }
        }
        // Only sizes with the same orientation are considered.
        boolean landscape = profile.videoFrameWidth > profile.videoFrameHeight;
        // Example: a 1920x1080 profile (2073600 pixels) with sizes 1280x720 (gap 1152000) and
        // 1600x1200 (gap 153600) becomes 1600x1200.
        long area = profile.videoFrameWidth * profile.videoFrameHeight;
        long minDiff = 0;
        Size bestSize = null;
        for (Size size : videoSizes) {
            // Square sizes count as portrait, since width > height is false for them.
            if (landscape == (size.getWidth() > size.getHeight())) {
                long diff = Math.abs(area - size.getWidth() * size.getHeight());
                // The first candidate is always taken; later ones replace it only when strictly
                // closer.
                if (bestSize == null || diff < minDiff) {
                    minDiff = diff;
                    bestSize = size;
                }
            }
        }
        if (bestSize != null) {
            // Choose nearest similar resolution.
            profile.videoFrameWidth = bestSize.getWidth();
            profile.videoFrameHeight = bestSize.getHeight();
        }
    }

    /**
     * Draws the source into a new bitmap sized to its matrix-mapped bounds, then stamps the
     * watermark at the bottom right; returns null after three failed allocations. Needs a non-null
     * watermark string.
     */
    public static Bitmap applyTransformAndWatermark(Bitmap source, Matrix matrix,
        String watermark) {
        final float TARGET_WATERMARK_MIN_SIZE = 288;
        final float WATERMARK_TEXT_SIZE = 12f;
        final float WATERMARK_OFFSET = 8f;
        int bmpWidth = source.getWidth();
        int bmpHeight = source.getHeight();
        RectF rect = null;
        Bitmap destination = null;
        RectF sourceRect = new RectF(0, 0, bmpWidth, bmpHeight);
        int attempts = 0;
        do {
            if (matrix != null) {
                rect = new RectF();
                // The mapped bounds give the output size; a 90-degree rotation maps 4000x3000 to
                // 3000x4000.
                matrix.mapRect(rect, sourceRect);
                bmpWidth = Math.round(rect.width());
                bmpHeight = Math.round(rect.height());
            }
            try {
                destination = Bitmap.createBitmap(bmpWidth, bmpHeight, source.getConfig());
            }
            catch (OutOfMemoryError e) {
                // Each of the first two out-of-memory failures scales the output by 0.75 and
                // retries, so 3000x4000 becomes 2250x3000, then about 1688x2250. A missing matrix
                // is created here, so the shrink also applies through the canvas transform.
                if (++attempts > 2) {
                    return null;
                }
                App.NativeOnLowMemory();
                System.gc();
                // Retry with a smaller image.
                if (matrix == null) matrix = new Matrix();
                matrix.postScale(0.75f, 0.75f);
            }
        } while (destination == null);

        destination.setDensity(source.getDensity());
        Canvas canvas = new Canvas(destination);
        if (rect != null) {
            // Rotation about the origin moves the image into negative coordinates; for 90 degrees
            // a 4000x3000 source maps to x from -3000 to 0, so translating by 3000 brings it back
            // into the bitmap.
            canvas.translate(-rect.left, -rect.top);
            canvas.concat(matrix);
        }
        canvas.drawBitmap(source, 0, 0, null);
        if (!watermark.isEmpty()) {
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.YELLOW);
            paint.setShadowLayer(1, 1, 1, Color.argb(1, 255, 140, 0));
            // Text scales with the shorter side against a 288-pixel base: for 3000x4000 the factor
            // is about 10.42, giving text size 125 and offset 83.
            float size = Math.min(bmpWidth, bmpHeight) / TARGET_WATERMARK_MIN_SIZE;
            paint.setTextSize((int)(size * WATERMARK_TEXT_SIZE + 0.5f));
            int offset = (int)(size * WATERMARK_OFFSET + 0.5f);
            int layoutWidth = canvas.getWidth() - offset * 2;
            // ALIGN_OPPOSITE right-aligns left-to-right text inside a layout that spans the width
            // minus one offset on each side.
            StaticLayout sLayout = new StaticLayout(watermark, paint, layoutWidth,
                Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);
            float sLayoutX = bmpWidth - layoutWidth - offset;
            float sLayoutY = bmpHeight - sLayout.getHeight() - offset;
            // Clearing the matrix drops the rotation and scale so the text is drawn upright in
            // bitmap coordinates, with its bottom one offset above the bottom edge.
            canvas.setMatrix(null);
            canvas.translate(sLayoutX, sLayoutY);
            sLayout.draw(canvas);
        }

        // Detaching the bitmap ends drawing through this canvas.
        canvas.setBitmap(null);
        return destination;
    }
    
    /**
     * Builds the preview request and session; needs an open device and a chosen preview size, and
     * does nothing otherwise.
     */
    public void startPreview() {
        if (cameraDevice == null) {
            return;
        }
        Size prSize = previewView.getPreviewSize();
        if (prSize != null) {
            try {
                SurfaceTexture st = previewView.getSurfaceTexture();
                // The texture's buffer is sized to the chosen preview size so the camera delivers
                // frames of that size.
                st.setDefaultBufferSize(prSize.getWidth(), prSize.getHeight());
                
                // This is the output Surface we need to start preview.
                Surface surface = new Surface(st);

                // We set up a CaptureRequest.Builder with the output Surface.
                requestBuilder = cameraDevice.
                    createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(surface);
                
                // Create a CameraCaptureSession for camera preview.
                List<Surface> targets = imageReader != null ?
                    Arrays.asList(surface, imageReader.getSurface()) : Arrays.asList(surface);
                // The image reader joins the session outputs when present, so captureStillPicture
                // can target it later without a new session; the null handler runs this callback
                // on the calling thread's looper.
                cameraDevice.createCaptureSession(targets,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera is already closed.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            // When the session is ready, we start displaying the preview.
                            try {
                                // Continuous picture focus wins when available; otherwise auto
                                // mode lets handleResult trigger focus by hand, and fixed-focus
                                // lenses keep the template default.
                                if (continuousAfSupported) {
                                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                }
                                else if (autoFocusSupported) {
                                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_AUTO);
                                }
                                applyFlashMode(requestBuilder);

                                // Finally, we start displaying the camera preview.
                                captureSession.setRepeatingRequest(requestBuilder.build(),
                                    captureCallback, backgroundHandler);
                            } catch (CameraAccessException e) {e.printStackTrace();}
                            // Marking the preview active shows the controls and lets canCapture
                            // return true.
                            setPreviewing(true);
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            // A session that cannot be configured ends the activity with a camera
                            // error.
                            activity.finishWithCameraError("Configure Failed.");
                        }
                    },
                    null
                );
            } catch (CameraAccessException e) {e.printStackTrace();}
        }
    }

    /**
     * Computes (sensor orientation + target rotation + 270) mod 360, plus 180 for a front lens.
     * Example: a back lens with sensor 90 and rotation 90 gives (90 + 90 + 270) % 360 = 90; a
     * front lens with the same inputs gives 270.
     */
    public final int getJpegOrientation() {
        // Get the orientation of the current camera.
        int orientation = 0;
        CameraManager manager =
            (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager != null) {
            try {
                CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
                // The orientation of the image relative to the camera sensor.
                orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            }
            catch (Exception e) {e.printStackTrace();}
        }
        // If the characteristics lookup fails, the sensor orientation stays 0 and only the
        // rotation counts.
        int deviceRotation = activity.getTargetRotation(backFacing);
        orientation = (orientation + deviceRotation + 270) % 360;
        if (!backFacing) {
            orientation += 180;
        }
        return orientation;
    }
    
    /**
     * Produces a matrix only when orientationCorrection is set; a front lens is mirrored before
     * rotating, and an identity result becomes null so onImageAvailable can keep the original
     * bytes.
     */
    public final CaptureActivity.PhotoTransform buildPhotoTransform() {
        CaptureActivity.PhotoTransform ph = new CaptureActivity.PhotoTransform();
        if (orientationCorrection) {
            ph.matrix = new Matrix();
            if (!backFacing) {
                // These values negate x, flipping the image left to right about the y axis.
                float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
                Matrix matrixMirrorY = new Matrix();
                matrixMirrorY.setValues(mirrorY);
                ph.matrix.postConcat(matrixMirrorY);
                ph.mirrored = true;
            }
            ph.rotationDegrees = getJpegOrientation();
            ph.matrix.postRotate(ph.rotationDegrees);
            // Example: a back lens with computed rotation 0 leaves the identity, so no re-encode
            // happens unless a watermark is set.
            if (ph.matrix.isIdentity()) {
                ph.matrix = null;
            }
        }
        return ph;
    }

    // Accessors used by the camera callbacks.

    public static Semaphore getCameraLock(CameraNewImpl impl) {
        // Each accessor takes the instance as a parameter and reads or writes one field or calls
        // one method on it; the setters return the value they store.
        return impl.cameraLock;
    }

    public static CameraDevice setCameraDevice(CameraNewImpl impl, CameraDevice device) {
        impl.cameraDevice = device;
        return device;
    }

    public static String setCameraId(CameraNewImpl impl, String id) {
        impl.cameraId = id;
        return id;
    }

    public static CameraDevice getCameraDevice(CameraNewImpl impl) {
        return impl.cameraDevice;
    }

    public static CameraTextureView getPreviewView(CameraNewImpl impl) {
        return impl.previewView;
    }

    public static CaptureActivity getActivity(CameraNewImpl impl) {
        return impl.activity;
    }

    public static boolean isPreviewing(CameraNewImpl impl) {
        return impl.previewing;
    }

    public static void invokeCancelAutoFocus(CameraNewImpl impl) {
        impl.cancelAutoFocus();
    }

    public static int getCaptureState(CameraNewImpl impl) {
        return impl.captureState;
    }

    public static boolean isContinuousAfSupported(CameraNewImpl impl) {
        return impl.continuousAfSupported;
    }

    public static boolean isAutoFocusSupported(CameraNewImpl impl) {
        return impl.autoFocusSupported;
    }

    public static Integer getLastAfState(CameraNewImpl impl) {
        return impl.lastAfState;
    }

    public static void invokeTriggerAutoFocus(CameraNewImpl impl) {
        impl.triggerAutoFocus();
    }

    public static Runnable getCancelFocusTask(CameraNewImpl impl) {
        return impl.cancelFocusTask;
    }

    public static Handler getMainHandler(CameraNewImpl impl) {
        return impl.mainHandler;
    }

    public static Integer setLastAfState(CameraNewImpl impl, Integer state) {
        impl.lastAfState = state;
        return state;
    }

    public static void invokeCaptureStillPicture(CameraNewImpl impl) {
        impl.captureStillPicture();
    }

    public static int setCaptureState(CameraNewImpl impl, int state) {
        impl.captureState = state;
        return state;
    }

    public static void invokeRunPrecapture(CameraNewImpl impl) {
        impl.runPrecapture();
    }

    public static CameraCaptureSession setCaptureSession(CameraNewImpl impl,
        CameraCaptureSession session) {
        impl.captureSession = session;
        return session;
    }

    public static CaptureRequest.Builder getRequestBuilder(CameraNewImpl impl) {
        return impl.requestBuilder;
    }

    public static void invokeApplyFlashMode(CameraNewImpl impl, CaptureRequest.Builder builder) {
        impl.applyFlashMode(builder);
    }

    public static CameraCaptureSession.CaptureCallback getCaptureCallback(CameraNewImpl impl) {
        return impl.captureCallback;
    }

    public static Handler getBackgroundHandler(CameraNewImpl impl) {
        return impl.backgroundHandler;
    }

    public static CameraCaptureSession getCaptureSession(CameraNewImpl impl) {
        return impl.captureSession;
    }

    public static void invokeSetPreviewing(CameraNewImpl impl, boolean value) {
        impl.setPreviewing(value);
    }

}
