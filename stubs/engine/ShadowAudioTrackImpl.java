/*
 * Stand-in for the native engine: AudioTrackImpl's native. The engine's PCM stream for a handle is
 * what feed() queued; NativeGetData hands it out a buffer at a time and answers 0 while none waits.
 * Calls that hand out data are recorded.
 */
package engine;

import com.e1c.mobile.AudioTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@Implements(AudioTrackImpl.class)
public class ShadowAudioTrackImpl {
    private static final Map<Long, ByteArrayOutputStream> pending = new HashMap<>();

    /** Queues PCM bytes that the engine streams under a handle. */
    public static synchronized void feed(long handle, byte[] pcm) {
        pending.computeIfAbsent(handle, h -> new ByteArrayOutputStream()).write(pcm, 0, pcm.length);
    }

    @Implementation
    protected static synchronized int NativeGetData(long handle, ByteBuffer buffer) {
        ByteArrayOutputStream queued = pending.get(handle);
        if (queued == null || queued.size() == 0)
            return 0;
        byte[] bytes = queued.toByteArray();
        int count = Math.min(bytes.length, buffer.capacity());
        buffer.clear();
        buffer.put(bytes, 0, count);
        buffer.rewind();
        queued.reset();
        queued.write(bytes, count, bytes.length - count);
        EngineLog.record(AudioTrackImpl.class, "NativeGetData", handle, count);
        return count;
    }
}
