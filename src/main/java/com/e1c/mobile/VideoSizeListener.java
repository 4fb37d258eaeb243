/*
 * Passes each video size reported by the media player to setVideoSize on the texture view held by
 * the shared VideoSurfaceListener.
 */
package com.e1c.mobile;

import android.media.MediaPlayer;

public class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {

    private final VideoSurfaceListener surfaceListener;

    public VideoSizeListener(VideoSurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        surfaceListener.textureView.setVideoSize(width, height);
    }
}
