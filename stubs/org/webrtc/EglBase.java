/*
 * Replacement for Android WebRTC (org.webrtc), which cannot run on a JVM: only the members the
 * project calls.
 * Plain stand-in: there is no EGL (GPU renderer) here; frames stay in memory (I420).
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
