/*
 * Runs once the activity's MediaPlayer is prepared: it reads the duration in milliseconds, uses it
 * as the seek bar maximum and as the formatted duration label, then seeks back to the start. The
 * player is fetched through CaptureActivity rather than the callback argument.
 */
package com.e1c.mobile;

import android.media.MediaPlayer;

public class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {

    private final VideoSurfaceListener surfaceListener;

    public PlayerPreparedListener(VideoSurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        int duration = CaptureActivity.getPlayer(surfaceListener.activity)
                .getDuration();
        CaptureActivity.getSeekBar(surfaceListener.activity)
                .setMax(duration);
        CaptureActivity.getDurationText(surfaceListener.activity).setText(
                CaptureActivity.formatTimeOf(surfaceListener.activity,
                        duration));
        CaptureActivity.getPlayer(surfaceListener.activity).seekTo(0);
    }
}
