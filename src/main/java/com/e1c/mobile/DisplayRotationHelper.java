/*
 * start and stop set a flag and notify the VideoFrameDispatcher listeners. start and each update
 * post captureWindow to the UI thread, which draws the decor view into a bitmap, converts the
 * pixels to I420 and dispatches a single frame.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import java.nio.ByteBuffer;

/**
 * Screen-frame source for screen sharing: frames of the app's window, as shown, taken when
 * sharing starts and at each update, handed to the listeners as I420 video frames.
 */
public class DisplayRotationHelper extends VideoFrameDispatcher {
    public boolean started = false;

    @Override
    public void start() {
        if (started)
            return;
        started = true;
        dispatchStart();
        update();
    }

    @Override
    public void stop() {
        if (!started)
            return;
        started = false;
        dispatchStop();
    }

    @Override
    public void update() {
        if (started && App.sActivity != null)
            App.sActivity.runOnUiThread(this::captureWindow);
    }

    public void captureWindow() {
        View window = App.sActivity.getWindow().getDecorView();
        // & ~1 rounds down to an even size, because I420 has one chroma sample per 2×2 block; e.g.
        // 1081 becomes 1080.
        int width = window.getWidth() & ~1;
        int height = window.getHeight() & ~1;
        // started is checked again because stop can run between posting and running.
        if (!started || width <= 0 || height <= 0)
            return;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        bitmap.recycle();

        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        ByteBuffer y = buffer.getDataY();
        ByteBuffer u = buffer.getDataU();
        ByteBuffer v = buffer.getDataV();
        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                int c = argb[row * width + column];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                // Fixed-point conversion: a weighted sum, plus 128 to round, shifted right by 8,
                // then offset. White (255, 255, 255) gives (220 × 255 + 128) >> 8 = 219, plus 16 =
                // 235.
                y.put((byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                // One U and one V per 2×2 block, taken from its top-left pixel.
                if ((row & 1) == 0 && (column & 1) == 0) {
                    u.put((byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    v.put((byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }

        // Rotation 0, timestamped with the current monotonic time in nanoseconds.
        VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
        dispatchFrame(frame);
        // Drops this method's reference after dispatch; a listener that needs the frame later must
        // retain it first.
        frame.release();
    }
}
