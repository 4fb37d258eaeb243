package com.e1c.mobile;

import java.util.List;

/**
 * Receiver of a shared screen's changed JPEG tiles.
 */
public interface ShareSink {
    void start();

    void stop();

    void setFrameSize(short width, short height);

    void pushTiles(List<ImageBuffer> tiles, short frameSeq, int timestamp);

    boolean isReady();
}
