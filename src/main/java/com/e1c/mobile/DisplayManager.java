/*
 * Controls a display source that is started, updated and stopped, and keeps CallEventListener
 * sinks.
 */
package com.e1c.mobile;

public interface DisplayManager {

    void stop();

    void update();

    void start();

    void removeListener(CallEventListener frameSink);

    void addListener(CallEventListener frameSink);
}
