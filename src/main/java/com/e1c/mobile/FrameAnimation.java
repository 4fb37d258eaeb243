/*
 * Plays a looping sequence of bitmaps on a UIView, choosing the frame from elapsed time; it starts
 * itself on construction, repeats without end and sends nothing to native code.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

public class FrameAnimation extends Animation implements NativeAnimation {

    public UIView view;
    public Bitmap[] frames;
    public int[] frameDurations;
    public int currentFrame;

    public FrameAnimation(UIView view, Bitmap[] frames, int[] frameDurations) {
        super();
        this.view = view;
        this.frames = frames;
        this.frameDurations = frameDurations;
        setFillAfter(false);
        setStartOffset(0);
        setRepeatCount(Animation.INFINITE);
        setRepeatMode(Animation.RESTART);
        setInterpolator(AnimationSet.linearInterpolator);
        // Turn per-frame durations into cumulative end times
        int endTime = 0;
        for (int i = 0; i < frameDurations.length; ++i) {
            endTime += frameDurations[i];
            frameDurations[i] = endTime;
        }
        setDuration(endTime);
        start();
    }

    @Override
    public void setNativeHandle(long handle) {
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        int i = 0;
        // Linear interpolation makes this the elapsed time within the loop; the first frame whose
        // end time is not below it wins, e.g. 120 gives frame 1.
        int time = (int) (getDuration() * interpolatedTime);
        while (i < frameDurations.length && frameDurations[i] < time)
            ++i;
        // The view is updated only when the frame changes.
        if (i != currentFrame) {
            view.setContentImage(frames[currentFrame = i]);
        }
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    public boolean willChangeContent() {
        return true;
    }

    @Override
    public int getTypeFlags() {
        return 128;
    }

    @Override
    public void notifyFinished(AnimationSet set, boolean success) {
    }
}
