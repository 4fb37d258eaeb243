/*
 * Runs a device camera through the legacy android.hardware.Camera API for a capture activity.
 * setup only stores options. onResume opens the camera, applies picture size, quality, flash and
 * focus, adds a preview view and turns previewing on; onPause and releaseCamera undo those steps.
 * A photo goes through capturePhoto, the autofocus callback, takePicture and onPictureTaken, which
 * decodes the JPEG and builds a mirror and rotation transform; processPhoto later saves it.
 * configureRecorder hands the same open camera to a MediaRecorder for video, so capture and
 * recording both assume mCamera is open.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraOldImpl implements CaptureActivity.CameraController, Camera.AutoFocusCallback, Camera.PictureCallback {

    public CaptureActivity activity;

    public FrameLayout container;

    public CameraSurfaceView preview;
    public Camera mCamera;

    public AutoFocusController mCameraMonitor;

    /**
     * True only between a successful openCamera and the next releaseCamera; canCapture,
     * switchCamera and setFlashModeValue check it before touching mCamera.
     */
    public boolean mPreviewing;
    /**
     * Holds CAMERA_FACING_BACK, CAMERA_FACING_FRONT or -1, and openCamera passes it straight to
     * Camera.open as the camera index.
     */
    public int mCameraFacing;

    /**
     * Only the value 0 makes openCamera apply JPEG quality, flash mode and picture size; with any
     * other value those stay at camera defaults and the preview gets a null size.
     */
    public int mPictureSizeMode;
    /**
     * Also chooses the video profile in configureRecorder: 0 selects the high profile and any
     * other value the low one.
     */
    public int mJpegQuality;
    public int mTargetWidth;
    public int mTargetHeight;
    public boolean mGrayscale;
    public String mFlashMode;
    /**
     * Must not be null, because onPictureTaken and composeImage call isEmpty on it without a
     * check.
     */
    public String mWatermarkText;
    public boolean mApplyTransform;

    /**
     * Сравнение плоских размеров (площадей).
     */
    public static class AreaComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            // The comparator is raw, so the elements are cast here; openCamera uses it with
            // Collections.max to take the largest-area size.
            Camera.Size size1 = (Camera.Size) o1;
            Camera.Size size2 = (Camera.Size) o2;
            // NOTE: We cast dimensions to longs to avoid integer overflow
            return Long.signum((long) size1.width * size1.height - (long) size2.width * size2.height);
        }
    }

    /**
     * Определение числового идентификатора камеры Android по внутреннему числовому идентификатору.
     * @param id Идентификатор. 0 - соответствует камере, с ориентацией смартфона экраном к себе.
     * 1 - соответствует камере, с ориентацией смартфона экраном от себя.
     * @return {@link Camera.CameraInfo#CAMERA_FACING_BACK} или {@link Camera.CameraInfo#CAMERA_FACING_FRONT}
     * если определение удалось, иначе -1.
     */
    public static int getCameraIdForFacing(int id)
    {
        int cameraId;
        // The facing constants are 0 for back and 1 for front, so the result can also be used as a
        // camera index for Camera.open.
        switch (id) {
        case 0:
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            break;
        case 1:
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            break;
        // Any other id falls back to the back camera if the device reports one, then to the front
        // camera, and otherwise to -1.
        default:
            PackageManager packageManager = App.sActivity.getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            else if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            else
                cameraId = -1;
        }
        return cameraId;
    }

    /**
     * Проверка наличия у смартфона указанной камеры.
     * @param id Внутренний идентификатор камеры.
     * @return True, если камера поддерживается, иначе False.
     */
    @Keep
    public static boolean isSpecificDeviceCameraSupported(int id)
    {
        int cameraId = getCameraIdForFacing(id);
        switch (cameraId)
        {
        // A -1 from getCameraIdForFacing lands here, so an unknown camera reports false.
        default:
            return false;
        case Camera.CameraInfo.CAMERA_FACING_BACK:
            return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        case Camera.CameraInfo.CAMERA_FACING_FRONT:
            return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }
    }

    /**
     * Возвращает массив всех комбинаций поддерживаемых камерой разрешений.
     * @return массив, в котором первое число означает количество пар разрешений,
     * а за ним следуют пары ширины и высоты; null, если камеру открыть не удалось.
     * @param id Идентификатор камеры: 0 - задняя, 1 - передняя.
     */
    @Keep
    public static int[] getSupportedCameraResolutions(int id)
    {
        int cameraId = getCameraIdForFacing(id);
        Camera rawCamera = null;
        try {
            // The facing constant is used directly as the camera index.
            rawCamera = Camera.open(cameraId);
        } catch (Exception e) {
            // Only a failed front camera is retried, and only with the back camera, when the
            // device reports a front camera. A failed back camera leaves rawCamera null, and null
            // is returned.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    if (App.sActivity.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_CAMERA_FRONT))
                        rawCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                } catch (Exception e1) {
                    return null;
                }
            }
        }
        int[] cameraResolutions = null;
        if (rawCamera != null) {
            try {
                List<Camera.Size> supportedPictureSizes = rawCamera.getParameters().getSupportedPictureSizes();
                if (supportedPictureSizes != null) {
                    // Example: sizes 640x480 and 1280x720 give the array [2, 640, 480, 1280, 720].
                    cameraResolutions = new int[supportedPictureSizes.size() * 2 + 1];
                    cameraResolutions[0] = supportedPictureSizes.size();
                    for (int i = 0; i < supportedPictureSizes.size(); i += 1) {
                        cameraResolutions[1 + i * 2] = supportedPictureSizes.get(i).width;
                        cameraResolutions[1 + i * 2 + 1] = supportedPictureSizes.get(i).height;
                    }
                }
                // The camera is released inside the try, after the array is filled.
                rawCamera.release();
            } catch (Exception e) {
                // Уже полученные разрешения возвращаются как есть.
            }
        }
        return cameraResolutions;
    }

    /**
     * Проверка наличия у смартфона нескольких камер.
     * @return <b>true</b>, если двух и более камер, иначе <b>false</b>.
     */
    @Keep
    public static boolean hasSeveralCameras()
    {
        // Requires both a reported front camera and more than one camera index.
        return isSpecificDeviceCameraSupported(1)
                && Camera.getNumberOfCameras() > 1;
    }

    @Keep
    public CameraOldImpl() {
    }

    @Override
    public void setup(
            CaptureActivity activity,
            FrameLayout container,
            int cameraFacing,
            int pictureSizeMode,
            int jpegQuality,
            int targetWidth,
            int targetHeight,
            boolean grayscale,
            int flashMode,
            String watermarkText,
            boolean applyTransform) {
        // Only stores configuration; the camera is not opened until onResume.
        this.activity = activity;
        this.container = container;
        mPictureSizeMode = pictureSizeMode;
        // NOTE: На Android 8 - 9 качество JPEG ограничивается значением 95.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            jpegQuality = Math.min(jpegQuality, 95);
        mJpegQuality = jpegQuality;
        mTargetWidth = targetWidth;
        mTargetHeight = targetHeight;
        mGrayscale = grayscale;
        mFlashMode = flashModeName(flashMode);
        mWatermarkText = watermarkText;
        mApplyTransform = applyTransform;
        // The facing is converted once here, and -1 is possible when no camera is reported.
        mCameraFacing = getCameraIdForFacing(cameraFacing);
    }

    @Override
    public boolean hasFlashlight() {
        if (mCamera == null)
            return false;
        else {
            List<String> flashModes = mCamera.getParameters().getSupportedFlashModes();
            // A list with a single mode counts as no flashlight.
            return (flashModes != null && flashModes.size() > 1);
        }
    }

    @Override
    public void setFlashModeValue(int flashMode) {
        // Ignored unless previewing, which guarantees mCamera is open.
        if (!mPreviewing)
            return;
        Camera.Parameters cameraParams = mCamera.getParameters();
        List<String> flashModes = cameraParams.getSupportedFlashModes();
        // The new mode is stored even if this camera does not support it, so the next openCamera
        // applies it if that camera does.
        mFlashMode = flashModeName(flashMode);
        if (flashModes != null && flashModes.contains(mFlashMode)) {
            cameraParams.setFlashMode(mFlashMode);
            mCamera.setParameters(cameraParams);
        }
    }

    @Override
    public void releaseCamera() {
        // Clears the previewing flag first, so controls hide and capture or switch calls are
        // refused before the camera is gone. Every later step is null-checked, so a second call
        // does nothing more.
        setPreviewActive(false);
        if (mCameraMonitor != null) {
            mCameraMonitor.cancelFocus();
            mCameraMonitor = null;
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (container != null && preview != null) {
            container.removeView(preview);
            preview = null;
        }
    }

    @Override
    public boolean canCapture() {
        return mPreviewing;
    }

    @Override
    public void switchCamera() {
        if (mPreviewing) {
            releaseCamera();
            // Toggles between back and front. releaseCamera has already cleared mPreviewing, and
            // openCamera sets it again on success.
            openCamera(mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        }
    }

    @Override
    public void capturePhoto() {
        // The focus monitor is cancelled and dropped before the one-shot focus below; openCamera
        // creates a new one next time.
        if (mCameraMonitor != null) {
            mCameraMonitor.cancelFocus();
            mCameraMonitor = null;
        }
        Camera.Parameters cameraParams = mCamera.getParameters();
        List<String> focusModes = cameraParams.getSupportedFocusModes();
        // Switches to FOCUS_MODE_AUTO when supported, so that autoFocus runs a single focus pass.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(cameraParams);
        // onAutoFocus receives the result of this call and takes the picture.
        mCamera.autoFocus(this);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        try {
            // The success flag is ignored, so a picture is taken even when focusing failed. A
            // RuntimeException ends the activity with a camera error.
            mCamera.takePicture(null, null, this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            activity.finishWithCameraError(Utils.stackTraceToString(e));
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Utils.logDebug(this + ".onPictureTaken()");

        // The preview stops here, but mPreviewing is left true.
        camera.cancelAutoFocus();
        camera.stopPreview();

        if (activity == null)
            return;

        Bitmap bitmap;
        try {
            // Decoding is retried once after the native low-memory hook and a GC; a second
            // OutOfMemoryError ends the activity.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError e) {
            App.NativeOnLowMemory();
            System.gc();
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError e1) {
                activity.finishWithFailure();
                return;
            }
        }

        CaptureActivity.PhotoTransform transform = createPhotoResult();
        // Исходные данные JPEG не годятся, если изображение нужно преобразовать.
        if (transform.matrix != null || mGrayscale || !mWatermarkText.isEmpty()) {
            data = null;
            System.gc();
        }

        activity.onPhotoCaptured(bitmap, transform, data);
    }

    @Override
    public String processPhoto(Bitmap bitmap, CaptureActivity.PhotoTransform transform, byte[] data) {
        // Returns null when no cache file could be created.
        File outputFile = Utils.createCacheFile(CaptureActivity.photoDir, ".jpg");
        if (outputFile == null)
            return null;

        String resultLocation = null;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outputFile);
            // Raw bytes are written as they are, so mJpegQuality only mattered when the camera
            // encoded them.
            if (data != null) {
                outputStream.write(data);
                outputStream.flush();
                resultLocation = outputFile.getAbsolutePath();
            } else {
                // A null transform.matrix means the bitmap is drawn untransformed.
                Bitmap targetBitmap = composeImage(bitmap, transform.matrix,
                        mGrayscale, mWatermarkText);
                // composeImage returns null only when allocating the output bitmap failed three
                // times.
                if (targetBitmap != null) {
                    if (targetBitmap.compress(Bitmap.CompressFormat.JPEG, mJpegQuality,
                            outputStream)) {
                        outputStream.flush();
                        resultLocation = outputFile.getAbsolutePath();
                    } else
                        activity.finishWithSaveError("Bitmap to JPEG compressing error.");
                } else
                    activity.finishWithFailure();
            }
        } catch (IOException e) {
            e.printStackTrace();
            activity.finishWithSaveError(Utils.stackTraceToString(e));
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Ошибка закрытия потока игнорируется.
                }
            }
        }
        // This is the absolute path on success. Any failure returns null, after the activity's
        // finish method has been called.
        return resultLocation;
    }

    @Override
    public void onResume() {
        // Opens only when no camera is held, using mCameraFacing as last set by setup or
        // openCamera.
        if (mCamera == null)
            openCamera(mCameraFacing);
    }

    @Override
    public void onPause() {
        releaseCamera();
    }

    @Override
    public void configureRecorder(MediaRecorder recorder) {
        if (mCameraMonitor != null) {
            mCameraMonitor.cancelFocus();
            mCameraMonitor = null;
        }
        // The preview is stopped and the camera unlocked before MediaRecorder.setCamera, the order
        // the legacy API needs for handing over the camera.
        mCamera.stopPreview();
        mCamera.unlock();

        recorder.setCamera(mCamera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // A quality of 0 selects QUALITY_HIGH. A back camera uses the default camera's profile;
        // otherwise the two-argument overload is used, which takes a camera id first.
        if (mJpegQuality == 0) {
            if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            } else {
                recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH,
                        CamcorderProfile.QUALITY_HIGH));
            }
        } else {
            CamcorderProfile cameraProfile;
            cameraProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            // If the default camera has no low profile, the two-argument overload is tried, and
            // MPEG-4 output at 15 fps is forced on its result.
            if (cameraProfile == null) {
                cameraProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW,
                        CamcorderProfile.QUALITY_LOW);
                cameraProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
                cameraProfile.videoFrameRate = 15;
            }
            recorder.setProfile(cameraProfile);
        }
        // The rotation hint is the same one createPhotoResult uses for photos.
        recorder.setOrientationHint(activity.getTargetRotation(
                mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK));
        recorder.setPreviewDisplay(preview.getHolder().getSurface());
    }

    @Override
    public void onRecorderReady(MediaRecorder recorder) {
        activity.resumeVideoRecording();
    }

    public final String flashModeName(int flashMode) {
        // 0 maps to off, 1 to on, and every other value to auto.
        switch (flashMode) {
        case 0:
            return Camera.Parameters.FLASH_MODE_OFF;
        case 1:
            return Camera.Parameters.FLASH_MODE_ON;
        default:
            return Camera.Parameters.FLASH_MODE_AUTO;
        }
    }

    public final void openCamera(int cameraFacing)
    {
        // Cleared first, so a failed open leaves mCamera null and the next onResume tries again.
        mCamera = null;
        try {
            if (Camera.getNumberOfCameras() > 0) {
                try {
                    mCamera = Camera.open(cameraFacing);
                } catch(Exception e) {
                    // As in getSupportedCameraResolutions, a failed front camera falls back to the
                    // back camera when a front camera is reported.
                    if(cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                                && App.sActivity.getPackageManager().hasSystemFeature(
                                        PackageManager.FEATURE_CAMERA_FRONT)) {
                        mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                    }
                }
                if(mCamera != null) {
                    mCameraFacing = cameraFacing;
                    // Поворот предпросмотра на 90 градусов
                    mCamera.setDisplayOrientation(90);
                    Camera.Parameters cameraParams = mCamera.getParameters();
                    List<String> focusModes = cameraParams.getSupportedFocusModes();
                    Camera.Size pictureSize = null;
                    if (mPictureSizeMode == 0) {
                        List<Camera.Size> pictureSizes = cameraParams.getSupportedPictureSizes();
                        List<String> flashModes = cameraParams.getSupportedFlashModes();
                        cameraParams.setJpegQuality(mJpegQuality);

                        if (flashModes != null && flashModes.contains(mFlashMode))
                            cameraParams.setFlashMode(mFlashMode);
                        // A nonzero target size selects the closest size through pickPictureSize;
                        // otherwise the largest area is used.
                        if (mTargetWidth != 0 && mTargetHeight != 0) {
                            pictureSize = pickPictureSize(pictureSizes);
                        } else {
                            pictureSize = (Camera.Size) Collections.max(pictureSizes, new AreaComparator());
                        }
                        cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
                    }
                    // Continuous picture focus is preferred, then auto; with neither available the
                    // camera's own mode stays.
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                        cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mCamera.setParameters(cameraParams);
                    // Created only after the parameters are applied, so the monitor starts with
                    // the final focus mode.
                    mCameraMonitor = new AutoFocusController(mCamera);
                    // The preview view receives the chosen size, which is null unless the picture
                    // size mode is 0.
                    createPreview(pictureSize);
                    setPreviewActive(true);
                    return; // Успешное открытие камеры
                }
            }
            // Reached when the device has no cameras or no camera could be opened; any exception
            // during setup is reported the same way below.
            activity.finishWithCameraError("Camera opening error.");
        } catch (Exception e) {
            e.printStackTrace();
            activity.finishWithCameraError(Utils.stackTraceToString(e));
        }
    }

    /**
     * Создание предпросмотра камеры и добавление его в контейнер.
     * @param pictureSize Размеры съемки.
     */
    public final void createPreview(Camera.Size pictureSize) {
        Utils.logDebug(this + ".createCameraPreview()");
        preview = new CameraSurfaceView(activity, mCamera, pictureSize);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // Index 0 puts the preview first among the container's children, so it is drawn beneath
        // the other children.
        container.addView(preview, 0, layoutParams);
    }

    public final void setPreviewActive(boolean active) {
        // Acts only on a real change. The runnable reads mPreviewing when it runs on the UI
        // thread, so it applies the latest value.
        if (mPreviewing != active) {
            mPreviewing = active;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.setControlsVisible(mPreviewing);
                }
            });
        }
    }

    public final Camera.Size pickPictureSize(List<Camera.Size> pictureSizes) {
        final double Threshold = 0.1;

        // The caller ensures mTargetHeight is nonzero before calling.
        double preferredAspectRatio = ((double) mTargetWidth) / ((double) mTargetHeight);
        if (pictureSizes == null)
            return null;

        Camera.Size optimalSize = null;
        // NOTE: начальное значение минимальной разницы в ширине
        double minWidthDiff = Double.MAX_VALUE;
        for (Camera.Size size : pictureSizes) {
            // An exact match wins at once. Otherwise only sizes within 0.1 of the target aspect
            // ratio are considered, and the closest width among them is kept.
            if (size.width == mTargetWidth && size.height == mTargetHeight) {
                optimalSize = size;
                break;
            }
            double ratio = ((double) size.width) / ((double) size.height);
            // Example: for a 1920x1080 target (ratio 1.778), 1600x1200 (1.333) is skipped.
            // 1280x720 is kept with a width difference of 640, and a later 2560x1440 also differs
            // by 640, which is not smaller, so the earlier size stays.
            if (Math.abs(ratio - preferredAspectRatio) > Threshold)
                continue;
            if (Math.abs(size.width - mTargetWidth) < minWidthDiff) {
                optimalSize = size;
                minWidthDiff = Math.abs(size.width - mTargetWidth);
            }
        }

        // Если пропорциональное значение выходит за пределы допустимого, то подойдет наиболее близкое по ширине
        if (optimalSize == null) {
            // NOTE: начальное значение минимальной разницы в ширине
            minWidthDiff = Double.MAX_VALUE;
            // No size had a close enough ratio, so the ratio is ignored and the closest width
            // wins, with ties keeping the earliest size.
            for (Camera.Size size : pictureSizes) {
                if (Math.abs(size.width - mTargetWidth) < minWidthDiff) {
                    optimalSize = size;
                    minWidthDiff = Math.abs(size.width - mTargetWidth);
                }
            }
        }
        return optimalSize;
    }

    public static Bitmap composeImage(Bitmap original, Matrix transform, boolean grayscale,
            String watermarkText) {
        RectF bounds;

        int width = original.getWidth();
        int height = original.getHeight();
        RectF boundsSample = new RectF(0, 0, width, height);
        boolean ok = false;
        Bitmap resultBitmap = null;
        int retryCount = 0;
        do {
            // The output size is the bounding box of the transformed original; for example, a
            // 4000x3000 image rotated by 90 degrees gives 3000x4000.
            if (transform != null) {
                bounds = new RectF();
                transform.mapRect(bounds, boundsSample);
                width = Math.round(bounds.width());
                height = Math.round(bounds.height());
            } else
                bounds = null;
            try {
                resultBitmap = Bitmap.createBitmap(width, height,
                        grayscale ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
                ok = true;
            } catch (OutOfMemoryError e) {
                retryCount += 1;
                // Allows two retries, so a third OutOfMemoryError gives null.
                if (retryCount > 2)
                    // Аварийная ошибка
                    return null;

                App.NativeOnLowMemory();
                System.gc();
                if (transform == null)
                    transform = new Matrix();
                // Each retry shrinks the output by 0.75, for example 4000x3000 to 3000x2250 to
                // 2250x1688. This changes the caller's matrix object, or a new one when none was
                // passed.
                transform.postScale(0.75f, 0.75f);
            }
        } while (!ok);
        resultBitmap.setDensity(original.getDensity());

        Canvas canvas = new Canvas(resultBitmap);

        Paint paint = null;
        if (grayscale) {
            ColorMatrix monochromeFilter = new ColorMatrix();
            monochromeFilter.setSaturation(0);
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(monochromeFilter));
        }

        if (bounds != null) {
            // Moves the bounding box's top-left corner to the origin. Mirroring and rotation about
            // the origin push content to negative coordinates, which would otherwise fall outside
            // the bitmap.
            canvas.translate(-bounds.left, -bounds.top);
            canvas.concat(transform);
        }
        // The paint is null without grayscale, so the bitmap is drawn unfiltered.
        canvas.drawBitmap(original, 0, 0, paint);

        if (!watermarkText.isEmpty()) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.YELLOW);
            textPaint.setShadowLayer(1, 1, 1, Color.argb(1, 255, 140, 0));
            // Text size and margin scale with the short side against 288. For 3000x4000,
            // proportion is 10.42, text size is 125 and the margin is 83.
            float proportion = Math.min(width, height) / 288.0f;
            textPaint.setTextSize((int) (12 * proportion + 0.5f));
            int textMargin = (int) (8 * proportion + 0.5f);
            int textWidth = canvas.getWidth() - textMargin * 2;
            // ALIGN_OPPOSITE right-aligns left-to-right text within a width of the canvas minus
            // both margins.
            StaticLayout textLayout = new StaticLayout(watermarkText, textPaint, textWidth,
                    Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);
            float textX = width - textWidth - textMargin;
            // Places the block's bottom edge one margin above the bitmap bottom; textX works out
            // to exactly one margin.
            float textY = height - textLayout.getHeight() - textMargin;
            // Drops the translate and concat used for the photo, so the text is placed in output
            // pixel coordinates and is not rotated or mirrored.
            canvas.setMatrix(null);
            canvas.translate(textX, textY);
            textLayout.draw(canvas);
        }
        // Detaches the bitmap from the canvas before returning it.
        canvas.setBitmap(null);

        return resultBitmap;
    }

    public final float getDisplayRotation() {
        return activity.getTargetRotation(mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public final CaptureActivity.PhotoTransform createPhotoResult() {
        CaptureActivity.PhotoTransform result = new CaptureActivity.PhotoTransform();
        // When the transform is off, no matrix is set, so the raw JPEG can be kept.
        if (mApplyTransform) {
            Matrix transform = new Matrix();
            result.matrix = transform;
            // Mirroring applies to the front camera, and also when the device reports a front
            // camera but no back camera.
            if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    || (!isSpecificDeviceCameraSupported(0)
                                && isSpecificDeviceCameraSupported(1))) {
                // У передней камеры по умолчанию изображение должно быть зеркальным
                Matrix mirrorTransform = new Matrix();
                // These values scale x by -1, flipping the image around x = 0; composeImage shifts
                // it back into view.
                float[] mirrorValues = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
                mirrorTransform.setValues(mirrorValues);
                transform.postConcat(mirrorTransform);
                result.mirrored = true;
            }
            result.rotationDegrees = getDisplayRotation();
            // The rotation is applied after the mirror, so the image is flipped first and then
            // turned.
            transform.postRotate(result.rotationDegrees);
            // An identity matrix, such as a back camera with 0 degrees of rotation, becomes null,
            // so onPictureTaken keeps the raw JPEG bytes.
            if (transform.isIdentity())
                result.matrix = null;
        }
        return result;
    }

}
