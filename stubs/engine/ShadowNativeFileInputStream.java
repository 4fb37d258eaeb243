/*
 * Stand-in for the native engine: the natives of NativeFileInputStream, a stream over a file the
 * engine holds. The engine's open file is a RandomAccessFile kept in Handles; open() is how the
 * engine makes such a stream for a file.
 */
package engine;

import com.e1c.mobile.NativeFileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;

@Implements(NativeFileInputStream.class)
public class ShadowNativeFileInputStream {
    /** Opens a file for reading as the engine does and hands out a stream over it. */
    public static NativeFileInputStream open(String path) throws IOException {
        return new NativeFileInputStream(Handles.put(new RandomAccessFile(path, "r")));
    }

    @Implementation
    protected static int NativeRead(long handle, long position, byte[] buffer, int offset, int count) {
        EngineLog.record(NativeFileInputStream.class, "NativeRead", handle, position, count);
        RandomAccessFile file = Handles.get(handle);
        try {
            file.seek(position);
            return file.read(buffer, offset, count);
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static long NativeGetSize(long handle) {
        EngineLog.record(NativeFileInputStream.class, "NativeGetSize", handle);
        RandomAccessFile file = Handles.get(handle);
        try {
            return file.length();
        } catch (IOException e) {
            return 0;
        }
    }
}
