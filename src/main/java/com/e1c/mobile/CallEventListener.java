package com.e1c.mobile;

import org.webrtc.VideoFrame;

public interface CallEventListener {
    void initialize();

    void stop();

    void onFrame(VideoFrame videoFrame);
}
