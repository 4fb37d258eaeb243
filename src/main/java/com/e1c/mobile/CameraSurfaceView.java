/*
 * Shows a legacy Camera preview on a SurfaceView that is sized to keep the preview's shape.
 * onMeasure records the space offered, and surfaceCreated attaches the camera to the holder. The
 * first surfaceChanged picks a supported preview size and fits it to the recorded view size. It
 * then starts the preview, requests a new layout so that onMeasure applies the fitted size, and
 * asks the CaptureActivity to apply orientation. surfaceDestroyed clears previewSize so that the
 * next surfaceChanged repeats the setup.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public Camera camera;

    public Point viewSize = new Point();
    /**
     * Fitted view size, with x as the shorter side; null until it is set up for the current
     * surface.
     */
    public Point previewSize;
    /**
     * Short-to-long side ratio of the preferred size, at most 1; it stays 0 when there is no
     * preferred size, which turns off the correction in surfaceChanged.
     */
    public float aspectRatio;
    public Camera.Size chosenPreviewSize;

    public CameraSurfaceView(CaptureActivity context, Camera camera, Camera.Size preferredPreviewSize) {
        super(context);
        this.camera = camera;
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // With a preferred size, the preview size is chosen here to match it; otherwise
        // surfaceChanged chooses one for the view size.
        if (null != preferredPreviewSize) {
            List<Camera.Size> supportedSizes = camera.getParameters().getSupportedPreviewSizes();
            chosenPreviewSize = chooseOptimalSize(supportedSizes, preferredPreviewSize.width, preferredPreviewSize.height);
            float w = preferredPreviewSize.width, h = preferredPreviewSize.height;
            aspectRatio = w > h ? h / w : w / h;
        }
    }

    public static android.graphics.Point computePreviewPoint(Camera.Size size, float viewWidth, float viewHeight) {
        float width = size.width, height = size.height;
        // Turns the camera size to the view's orientation before fitting.
        if ((height < width && viewHeight > viewWidth) || (height > width && viewHeight < viewWidth)) {
            width = size.height; // swap width and height
            height = size.width;
        }
        // Uses the smaller scale so the result fits inside the view; e.g. 1280x720 in a 1080x1920
        // view swaps to 720x1280, scales by 1.5 and gives (1080, 1920).
        float scale = viewHeight / height < viewWidth / width ? viewHeight / height : viewWidth / width;
        height *= scale;
        width *= scale;
        return height < width ? new android.graphics.Point((int)height, (int) width) : new android.graphics.Point((int) width, (int) height);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (null != camera && null == previewSize) {
            Utils.logDebug(this + ".surfaceChanged()");
            Camera.Parameters parameters = camera.getParameters();
            // Uses the size from the last onMeasure, not the w and h passed in.
            float width = viewSize.x, height = viewSize.y;
            if (null == chosenPreviewSize) {
                List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
                chosenPreviewSize = chooseOptimalSize(supportedSizes, width, height);
            }
            float p_aspectRatio;
            previewSize = computePreviewPoint(chosenPreviewSize, width, height);
            // If the fitted shape differs from the preferred ratio by more than 0.01, both sides
            // grow by 1 plus the difference; e.g. 0.75 against 1080x1920 (0.5625) gives k = 1.1875
            // and 1282x2280.
            if (0 < aspectRatio && 0.01f < Math.abs(aspectRatio - (p_aspectRatio = previewSize.x / (float) previewSize.y))) {
                float k = 1 + Math.abs(aspectRatio - p_aspectRatio);
                previewSize.set((int) (previewSize.x * k), (int) (previewSize.y * k));
            }
            parameters.setPreviewSize(chosenPreviewSize.width, chosenPreviewSize.height);
            camera.setParameters(parameters);
            try {
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed start closes the activity with the stack trace as the error text; the
                // code below still runs.
                CaptureActivity oActivity = (CaptureActivity) this.getContext();
                oActivity.finishWithCameraError(Utils.stackTraceToString(e));
            }
            requestLayout();
            CaptureActivity oActivity = (CaptureActivity) this.getContext();
            oActivity.applyOrientation();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewSize.x = View.MeasureSpec.getSize(widthMeasureSpec);
        viewSize.y = View.MeasureSpec.getSize(heightMeasureSpec);
        if (previewSize == null)
            setMeasuredDimension(viewSize.x, viewSize.y);
        else
            setMeasuredDimension(previewSize.x, previewSize.y);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Utils.logDebug(this + ".surfaceCreated()");
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        previewSize = null;
    }

    public final Camera.Size chooseOptimalSize(List<Camera.Size> list, float width, float height) {
        float targetRatio = (width > height) ? (height / width) : (width / height);
        float minDiff = Float.MAX_VALUE;
        Camera.Size optimalSize = null;
        Point size = new Point();
        // getRealSize includes system decorations and needs API 17; older versions fall back to
        // getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getRealSize(size);
        } else {
            ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getSize(size);
        }
        int totalWidth = size.x > size.y ? size.x : size.y;
        int totalHeight = size.x > size.y ? size.y : size.x;
        // Skips sizes larger than the display taken in landscape and keeps the first size with the
        // closest short-to-long ratio; returns null when every size is larger.
        for (Camera.Size size1 : list) {
            if (size1.width > totalWidth || size1.height > totalHeight)
                continue;
            float aspectRatio = (size1.height > size1.width) ?
                    (size1.width / (float) size1.height) : (size1.height / (float) size1.width);
            if (Math.abs(targetRatio - aspectRatio) < minDiff) {
                optimalSize = size1;
                minDiff = Math.abs(targetRatio - aspectRatio);
            }
        }
        return optimalSize;
    }
}
