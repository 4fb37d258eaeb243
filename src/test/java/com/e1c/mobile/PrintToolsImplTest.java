/*
 * Tests the label printer driver against a fake ZPL printer that runs on its own thread, either
 * behind a loopback TCP socket or on Robolectric's Bluetooth socket. beginPrinting connects and
 * checks the status with "~HS", addImage sends the graphic, and endPrinting checks the status
 * again, so the exact bytes sent can be compared. Return codes checked: 0 for success, 5 for paper
 * out and 4 for no connection. For the Bluetooth search, 0 means started, 2 means a search is
 * already running and 1 means it could not start. The driver keeps its link and search flag in
 * statics, so tearDown resets both.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import engine.EngineLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class PrintToolsImplTest {
    /** What one 16x2 label, its left top half black, makes the driver send after the first status check. */
    private static final String LABEL = "~DGRIMAGE1.GRF,4,2,FF000000\n"
            + "^XA^MNN^LL2^LH0,0^JUS^XZ^XA^POI^FO0,0^XGRIMAGE1.GRF,1,1^FS^XZ^XA^IDR:RIMAGE1.GRF^FS^XZ";

    private App app;

    @Before
    public void setUp() {
        // The App is built but not created and made the current activity. EngineLog is cleared so
        // call counts cover only this test.
        app = Robolectric.buildActivity(App.class).get();
        App.sActivity = app;
        EngineLog.clear();
    }

    @After
    public void tearDown() throws ErrorCodeException {
        // The link lives in ConnectionManager and the search flag in BluetoothConnection, both
        // static. Without this reset, the next test would find an old connection or a search still
        // marked as running.
        ConnectionManager.closeConnection();
        BluetoothConnection.searching = false;
        App.sActivity = null;
    }

    private static Bitmap label() {
        int[] pixels = new int[32];
        Arrays.fill(pixels, Color.WHITE);
        // 16x2 is 32 pixels, and the first 8 are the left half of the top row, which is black.
        Arrays.fill(pixels, 0, 8, Color.BLACK);
        return Bitmap.createBitmap(pixels, 16, 2, Bitmap.Config.ARGB_8888);
    }

    /**
     * A ZPL label printer on a pair of streams: keeps all it is sent and answers each "~HS" with
     * its 80-byte host status, whose bytes 5 and 45 say paper out and head up ('1').
     */
    private static final class Printer extends Thread {
        /**
         * Written by the printer thread and read only after text() has joined it.
         */
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final char paperOut;
        private ServerSocket server;
        private BluetoothSocket bluetooth;

        Printer(ServerSocket server, char paperOut) {
            this.server = server;
            this.paperOut = paperOut;
            // The thread starts in the constructor, so accept() is already waiting when the driver
            // dials.
            start();
        }

        Printer(BluetoothSocket bluetooth) {
            this.bluetooth = bluetooth;
            this.paperOut = '0';
            start();
        }

        String text() throws InterruptedException {
            // read() returns -1 once the host closes the link, which ends run(). The join waits up
            // to 10 s for that, so everything sent is then in received.
            join(10_000);
            return new String(received.toByteArray(), StandardCharsets.US_ASCII);
        }

        @Override
        public void run() {
            try {
                if (server != null) {
                    try (Socket socket = server.accept()) {
                        serve(socket.getInputStream(), socket.getOutputStream());
                    }
                } else {
                    // From the printer's side the roles swap: the sink holds what the driver
                    // wrote, and the feeder is what the driver will read.
                    serve(shadowOf(bluetooth).getOutputStreamSink(), shadowOf(bluetooth).getInputStreamFeeder());
                }
            } catch (IOException e) {
                // the host closed the link
            }
        }

        private void serve(InputStream in, OutputStream out) throws IOException {
            // All 80 status bytes are '0' except byte 5, so a printer built with '1' reports paper
            // out and never head up.
            char[] status = new char[80];
            Arrays.fill(status, '0');
            status[5] = paperOut;
            for (int b; (b = in.read()) != -1; ) {
                received.write(b);
                // The buffer is checked after each byte. Later bytes move the suffix on, so each
                // "~HS" is answered exactly once.
                if (received.toString(StandardCharsets.US_ASCII).endsWith("~HS")) {
                    if (bluetooth != null)
                        forgetReader((PipedInputStream) bluetooth.getInputStream());
                    out.write(new String(status).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        }
    }

    /**
     * Robolectric's Bluetooth socket is a Java pipe, which refuses writes once the thread that last
     * read it has ended; the driver reads each status on a new thread, as a real RFCOMM socket
     * allows. The printer makes the pipe forget that thread before it answers.
     */
    private static void forgetReader(PipedInputStream pipe) {
        try {
            // readSide is a private field of the JDK class, reached by reflection. Any failure
            // becomes an AssertionError, so the test fails instead of the printer hanging.
            Field readSide = PipedInputStream.class.getDeclaredField("readSide");
            readSide.setAccessible(true);
            readSide.set(pipe, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void labelPrintsOnANetworkPrinter() throws Exception {
        // Port 0 picks a free port, the backlog is 1, and only loopback is bound.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Printer printer = new Printer(server, '0');
            assertEquals(0, PrintToolsImpl.beginPrinting("", "127.0.0.1", server.getLocalPort(), 1, 0));
            assertEquals(0, PrintToolsImpl.addImage(label()));
            assertEquals(0, PrintToolsImpl.endPrinting());
            // One status check before the label and one after, with nothing else on the wire.
            assertEquals("~HS" + LABEL + "~HS", printer.text());
        }
    }

    @Test
    public void outOfPaperOrNoPrinterFailsTheBeginning() throws Exception {
        int freePort;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = server.getLocalPort();
            new Printer(server, '1');
            // A '1' at status byte 5 makes the start fail with 5 while the socket is still open.
            assertEquals("out of paper", 5, PrintToolsImpl.beginPrinting("", "127.0.0.1", freePort, 1, 0));
        }
        // Once the server has closed, nothing listens on the port. Closing the old link makes the
        // next beginPrinting dial again and get 4.
        ConnectionManager.closeConnection();
        assertEquals("no connection", 4, PrintToolsImpl.beginPrinting("", "127.0.0.1", freePort, 1, 0));
    }

    @Test
    public void bluetoothSearchReportsPrintersOnly() {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        assertEquals(0, PrintToolsImpl.findPrinters(77));
        // The first search is still running, so a second one is refused with 2.
        assertEquals("one search at a time", 2, PrintToolsImpl.findPrinters(77));

        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("ZQ520");
        shadowOf(printer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:66");
        // The phone-class device is found but never reported; only the IMAGING-class device is.
        shadowOf(phone).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.PHONE));
        for (BluetoothDevice device : new BluetoothDevice[] {printer, phone})
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling delivers the queued broadcasts: the two found devices, then the end of discovery.
        shadowOf(Looper.getMainLooper()).idle();

        List<EngineLog.Call> found = EngineLog.calls("nativeOnPrinterFound");
        assertEquals(1, found.size());
        // The engine gets the device name, its address and the handle given to findPrinters.
        assertEquals(Arrays.asList("ZQ520", "00:11:22:33:44:55", 77L), Arrays.asList(found.get(0).args));
        // The end of discovery clears the search flag, so a new search returns 0.
        assertEquals("a new search may start", 0, PrintToolsImpl.findPrinters(77));
    }

    /** An adapter that refuses to start a scan. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            // Returning false makes the driver's discovery fail to start.
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingAdapter.class)
    public void bluetoothSearchThatDoesNotStartFailsAndLeavesNothingRunning() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(1, PrintToolsImpl.findPrinters(77));
        // Getting 1 again, not 2, shows that the failed start cleared the search flag. The next
        // assert shows its receiver was unregistered too.
        assertEquals("no search left running", 1, PrintToolsImpl.findPrinters(77));
        assertFalse(shadowOf(app.getApplication()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
    }

    @Test
    public void labelPrintsOnABluetoothPrinter() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectionManager.setConnectionHandle(77);
        // The printer answers on the RFCOMM socket once the driver has connected it.
        Printer[] printer = new Printer[1];
        // The Bluetooth socket only exists inside beginPrinting, which blocks on the first status
        // answer. This thread spins until the connection appears and then starts the printer on
        // its socket.
        Thread link = new Thread(() -> {
            while (!(ConnectionManager.connection instanceof BluetoothConnection))
                Thread.yield();
            printer[0] = new Printer(((BluetoothConnection) ConnectionManager.connection).socket);
        });
        link.start();
        assertEquals(0, PrintToolsImpl.beginPrinting("ZQ520", "00:11:22:33:44:55", 0, 0, 0));
        assertEquals(0, PrintToolsImpl.addImage(label()));
        assertEquals(0, PrintToolsImpl.endPrinting());
        // Joining the link thread makes sure printer[0] is set before it is read.
        link.join();
        assertEquals("~HS" + LABEL + "~HS", printer[0].text());
    }
}
