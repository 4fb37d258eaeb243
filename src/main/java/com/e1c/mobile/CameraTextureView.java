/*
 * Shows a CameraNewImpl preview on a TextureView. One of setSizes or setSizesFor must run first,
 * since each stores the supported sizes and registers this view for surface callbacks. Once the
 * surface is available, layoutPreview picks a preview size if none is set and fits it to the view
 * in fixedSize. It then requests a layout so onMeasure reports that size, and starts the camera
 * preview. fixedSize blocks further layout until the surface is destroyed, which clears both
 * sizes.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public CameraNewImpl camera;
    public Size previewSize;
    /**
     * Fitted view size; while it is null, onMeasure takes the offered size and layoutPreview may
     * run.
     */
    public Point fixedSize;
    public Size[] supportedSizes;
    public int viewWidth;
    public int viewHeight;

    public CameraTextureView(Context context, CameraNewImpl camera) {
        super(context);
        this.camera = camera;
    }

    public void setSizes(Size[] sizes) {
        supportedSizes = sizes;
        // Leaves the choice to layoutPreview, which picks a size for the view dimensions.
        previewSize = null;
        fixedSize = null;
        setSurfaceTextureListener(this);
    }

    public void setSizesFor(Size[] sizes, Size previewSize) {
        supportedSizes = sizes;
        // Chooses now, for the requested preview size rather than the view size.
        this.previewSize = chooseBestSize(sizes, previewSize.getWidth(), previewSize.getHeight());
        this.fixedSize = null;
        setSurfaceTextureListener(this);
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (fixedSize == null) {
            int w = View.MeasureSpec.getSize(widthMeasureSpec);
            int h = View.MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
        } else {
            setMeasuredDimension(fixedSize.x, fixedSize.y);
        }
    }

    public Size chooseBestSize(Size[] sizes, int width, int height) {
        // Compares shapes as short-to-long ratios so orientation does not matter; sizes over
        // 1920x1080 are ignored in both passes.
        boolean isPortrait = width < height;
        float optimalRatio = isPortrait ? (float) width / height : (float) height / width;
        float minDiff = Float.MAX_VALUE;
        List<Size> bigEnoughSizes = new ArrayList<Size>();
        List<Size> notEnoughSizes = new ArrayList<Size>();
        for (Size size : sizes) {
            if (size.getWidth() > 1920 || size.getHeight() > 1080)
                continue;
            boolean currentIsPortrait = size.getWidth() < size.getHeight();
            float currentRatio = currentIsPortrait ? (float) size.getWidth() / size.getHeight() : (float) size.getHeight() / size.getWidth();
            float diff = Math.abs(optimalRatio - currentRatio);
            if (diff < minDiff) {
                minDiff = diff;
            }
        }
        // The second pass keeps only sizes with the best ratio and sorts them by whether they
        // cover the request.
        for (Size size : sizes) {
            if (size.getWidth() > 1920 || size.getHeight() > 1080)
                continue;
            boolean currentIsPortrait = size.getWidth() < size.getHeight();
            float currentRatio = currentIsPortrait ? (float) size.getWidth() / size.getHeight() : (float) size.getHeight() / size.getWidth();
            float diff = Math.abs(optimalRatio - currentRatio);
            if (diff == minDiff) {
                boolean bothPortrait = isPortrait == currentIsPortrait;
                // A size is big enough if, with matching orientation, it covers width and height,
                // or in any case if it covers them with the axes swapped; reaching 1920 or 1080 on
                // an axis also counts. E.g. a 1080x1920 request takes 1920x1080 as big enough but
                // not 1280x720.
                if ((bothPortrait && (size.getWidth() >= width || size.getWidth() >= 1920) && (size.getHeight() >= height || size.getHeight() >= 1080)) ||
                        (size.getWidth() >= height || size.getWidth() >= 1080) && (size.getHeight() >= width || size.getHeight() >= 1920)) {
                    bigEnoughSizes.add(size);
                } else {
                    notEnoughSizes.add(size);
                }
            }
        }
        // Prefers the smallest covering size, or else the largest non-covering one, both ordered
        // by CameraNewImpl.SizeAreaComparator.
        if (bigEnoughSizes.size() > 0)
            return Collections.min(bigEnoughSizes, new CameraNewImpl.SizeAreaComparator());
        else if (notEnoughSizes.size() > 0)
            return Collections.max(notEnoughSizes, new CameraNewImpl.SizeAreaComparator());
        else {
            // Fallback: the first size within the cap, or else the first size of all.
            for (Size size : sizes) {
                if (size.getWidth() <= 1920 && size.getHeight() <= 1080)
                    return size;
            }
            return sizes[0];
        }
    }

    public Point computeViewSize(Size previewSize, int viewWidth, int viewHeight) {
        float previewWidth = previewSize.getWidth(), previewHeight = previewSize.getHeight();
        if ((previewHeight < previewWidth && viewHeight > viewWidth) ||
                (previewHeight > previewWidth && viewHeight < viewWidth)) {
            previewWidth = previewSize.getHeight();
            previewHeight = previewSize.getWidth();
        }
        // Fits inside the view using the smaller scale; e.g. 1920x1080 in a 1080x2000 view swaps
        // to 1080x1920, and scale min(1.04, 1) keeps it at 1080x1920.
        float scale = viewHeight / previewHeight < viewWidth / previewWidth ? viewHeight / previewHeight : viewWidth / previewWidth;
        previewHeight *= scale;
        previewWidth *= scale;
        Point result = new Point();
        if (previewHeight < previewWidth) {
            result.x = (int) previewWidth;
            result.y = (int) previewHeight;
        } else {
            result.x = (int) previewWidth;
            result.y = (int) previewHeight;
        }
        return result;
    }

    public void layoutPreview(int viewWidth, int viewHeight) {
        // Only the first call after the sizes are cleared does any work.
        if (fixedSize != null)
            return;
        // Kept so that refreshLayout can repeat with the same dimensions.
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        if (previewSize == null)
            previewSize = chooseBestSize(supportedSizes, viewWidth, viewHeight);
        fixedSize = computeViewSize(previewSize, viewWidth, viewHeight);
        requestLayout();
        camera.startPreview();
    }

    // Called when the camera has opened: lays out the preview, or starts it if laid out already.
    public void startPreview() {
        if (isAvailable()) {
            if (fixedSize == null)
                layoutPreview(getWidth(), getHeight());
            else
                camera.startPreview();
        }
    }

    public void refreshLayout() {
        if (isAvailable()) {
            layoutPreview(viewWidth, viewHeight);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        layoutPreview(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        layoutPreview(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Clearing both sizes lets the next available surface choose and lay out again; returning
        // true lets the TextureView release the SurfaceTexture.
        previewSize = null;
        fixedSize = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
