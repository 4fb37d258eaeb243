/*
 * Native-backed animation that carries a native handle and is notified when its AnimationSet
 * finishes.
 */
package com.e1c.mobile;

import com.e1c.mobile.anim.AnimationSet;

public interface NativeAnimation {

    void setNativeHandle(long nativeHandle);

    void notifyFinished(AnimationSet animationSet, boolean success);

    int getTypeFlags();

    boolean willChangeContent();

}
