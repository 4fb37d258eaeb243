/*
 * An InputStream over a file that the engine opened and holds, such as a request body that the
 * engine hands to HTTPConnectionImpl.setBodyFromFile. The engine makes it with the file's handle
 * and reads the file at the stream's position. reset() goes back to the start of the file and
 * available() gives what is left from the position, so after reset it is the whole length: a
 * body is sent again on authentication, redirect and retry.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import java.io.InputStream;

public class NativeFileInputStream extends InputStream
{
    public final long handle;
    public long position;

    // Reads up to count bytes at position into buffer; answers the number read, -1 at the end.
    private static native int NativeRead(long handle, long position, byte[] buffer, int offset, int count);
    private static native long NativeGetSize(long handle);

    @Keep
    public NativeFileInputStream(long handle)
    {
        this.handle = handle;
    }

    @Override
    public int read()
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int count)
    {
        if (count == 0)
            return 0;
        int read = NativeRead(handle, position, buffer, offset, count);
        if (read > 0)
            position += read;
        return read;
    }

    @Override
    public int available()
    {
        return (int) Math.min(Math.max(NativeGetSize(handle) - position, 0), Integer.MAX_VALUE);
    }

    @Override
    public void reset()
    {
        position = 0;
    }
}
