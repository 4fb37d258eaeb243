/*
 * Records microphone audio on its own thread and writes it either as a WAV file to a stream or,
 * with no stream, in raw chunks to the owner. The constructor starts the thread and blocks on lock
 * until run reports whether recording began, and throws if it did not. run writes a 44-byte header
 * with zero sizes and copies each read to the sink until stop clears recording, a read fails, or
 * the 32-bit size limit is reached. It then releases the microphone, patches the header sizes when
 * the stream can seek, and tells the owner; pause and resume only make the loop idle.
 */
package com.e1c.mobile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavAudioRecorder implements Runnable
{
    public final MultimediaToolsImpl owner;
    public final OutputStream output;
    public final AudioRecord recorder;
    public final int sampleRate;
    public final int channelConfig;
    public final int audioFormat;
    /**
     * Bytes per read; the AudioRecord buffer is four times this, which leaves the microphone room
     * while a chunk is being written.
     */
    public final int frameSize;

    /**
     * Set from other threads and read by the recording loop, hence volatile.
     */
    public volatile boolean paused;
    public volatile boolean recording;
    public final Object lock = new Object();
    public Thread thread;

    public WavAudioRecorder(MultimediaToolsImpl owner, OutputStream stream, int sampleRateInHz, int channelConfig, int audioFormat,
                            int frameSize)
    {
        this.owner = owner;
        output = stream;
        this.sampleRate = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.frameSize = frameSize;

    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRateInHz, channelConfig, audioFormat, 4 * frameSize);

        synchronized (lock)
        {
            // Started under the lock, so the thread's notify cannot come before the wait.
            thread = new Thread(this);
            thread.start();
            try { lock.wait(); } catch (InterruptedException ignore) {}
        }
        // run sets recording before it notifies, so this reads the start result it reported.
        if (!recording)
            throw new IllegalStateException("microphone is busy.");
    }

    public void run()
    {
        try
        {
            recorder.startRecording();
            // The state stays stopped when the microphone cannot be started, and that is what the
            // constructor checks.
            recording = (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);

            synchronized (lock)
            {
                lock.notifyAll();
            }

            if (!recording)
            {
                recorder.release();
                return;
            }

            // Counts the data bytes written, so the total stays within the 32-bit size fields of
            // the WAV header.
            long size = 0;
            ByteBuffer buf = ByteBuffer.allocateDirect(frameSize).order(ByteOrder.LITTLE_ENDIAN);
            byte[] data = new byte[frameSize];
            if (output != null)
                writeWavHeader(output, sampleRate, channelConfig, audioFormat);
            while (recording)
            {
                if (paused)
                {
                    // While paused nothing is read, so the paused time is left out of the output;
                    // recording is checked every 100 ms.
                    Thread.sleep(100);
                    continue;
                }

                int audioBufferLen = recorder.read(buf, frameSize);
                // A negative result is an AudioRecord error code; the loop ends and the normal
                // cleanup and header update follow.
                if (audioBufferLen < 0)
                    break;
                // A direct buffer need not expose its bytes as array(): copy them out.
                buf.get(data, 0, audioBufferLen);
                buf.rewind();
                // A chunk that would pass the 32-bit limit is cut so the total is exactly
                // 4294967295 bytes; for example, size 4294967000 and a 4096-byte read write only
                // 295 bytes and then stop.
                if (size + audioBufferLen > 4294967295L)
                {
                    audioBufferLen = (int) (4294967295L - size);
                    if (output != null)
                        output.write(data, 0, audioBufferLen);
                    else
                        owner.writeAudioBuffer(data, audioBufferLen);
                    size += audioBufferLen;
                    break;
                }
                if (output != null)
                    output.write(data, 0, audioBufferLen);
                else
                    owner.writeAudioBuffer(data, audioBufferLen);
                size += audioBufferLen;
            }
            Utils.logDebug("Audio recorded: size = " + size);

            // The recorder is stopped only while still recording, and an exception from stop is
            // caught so release and the header update still run.
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            {
                try
                {
                    recorder.stop();
                }
                catch (IllegalStateException ex)
                {
                    ex.printStackTrace();
                }
            }
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                recorder.release();

            // The header is patched after the flush so the file size it reads includes all
            // buffered data.
            if (output != null)
            {
                output.flush();
                updateWavHeader(output);
            }
        }
        catch (Exception ignore)
        {
            // The microphone is let go, and a constructor still waiting for the start is woken.
            recorder.release();
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }

        // Reached both after a normal end and after a failure.
        owner.notifyRecordingStopped();
    }

    public void stop()
    {
        // The loop sees the cleared flag at its next check and runs its cleanup. A call from the
        // recording thread itself skips the join, which would otherwise wait forever.
        recording = false;
        // The file is whole, header included, only once the recording thread has ended.
        if (Thread.currentThread() != thread)
            try { thread.join(); } catch (InterruptedException ignore) {}
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }

    /**
     * Writes the 44-byte header: RIFF chunk, 16-byte fmt chunk and data chunk header, with both
     * sizes zero for updateWavHeader to fill in. Example: 2 channels at 44100 Hz and 16 bits give
     * byte rate 44100 * 2 * 2 = 176400 and block align 4.
     */
    public static void writeWavHeader(OutputStream out, short channels, int sampleRate, short bitsPerSample)
    {
        // The 14 bytes are the fmt fields after the format code, little-endian as WAV requires,
        // and are copied into header bytes 22 to 35.
        byte[] format = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).
                putShort(channels).
                putInt(sampleRate).
                putInt(sampleRate * channels * (bitsPerSample / 8)).
                putShort((short) (channels * (bitsPerSample / 8))).
                putShort(bitsPerSample).
                array();
        byte[] header = new byte[44]; //byte, short и int одинаково прочитаются
        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) 0;       //overall size without RIFF descriptor and the size description it self
        header[5] = (byte) 0;       //размер весь минус 2*4(RIFF) после обновим
        header[6] = (byte) 0;
        header[7] = (byte) 0;
        header[8] = 'W'; // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt ' format descriptor
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = (byte) 16; // 4 bytes: format descriptor size
        header[17] = (byte) 0;
        header[18] = (byte) 0;
        header[19] = (byte) 0;
        header[20] = (byte) (bitsPerSample == 32 ? 3 : 1); // format = 1 pcm, 3 float (the only 32-bit encoding)
        header[21] = 0;
        header[22] = format[0]; // ChannelNumber
        header[23] = format[1];
        header[24] = format[2]; // SampleRate
        header[25] = format[3];
        header[26] = format[4];
        header[27] = format[5];
        header[28] = format[6]; // ByteRate
        header[29] = format[7];
        header[30] = format[8];
        header[31] = format[9];
        header[32] = format[10]; // BlockAlign
        header[33] = format[11];
        header[34] = format[12]; // Bits per sample
        header[35] = format[13];
        header[36] = 'd'; // 'data'
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) 0; // 'data' sub-block size
        header[41] = (byte) 0;
        header[42] = (byte) 0;
        header[43] = (byte) 0;
        try
        {
            out.write(header);
        } catch (IOException ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Maps AudioRecord constants to header values; any other channel mask or encoding throws
     * before a byte is written.
     */
    public static void writeWavHeader(OutputStream out, int sampleRate, int channelConfig, int audioFormat)
    {
        short channelsNumber;
        switch (channelConfig) {
            case AudioFormat.CHANNEL_IN_MONO:
                channelsNumber = 1;
                break;
            case AudioFormat.CHANNEL_IN_STEREO:
                channelsNumber = 2;
                break;
            default:
                throw new IllegalArgumentException("Unacceptable channel mask");
        }
        short sampleBits;
        switch (audioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT:
                sampleBits = 8;
                break;
            case AudioFormat.ENCODING_PCM_16BIT:
                sampleBits = 16;
                break;
            case AudioFormat.ENCODING_PCM_FLOAT:
                sampleBits = 32;
                break;
            default:
                throw new IllegalArgumentException("Unacceptable encoding");
        }
        writeWavHeader(out, channelsNumber, sampleRate, sampleBits);
    }

    public static void updateWavHeader(OutputStream out)
    {
        // Only a NativeFileOutputStream can seek back; on any other stream both size fields stay
        // zero.
        if (!(out instanceof NativeFileOutputStream))
            return;
        NativeFileOutputStream fp = (NativeFileOutputStream) out;
        long size = fp.getSize();
        Utils.logDebug("updateWavHeader() file size = " + size);
        // Example: a 1044-byte file gives a data size of 1000 and a RIFF size of 1036.
        long dataSize = size - 44;
        long riffSize = size - 8;
        byte[] header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).
                putInt((int) riffSize).
                putInt((int) dataSize).
                array();
        try
        {
            // Offsets 4 and 40 are where writeWavHeader left the two size fields.
            fp.seek(4);
            fp.write(header, 0, 4);     //size minus 8 after RIFF
            fp.seek(40);
            fp.write(header, 4, 4);     //data chunk size
            fp.flush();
        } catch (IOException ex)
        {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the checked exception propagates as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
