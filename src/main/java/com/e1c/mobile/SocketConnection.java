/*
 * Implements ConnectionManager.Connection over a TCP socket (connection type 1, a network
 * printer): the twin of BluetoothConnection. isReady() connects to the address and port, the
 * stream methods return the socket's streams and close() shuts them, with the same error codes.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class SocketConnection implements ConnectionManager.Connection {

    public Socket socket = null;
    public String address;
    public int port;

    public SocketConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public boolean isReady() {
        try {
            socket = new Socket(address, port);
            return true;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void close() throws ErrorCodeException {
        try {
            if (socket == null) {
                return;
            }
            // Closing the socket closes both streams (closing one stream first would close the
            // socket and make the other one throw).
            socket.close();
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ErrorCodeException("Closing connection error", 6);
        }
    }

    @Override
    public OutputStream openOutputStream() throws ErrorCodeException {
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
        if (socket == null)
            return null;

        try {
            return socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ErrorCodeException("Error during getting InputStream", 3);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SocketConnection))
            return false;

        SocketConnection other = (SocketConnection) obj;
        return address.equals(other.address) && port == other.port;
    }

    @Override
    public int hashCode() {
        return address.hashCode() * 31 + port;
    }
}
