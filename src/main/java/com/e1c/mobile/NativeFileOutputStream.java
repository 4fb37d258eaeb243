/*
 * An OutputStream over a file that the engine opened and holds, such as the WAV file that the
 * engine hands out for audio recording (MultimediaToolsImpl.NativeOpenAudioRecordStream). The
 * engine makes it with the file's handle and writes at the stream's position; seek moves the
 * position, so a header can be rewritten once the size is known.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.OutputStream;

public class NativeFileOutputStream extends OutputStream
{
    public final long handle;
    public long position;

    // Writes count bytes of buffer at position; answers false when the file could not be written.
    private static native boolean NativeWrite(long handle, long position, byte[] buffer, int offset, int count);
    private static native long NativeGetSize(long handle);
    private static native void NativeFlush(long handle);

    @Keep
    public NativeFileOutputStream(long handle)
    {
        this.handle = handle;
    }

    @Override
    public void write(int value) throws IOException
    {
        write(new byte[] { (byte) value }, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException
    {
        if (!NativeWrite(handle, position, buffer, offset, count))
            throw new IOException("Cannot write the file");
        position += count;
    }

    @Override
    public void flush()
    {
        NativeFlush(handle);
    }

    public long getSize()
    {
        return NativeGetSize(handle);
    }

    public void seek(long position)
    {
        this.position = position;
    }
}
