/*
 * Stand-in for the native engine: the natives of NativeFileOutputStream, a stream over a file the
 * engine holds. The engine's open file is a RandomAccessFile kept in Handles; open() is how the
 * engine makes such a stream for a file.
 */
package engine;

import com.e1c.mobile.NativeFileOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;

@Implements(NativeFileOutputStream.class)
public class ShadowNativeFileOutputStream {
    /** Creates (or empties) a file as the engine does and hands out a stream over it. */
    public static NativeFileOutputStream open(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        return new NativeFileOutputStream(Handles.put(file));
    }

    @Implementation
    protected static boolean NativeWrite(long handle, long position, byte[] buffer, int offset, int count) {
        EngineLog.record(NativeFileOutputStream.class, "NativeWrite", handle, position, count);
        RandomAccessFile file = Handles.get(handle);
        try {
            file.seek(position);
            file.write(buffer, offset, count);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static long NativeGetSize(long handle) {
        EngineLog.record(NativeFileOutputStream.class, "NativeGetSize", handle);
        RandomAccessFile file = Handles.get(handle);
        try {
            return file.length();
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static void NativeFlush(long handle) {
        EngineLog.record(NativeFileOutputStream.class, "NativeFlush", handle);
        RandomAccessFile file = Handles.get(handle);
        try {
            file.getFD().sync();
        } catch (IOException e) {
            // the data stays in the file; only the sync failed
        }
    }
}
