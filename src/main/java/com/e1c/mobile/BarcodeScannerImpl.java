/*
 * Links a Java barcode scanner screen to native code: showScanner stores the native handle in a
 * static field and opens CaptureActivity. This receiver passes broadcast barcodes and the close
 * event to native functions using that handle. Only one handle is tracked at a time, and a new
 * showScanner call replaces it.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import com.google.zxing.client.android.CaptureActivity;

public class BarcodeScannerImpl
        extends BroadcastReceiver {
    public static native void NativeOnBarcodeReceive(long handle, String barcode);
    public static native void NativeOnCloseScanner(long handle);

    /**
     * Zero means no active scanner; it is set by showScanner and cleared after the close
     * broadcast.
     */
    public static long scannerHandle = 0;

    @Keep
    public static void showScanner(long handle, String prompt, int[] readBarcodeTypes) {
        BarcodeScannerImpl.scannerHandle = handle;
        CaptureActivity.showScanner(App.sActivity, prompt, readBarcodeTypes);
    }

    @Keep
    public static void closeScanner() {
        CaptureActivity.closeScanner();
    }

    @Keep
    public static void showResultMessage(boolean result, String message) {
        CaptureActivity.showResultMessage(result, message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Barcodes are passed on only while a handle is set, so after a close a zero handle stops
        // further deliveries.
        if ((intent.getAction().equals("com.zxing.scanner.BARCODE_RECEIVED")) && (BarcodeScannerImpl.scannerHandle != 0)) {
            NativeOnBarcodeReceive(BarcodeScannerImpl.scannerHandle, intent.getStringExtra("BARCODE_RECEIVED"));
        } else if (intent.getAction().equals("com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION")) {
            // Native close notification fires once per handle; clearing it makes a repeated close
            // broadcast do nothing.
            if (BarcodeScannerImpl.scannerHandle != 0) {
                NativeOnCloseScanner(BarcodeScannerImpl.scannerHandle);
                scannerHandle = 0;
            }
        }
    }
}
