/*
 * Stand-in for the native engine: MultimediaToolsImpl's natives. The engine makes the tools object
 * (create), hands out the stream its WAV recording is written to (a NativeFileOutputStream over
 * recordPath, or none, so the chunks come to NativeWriteAudioBuffer), lets devices be locked, and
 * records every report (playback and speech completion, recording stop).
 */
package engine;

import com.e1c.mobile.MultimediaToolsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;

@Implements(MultimediaToolsImpl.class)
public class ShadowMultimediaToolsImpl {
    /** The tools object the engine made last; the capture screen asks for it. */
    public static MultimediaToolsImpl current;
    /** The file the engine writes a WAV recording to; null: the engine takes the raw chunks. */
    public static String recordPath;
    /** Devices another engine user holds (1 microphone, 2 camera): locking them fails. */
    public static final java.util.Set<Integer> busyDevices = new java.util.HashSet<>();

    /** Makes the engine's tools object under a new handle, as the engine does. */
    public static MultimediaToolsImpl create() {
        long ptr = Handles.put("multimedia");
        current = new MultimediaToolsImpl(ptr);
        Handles.put(ptr, current);
        return current;
    }

    @Implementation
    protected static void NativeTtsInitialized(long ptr) {
        EngineLog.record(MultimediaToolsImpl.class, "NativeTtsInitialized", ptr);
    }

    @Implementation
    protected static void NativeOnPlayTextComplete(long ptr) {
        EngineLog.record(MultimediaToolsImpl.class, "NativeOnPlayTextComplete", ptr);
    }

    @Implementation
    protected static void NativePlayAudioComplete(long ptr, int seconds) {
        EngineLog.record(MultimediaToolsImpl.class, "NativePlayAudioComplete", ptr, seconds);
    }

    @Implementation
    protected static boolean NativeTryLockDevices(int needForLock, int whatToClose) {
        EngineLog.record(MultimediaToolsImpl.class, "NativeTryLockDevices", needForLock, whatToClose);
        return !busyDevices.contains(needForLock);
    }

    @Implementation
    protected static void NativeUnlockDevices(int whatToOpen) {
        EngineLog.record(MultimediaToolsImpl.class, "NativeUnlockDevices", whatToOpen);
    }

    @Implementation
    protected static OutputStream NativeOpenAudioRecordStream(long ptr) throws IOException {
        EngineLog.record(MultimediaToolsImpl.class, "NativeOpenAudioRecordStream", ptr);
        return recordPath == null ? null : ShadowNativeFileOutputStream.open(recordPath);
    }

    @Implementation
    protected static void NativeWriteAudioBuffer(long ptr, byte[] data, int length) {
        EngineLog.record(MultimediaToolsImpl.class, "NativeWriteAudioBuffer", ptr, length);
    }

    @Implementation
    protected static void NativeOnStopAudioRecording(long ptr) {
        EngineLog.record(MultimediaToolsImpl.class, "NativeOnStopAudioRecording", ptr);
    }
}
