/*
 * Label printing for the engine. findPrinters starts a Bluetooth search that reports each printer
 * through BluetoothConnection.nativeOnPrinterFound with the given connection handle. beginPrinting
 * opens a ConnectionManager connection (0 Bluetooth, 1 IP) and starts a printer driver on its
 * streams; addImage hands it each label image, and endPrinting prints them and closes the
 * connection. Each call answers 0, or the ErrorCodeException code of the step that failed.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import java.io.InputStream;
import java.io.OutputStream;

class PrintToolsImpl
{
    public interface PrinterDriver
    {
        void init(int sleepTime, OutputStream outputStream, InputStream inputStream) throws ErrorCodeException;
        void finishPrinting() throws ErrorCodeException;
        void addImage(Bitmap bitmap);
        void printImages() throws ErrorCodeException;
    }

    interface Step
    {
        void run() throws ErrorCodeException;
    }

    public static PrinterDriver driver;

    // Drivers rethrow ErrorCodeException without declaring it, so the catch also meets those.
    static int run(Step step)
    {
        try
        {
            step.run();
            return 0;
        }
        catch (ErrorCodeException e)
        {
            e.printStackTrace();
            return e.getErrorCode();
        }
    }

    @Keep
    public static int findPrinters(final long connectionHandle)
    {
        return run(() -> {
            ConnectionManager.setConnectionHandle(connectionHandle);
            BluetoothConnection.startDiscovery();
        });
    }

    @Keep
    public static int beginPrinting(final String deviceName, final String address, final int port,
                                    final int connectionType, final int sleepTime)
    {
        return run(() -> {
            ConnectionManager.openConnection(deviceName, address, port, connectionType);
            // Without a connection the output stream is null and the driver fails with code 4.
            driver = new PrinterDriverZPL();
            driver.init(sleepTime, ConnectionManager.getOutputStream(), ConnectionManager.getInputStream());
        });
    }

    @Keep
    public static int addImage(final Bitmap bitmap)
    {
        return run(() -> driver.addImage(bitmap));
    }

    @Keep
    public static int endPrinting()
    {
        return run(() -> {
            try
            {
                driver.finishPrinting();
            }
            finally
            {
                driver = null;
                ConnectionManager.closeConnection();
            }
        });
    }
}
