/*
 * Receives call start, stop and each video frame.
 */
package com.e1c.mobile;

import org.webrtc.VideoFrame;

public interface CallEventListener {
    void onStart();

    void onStop();

    void onFrame(VideoFrame videoFrame);
}
