/*
 * Replacement for the barcode scanner screen com.google.zxing.client.android.CaptureActivity,
 * which no registry serves with this API: only the members BarcodeScannerImpl calls. The screen
 * shows the camera preview with the prompt, decodes each preview frame with com.google.zxing:core
 * and goes on scanning after each result. Every decoded text goes to this app as the broadcast
 * com.zxing.scanner.BARCODE_RECEIVED (extra BARCODE_RECEIVED); the screen closing, however it
 * closes, sends com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION once.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String ACTION_BARCODE = "com.zxing.scanner.BARCODE_RECEIVED";
    private static final String EXTRA_BARCODE = "BARCODE_RECEIVED";
    private static final String ACTION_CLOSE = "com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION";
    private static final String EXTRA_PROMPT = "PROMPT";
    /** A code that stays in view is not sent again until it has been out of view this long. */
    private static final long REPEAT_DELAY_MS = 2000;

    private static volatile CaptureActivity current;

    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView preview;
    private TextView message;
    private Camera camera;
    private Camera.Size frameSize;
    private boolean surfaceReady;
    private boolean closeSent;
    private String lastText;
    private long lastSeen;

    /** Opens the scanner screen over parent; may be called from any thread. */
    public static void showScanner(Activity parent, String prompt, int[] types) {
        // The engine's barcode type codes are not known here, so every format zxing reads is tried.
        parent.startActivity(new Intent(parent, CaptureActivity.class).putExtra(EXTRA_PROMPT, prompt));
    }

    /** Closes the open scanner screen, if any. */
    public static void closeScanner() {
        final CaptureActivity activity = current;
        if (activity != null)
            activity.runOnUiThread(activity::finish);
    }

    /** Shows the engine's verdict on the last code on the open screen; scanning goes on. */
    public static void showResultMessage(final boolean ok, final String text) {
        final CaptureActivity activity = current;
        if (activity != null)
            activity.runOnUiThread(() -> activity.showMessage(ok, text));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        reader.setHints(null);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        message = label();
        message.setVisibility(View.GONE);
        texts.addView(message);
        TextView prompt = label();
        prompt.setText(getIntent().getStringExtra(EXTRA_PROMPT));
        prompt.setBackgroundColor(0xB0000000);
        texts.addView(prompt);
        root.addView(texts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    private TextView label() {
        TextView label = new TextView(this);
        label.setTextColor(Color.WHITE);
        label.setTextSize(18);
        label.setGravity(Gravity.CENTER);
        label.setPadding(16, 16, 16, 16);
        return label;
    }

    private void showMessage(boolean ok, String text) {
        message.setText(text);
        message.setBackgroundColor(ok ? 0xE02E7D32 : 0xE0C62828);
        message.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            // No back camera, or no permission to use it.
            finish();
            return;
        }
        frameSize = camera.getParameters().getPreviewSize();
        camera.setErrorCallback((error, failed) -> finish());
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady)
            return;
        try {
            camera.setPreviewDisplay(preview.getHolder());
        } catch (IOException e) {
            finish();
            return;
        }
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null)
            camera.stopPreview();
    }

    /** One NV21 preview frame: its luminance plane comes first. */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        int width = frameSize.width;
        int height = frameSize.height;
        String text;
        try {
            text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))).getText();
        } catch (ReaderException e) {
            return; // no code in this frame
        } finally {
            reader.reset();
        }
        long now = SystemClock.uptimeMillis();
        boolean repeated = text.equals(lastText) && now - lastSeen < REPEAT_DELAY_MS;
        lastText = text;
        lastSeen = now;
        if (!repeated)
            sendBroadcast(new Intent(ACTION_BARCODE).putExtra(EXTRA_BARCODE, text).setPackage(getPackageName()));
    }

    @Override
    public void finish() {
        sendClose();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (current == this)
            current = null;
        if (!isChangingConfigurations())
            sendClose();
        super.onDestroy();
    }

    private void sendClose() {
        if (closeSent)
            return;
        closeSent = true;
        sendBroadcast(new Intent(ACTION_CLOSE).setPackage(getPackageName()));
    }
}
