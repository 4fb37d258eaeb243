package com.e1c.mobile;

import org.webrtc.DataChannel;

/**
 * A call's screen-sharing channel: the "desktop" data channel it runs over, and the other side's
 * screen it opens and closes.
 */
public interface ShareChannel {
    void setDataChannel(DataChannel channel);

    void closeScreen();

    void openScreen();

    void close();
}
