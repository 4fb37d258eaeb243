package com.e1c.mobile;

/**
 * Source of a shared screen's tiles for its sinks.
 */
public interface FrameSource {
    void addSink(ShareSink sink);

    void removeSink(ShareSink sink);

    void sendStateTo(ShareSink sink);
}
