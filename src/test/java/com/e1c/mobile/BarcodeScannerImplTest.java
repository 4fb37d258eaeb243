/*
 * Checks that BarcodeScannerImpl opens zxing's CaptureActivity and passes each decoded code, and
 * then the close, to the engine with the id given to showScanner. The test draws QR and EAN-13
 * codes into NV21 preview frames with zxing's writer and feeds them through ShadowCamera's preview
 * callback. It expects one engine call per decoded frame, none for a blank frame, one close call
 * after the screen is torn down, and a released camera.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;

import engine.EngineLog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerImplTest {
    // ShadowCamera's preview frames: 640x480 NV21
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @Before
    public void clearLog() {
        EngineLog.clear();
    }

    /** A preview frame showing the code drawn by zxing's writer on white, or a blank one. */
    private static byte[] frame(String text, BarcodeFormat format, int width, int height) throws WriterException {
        // NV21 is a full-size luma plane followed by a half-size interleaved chroma plane: 307,200
        // luma bytes plus 153,600 chroma bytes, 460,800 in all.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 0xFF);
        // 0xFF luma with 0x80 chroma gives a colourless white background.
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 0x80);
        if (text != null) {
            BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
            // Centres the code in the frame. For the 300x300 QR code, left is (640-300)/2 = 170
            // and top is (480-300)/2 = 90. Only luma bytes are darkened, and a dark module becomes
            // 0.
            int left = (WIDTH - code.getWidth()) / 2;
            int top = (HEIGHT - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++)
                for (int x = 0; x < code.getWidth(); x++)
                    if (code.get(x, y))
                        nv21[(top + y) * WIDTH + left + x] = 0;
        }
        return nv21;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedCodesAndCloseReachTheEngine() throws Exception {
        App.sActivity = Robolectric.buildActivity(App.class).get();
        // The activity is only built; the scanner screen is started from it with 42 as the id that
        // every later engine call must carry.
        BarcodeScannerImpl.showScanner(42, "Point the camera at a code", new int[0]);

        // Android starts the scanner screen and makes its preview surface.
        Intent started = shadowOf(App.sActivity).getNextStartedActivity();
        ActivityController<CaptureActivity> screen = Robolectric.buildActivity(CaptureActivity.class, started).setup();
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        // The preview SurfaceView sits as the first child of the content's first child. The shadow
        // surface never reports creation itself, so its callbacks are invoked by hand to open the
        // camera and start the preview.
        SurfaceView preview = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        // The camera is held in a private field of the screen, so it is read by reflection.
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(screen.get(), "camera"));
        assertTrue(camera.isPreviewing());

        camera.invokePreviewCallback(frame("https://example.com/item/7", BarcodeFormat.QR_CODE, 300, 300));
        // Idling after each frame lets anything queued on the main looper run before the next
        // frame is fed.
        idle();
        camera.invokePreviewCallback(frame("4006381333931", BarcodeFormat.EAN_13, 400, 120));
        idle();
        camera.invokePreviewCallback(frame(null, null, 0, 0));
        idle();
        // Only the QR and EAN-13 frames decode; the blank frame adds no call.
        assertEquals(2, EngineLog.calls("NativeOnBarcodeReceive").size());
        assertEquals(42L, EngineLog.calls("NativeOnBarcodeReceive").get(0).arg(0));
        assertEquals("https://example.com/item/7", EngineLog.calls("NativeOnBarcodeReceive").get(0).arg(1));
        assertEquals("4006381333931", EngineLog.last("NativeOnBarcodeReceive").arg(1));

        BarcodeScannerImpl.showResultMessage(true, "Found");
        BarcodeScannerImpl.closeScanner();
        screen.pause().stop().destroy();
        idle();
        // Closing and the screen's teardown together must report the close exactly once, with the
        // id 42.
        assertEquals(1, EngineLog.calls("NativeOnCloseScanner").size());
        assertEquals(42L, EngineLog.last("NativeOnCloseScanner").arg(0));
        assertTrue(camera.isReleased());
    }
}
