/*
 * Turns WebRTC video frames into bitmaps, cuts them into 128-pixel tiles and pushes each tile's
 * JPEG bytes to the registered sinks when they change. onFrame hands conversion to
 * secondaryExecutor, where toBitmap builds the image and publishFrame updates the tile grid,
 * frameSeq and timestamp before pushing only the changed tiles. addSink and sendStateTo replay the
 * current size and the whole tile grid to one sink. onStart and onStop flip started and start or
 * stop every sink on the same executor.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.VideoFrame;

public class ScreenFrameBroadcaster implements FrameSource, CallEventListener
{
    /**
     * Set by onStart and onStop. While false, addSink registers a sink without starting it and
     * sendStateTo does nothing.
     */
    public boolean started = false;
    public final List<ShareSink> sinks = new ArrayList<>();
    public List<ImageBuffer> tiles = new ArrayList<>();
    /**
     * True from onFrame until the background conversion finishes, so frames arriving meanwhile are
     * dropped rather than queued.
     */
    public boolean converting = false;
    public short frameSeq = 0;
    public int timestamp = 0;
    public Bitmap lastBitmap = null;

    @Override
    public void addSink(final ShareSink sink)
    {
        if (sinks.contains(sink))
        {
            return;
        }

        sinks.add(sink);

        if (started)
        {
            sink.start();

            if (lastBitmap != null)
            {
                sink.setFrameSize((short)lastBitmap.getWidth(), (short)lastBitmap.getHeight());
                // A late sink gets the full stored tile list, not just the last changes, so it can
                // draw the whole screen.
                sink.pushTiles(tiles, frameSeq, timestamp);
            }
        }
    }

    @Override
    public void removeSink(ShareSink sink)
    {
        sinks.remove(sink);
    }

    @Override
    public void sendStateTo(final ShareSink sink)
    {
        if (!sinks.contains(sink) || !started)
        {
            return;
        }

        if (lastBitmap != null)
        {
            sink.setFrameSize((short)lastBitmap.getWidth(), (short)lastBitmap.getHeight());
            sink.pushTiles(tiles, frameSeq, timestamp);
        }
    }

    @Override
    public void onStart()
    {
        started = true;

        ExecutorHolder.secondaryExecutor.execute(() -> {
            for (ShareSink sink : sinks)
            {
                sink.start();
            }
        });
    }

    @Override
    public void onStop()
    {
        started = false;

        ExecutorHolder.secondaryExecutor.execute(() -> {
            for (final ShareSink sink : sinks)
            {
                sink.stop();
            }
        });
    }

    @Override
    public void onFrame(final VideoFrame frame)
    {
        if (converting || sinks.isEmpty() || frame == null)
        {
            return;
        }

        converting = true;
        // Keeps the frame's buffer alive after onFrame returns, and the task releases it once
        // conversion is done.
        frame.retain();

        ExecutorHolder.secondaryExecutor.execute(() -> {
            // A frame is converted only if no bitmap exists yet or at least one sink reports
            // isReady, and otherwise it is skipped.
            boolean anyWaiting = false;
            if (lastBitmap == null)
            {
                anyWaiting = true;
            }

            for (final ShareSink sink : sinks)
            {
                anyWaiting |= sink.isReady();
            }

            if (anyWaiting)
            {
                publishFrame(toBitmap(frame));
            }

            frame.release();
            converting = false;
        });
    }

    public final Bitmap toBitmap(final VideoFrame frame)
    {
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();

        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();

        // NV21 needs one luma byte per pixel plus half as many chroma bytes, e.g. 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        byte[] u = new byte[i420.getDataU().limit()];
        byte[] v = new byte[i420.getDataV().limit()];

        // The Y rows may be padded to their stride
        ByteBuffer y = i420.getDataY();
        for (int row = 0; row < height; ++row)
        {
            y.position(row * i420.getStrideY());
            y.get(nv21, row * width, width);
        }
        i420.getDataU().get(u);
        i420.getDataV().get(v);

        int index = width * height;

        // Interleave the V and U planes after the Y plane (NV21 layout)
        for (int row = 0; row < height / 2; ++row)
        {
            for (int column = 0; column < width / 2; ++column)
            {
                // Chroma planes are half size in each direction and indexed by their own strides,
                // with V before U in each pair.
                nv21[index++] = v[column + row * i420.getStrideV()];
                nv21[index++] = u[column + row * i420.getStrideU()];
            }
        }
        i420.release();

        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
        // A round trip through JPEG at quality 100 turns the NV21 bytes into a decodable Bitmap.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, jpegOut);

        byte[] jpegData = jpegOut.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        if (frame.getRotation() == 0)
        {
            return bitmap;
        }

        // Turned upright, as the frame's rotation asks
        Matrix rotation = new Matrix();
        rotation.postRotate(frame.getRotation());
        // The source rectangle uses the unrotated width and height, and the matrix swaps the
        // output dimensions for 90 or 270 degrees.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, rotation, true);
    }

    public final void publishFrame(Bitmap bitmap)
    {
        short screenWidth = (short)bitmap.getWidth();
        short screenHeight = (short)bitmap.getHeight();

        // Edge tiles are partial, e.g. 1080x2340 gives 9 x 19 = 171 tiles, with the last column 56
        // px wide and the last row 36 px tall.
        int tilesX = (int)Math.ceil(screenWidth / 128.0);
        int tilesY = (int)Math.ceil(screenHeight / 128.0);

        if (isSizeChanged(bitmap))
        {
            // Clearing lastBitmap makes isNewFrame accept this frame, and the fresh tiles have
            // null data, so every tile counts as changed and is sent.
            lastBitmap = null;
            tiles = new ArrayList<>();

            for (int i = 0; i < tilesX * tilesY; ++i)
            {
                tiles.add(new ImageBuffer());
            }

            for (final ShareSink sink : sinks)
            {
                sink.setFrameSize(screenWidth, screenHeight);
            }
        }

        if (!isNewFrame(bitmap))
        {
            return;
        }

        lastBitmap = bitmap;
        // A short counter that wraps after 32767, while timestamp keeps only the low 32 bits of
        // the millisecond clock.
        ++frameSeq;
        timestamp = (int)System.currentTimeMillis();

        List<ImageBuffer> changedTiles = new ArrayList<>();

        // Only tiles whose JPEG data differs from the previous frame are sent
        for (int row = 0; row < tilesY; ++row)
        {
            for (int column = 0; column < tilesX; ++column)
            {
                int left = column * 128;
                int top = row * 128;

                Bitmap tile = Bitmap.createBitmap(
                    bitmap,
                    left,
                    top,
                    Math.min(128, screenWidth - left),
                    Math.min(128, screenHeight - top));

                ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
                tile.compress(Bitmap.CompressFormat.JPEG, 100, jpegData);

                int tileIndex = row * tilesX + column;
                ImageBuffer stored = tiles.get(tileIndex);

                // Tiles are compared by their JPEG bytes, so a tile is sent again only when its
                // encoded content differs.
                if (stored.data == null || !Arrays.equals(stored.data, jpegData.toByteArray()))
                {
                    stored.data = jpegData.toByteArray();
                    stored.top = (short)top;
                    stored.left = (short)left;
                    changedTiles.add(stored);
                }
            }
        }

        // Nothing is pushed when every tile matches, though frameSeq has already advanced.
        if (!changedTiles.isEmpty())
        {
            for (final ShareSink sink : sinks)
            {
                sink.pushTiles(changedTiles, frameSeq, timestamp);
            }
        }
    }

    /**
     * Compares whole frames by their JPEG encodings. A null bitmap is never new, and the first
     * bitmap always is.
     */
    public final boolean isNewFrame(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return false;
        }

        if (lastBitmap == null)
        {
            return true;
        }

        ByteArrayOutputStream oldBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream newBytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, newBytes);
        lastBitmap.compress(Bitmap.CompressFormat.JPEG, 100, oldBytes);

        return !Arrays.equals(oldBytes.toByteArray(), newBytes.toByteArray());
    }

    public final boolean isSizeChanged(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return false;
        }

        // A first bitmap counts as a size change, which sets up the tile grid and tells sinks the
        // size.
        return lastBitmap == null ||
            lastBitmap.getHeight() != bitmap.getHeight() ||
            lastBitmap.getWidth() != bitmap.getWidth();
    }

}
