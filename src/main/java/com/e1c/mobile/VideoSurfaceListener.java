/*
 * Starts playback setup when the texture view's surface becomes available. It creates a new
 * MediaPlayer stored on the activity, points it at that surface and the activity's output path,
 * and attaches size and prepared listeners that read this object's activity and view. It then
 * prepares the player synchronously; the other surface events do nothing.
 */
package com.e1c.mobile;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class VideoSurfaceListener implements TextureView.SurfaceTextureListener {

    /**
     * Package-private, so VideoSizeListener and PlayerPreparedListener can read the activity and
     * view through this object.
     */
    final CaptureActivity activity;
    final CaptureActivity.AspectTextureView textureView;

    public VideoSurfaceListener(CaptureActivity activity, CaptureActivity.AspectTextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
    }

    @Override
    public void onSurfaceTextureAvailable(
            SurfaceTexture surfaceTexture, int width, int height) {
        // A new player replaces the stored one each time a surface becomes available.
        CaptureActivity.setPlayer(activity, new MediaPlayer());
        try {
            CaptureActivity.getPlayer(activity).setSurface(new Surface(surfaceTexture));
            CaptureActivity.getPlayer(activity).setOnVideoSizeChangedListener(new VideoSizeListener(this));
            CaptureActivity.getPlayer(activity).setDataSource(CaptureActivity.getOutputPath(activity));
            // The listener is set before prepare, so it runs once preparing completes.
            CaptureActivity.getPlayer(activity).setOnPreparedListener(new PlayerPreparedListener(this));
            CaptureActivity.getPlayer(activity).prepare();
        } catch (IOException e) {
            // An IOException is only logged, which leaves the player unprepared and the duration
            // controls unset.
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            SurfaceTexture surfaceTexture, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(
            SurfaceTexture surfaceTexture) {
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
}
