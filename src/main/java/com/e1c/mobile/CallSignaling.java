package com.e1c.mobile;

/**
 * What a screen-sharing connection reports to its call about the other side's screen.
 */
public interface CallSignaling {
    void onRemoteScreenAvailable(boolean available);

    void onRemoteImage(ImageHolder holder);

    void onRemoteImageCleared();
}
