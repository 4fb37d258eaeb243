/*
 * Implements ConnectionManager.Connection over a Bluetooth RFCOMM socket and also provides static
 * printer discovery. startDiscovery enables the adapter if needed, marks a search as running,
 * registers the shared discoveryReceiver and starts scanning. The receiver reports imaging-class
 * devices to native code with ConnectionManager.connectionHandle and unregisters itself when
 * discovery finishes. An instance is built from a name and an address; isReady() connects the
 * socket, the stream methods return its streams and close() shuts them.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BluetoothConnection implements ConnectionManager.Connection {

    /**
     * Default adapter, read once when the class loads; it is null on devices without Bluetooth,
     * and startDiscovery then throws code 1.
     */
    public static BluetoothAdapter adapter = BluetoothAdapter. getDefaultAdapter();
    /**
     * Blocks overlapping searches: set true before a scan starts and false when the finished
     * broadcast arrives or the scan fails to start.
     */
    public static boolean searching = false;
    public BluetoothDevice device  = null;
    public BluetoothSocket socket = null;
    public String name;
    public String address;
    public BluetoothConnection(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public static final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent){
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices whose major class is IMAGING go to notifyPrinterFound; all others
                // are ignored.
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    notifyPrinterFound(device.getName(), device.getAddress(), ConnectionManager.connectionHandle);
                }
            } else if (BluetoothAdapter. ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The receiver is registered once per search in startDiscovery and removed here,
                // so each search pairs one register with one unregister and clears the searching
                // flag.
                App.sActivity.unregisterReceiver(getDiscoveryReceiver());
                setSearching(false);
            }
        }
    };

    /**
     * Called when the engine sets a connection handle: reads the default adapter again, since
     * Bluetooth may have become available after the class loaded.
     */
    public static void initialize() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static void startDiscovery() throws ErrorCodeException {
        if (adapter != null) {
            if (!searching) {
                try {
                    // If Bluetooth is off, the user is asked to enable it and this thread waits;
                    // if it is still off afterwards, the call fails with code 1.
                    if (!adapter.isEnabled()) {
                        requestBluetoothEnable();
                    }

                    if (!adapter.isEnabled())
                        throw new ErrorCodeException("BluetoothAdapter is null", 1);

                    // The flag is set before the receiver is registered, so a second call during
                    // this search fails with code 2.
                    setSearching(true);
                    // Any scan already running is cancelled before the receiver is registered and
                    // the new scan starts.
                    if (adapter.isDiscovering()) {
                        adapter.cancelDiscovery();
                    }
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    App.sActivity.registerReceiver(getDiscoveryReceiver(), intentFilter);
                    boolean started = false;
                    try {
                        started = adapter.startDiscovery();
                    } finally {
                        // A scan that did not start sends no finished broadcast, so the receiver
                        // goes and the flag is cleared here.
                        if (!started) {
                            App.sActivity.unregisterReceiver(getDiscoveryReceiver());
                            setSearching(false);
                        }
                    }
                    if (!started)
                        throw new ErrorCodeException("Bluetooth discovery not started", 1);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    setSearching(false);
                    throw new ErrorCodeException("Need BLUETOOTH permission", 1);
                }
            } else {
                throw new ErrorCodeException("Search already running", 2);
            }
        } else {
            throw new ErrorCodeException("BluetoothAdapter is null", 1);
        }
    }

    // Asks the user to enable Bluetooth and blocks until the request is handled.
    public static void requestBluetoothEnable() {
        // The latch is armed before the prompt is posted and awaited after, so the caller blocks
        // until App.activityLatch is released.
        App.ActivityLatch latch = App.activityLatch;
        latch.arm();
        App.sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    App.sActivity.startActivityForResult(bluetoothIntent, App.DEFAULT_REQUEST_CODE);
                }
                catch (ActivityNotFoundException e) {
                    // No activity can handle the enable request, so the latch is released here and
                    // the waiting caller can go on.
                    App.activityLatch.release();
                }
            }
        });
        latch.await();
    }

    public static void onSearchStopped() {

    }
    private static native void nativeOnPrinterFound(String name, String address, long connectionHandle);

    /**
     * Passes the device name, address and connection handle straight to the native callback.
     */
    public static void notifyPrinterFound(String name, String address, long connectionHandle){
        nativeOnPrinterFound(name, address, connectionHandle);
    }

    public static BroadcastReceiver getDiscoveryReceiver() {return discoveryReceiver;}

    /**
     * Returns the value it stored, so it can be used inline.
     */
    public static boolean setSearching(boolean searching) {
        BluetoothConnection.searching = searching;
        return searching;
    }

    /**
     * Connects to the stored address and reports success; each successful call creates a new
     * socket and stores it in the field.
     */
    @Override
    public boolean isReady() {
        try {
            // Same enable-and-wait step as startDiscovery, but Bluetooth staying off or a missing
            // permission gives false instead of an exception.
            if (!adapter.isEnabled()) {
                requestBluetoothEnable();
            }
            if (!adapter.isEnabled()) {
                return false;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
        try {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            if (device == null) {
                return false;
            }
            // Opens an RFCOMM socket to the fixed service UUID; connect() blocks until it connects
            // or throws IOException, which gives false.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            socket.connect();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void close() throws ErrorCodeException {
        try {
            // Closing without a connected socket does nothing.
            if (socket == null) {
                return;
            }
            // Both streams are closed before the socket; an IOException gives code 6 and leaves
            // the socket field set.
            socket.getOutputStream().close();
            socket.getInputStream().close();
            socket.close();
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ErrorCodeException("Closing connection error", 6);
        }
    }

    @Override
    public OutputStream openOutputStream() throws ErrorCodeException {
        // Returns null instead of throwing when isReady() has not made a socket; a stream error
        // gives code 3.
        if (socket == null)
            return null;

        try {
            return socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ErrorCodeException("Error during getting OutputStream", 3);
        }
    }

    @Override
    public InputStream openInputStream() throws ErrorCodeException {
        // Same rules as openOutputStream: null without a socket, code 3 on failure.
        if (socket == null) {
            return null;
        }

        try {
            return socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ErrorCodeException("Error during getting InputStream", 3);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BluetoothConnection))
            return false;

        // Equality compares device objects, so this instance needs isReady() to have set device
        // first.
        return device.equals(((BluetoothConnection) obj).device);
    }
}
