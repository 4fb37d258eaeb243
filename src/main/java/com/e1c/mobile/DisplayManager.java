package com.e1c.mobile;

public interface DisplayManager {

    void stop();

    void pause();

    void play();

    void removeFrameSink(CallEventListener frameSink);

    void addFrameSink(CallEventListener frameSink);
}
