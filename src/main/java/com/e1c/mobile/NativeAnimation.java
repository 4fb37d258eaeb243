package com.e1c.mobile;

import com.e1c.mobile.anim.AnimationSet;

public interface NativeAnimation {

    void setTime(long timeInMillis);

    void start(AnimationSet animationSet, boolean lightweight);

    int getState();

    boolean isRunning();

}
