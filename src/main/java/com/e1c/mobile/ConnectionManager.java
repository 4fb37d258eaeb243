/*
 * Keeps one process-wide connection in static fields. openConnection builds a Bluetooth or socket
 * Connection from the type code and keeps the current one if it equals the new one. Otherwise it
 * closes the current one and installs the new one only if it reports ready. closeConnection and
 * the stream getters act on the stored connection and do nothing or return null when none is set.
 * setConnectionHandle stores a native handle and initializes Bluetooth support only when that
 * handle is nonzero.
 */
package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

abstract public class ConnectionManager {
	public static long connectionHandle;
	public interface Connection {
		void close() throws ErrorCodeException;
		boolean isReady();
		OutputStream openOutputStream() throws ErrorCodeException;
		InputStream openInputStream() throws ErrorCodeException;
	}

	public static Connection connection;
	public static void setConnectionHandle(long connectionHandle){
        ConnectionManager.connectionHandle = connectionHandle;
        if (connectionHandle != 0){
            BluetoothConnection.initialize();
        }
    }

    /***
     * connectionType, где: 0 - Bluetooth
     *						1 - IP
     */
	public static boolean openConnection(String deviceName, String address, int port, int connectionType) {
		// Constructor exceptions are swallowed, so a failed construction leaves this null and the
		// call returns false.
		Connection createdConnection = null;

		if (connectionType == 0) {
			try {
				createdConnection = new BluetoothConnection(deviceName, address);
			} catch (Exception e) {
			}
		} else if (connectionType == 1) {
			try {
				createdConnection = new SocketConnection(address, port);
			} catch (Exception e) {
			}
		}
		else
			return false;
		
		if (createdConnection != null) {
			try {
				if (connection != null) {
					if (connection.equals(createdConnection))
						return true;
					else {
						try {
							connection.close();
						} catch (ErrorCodeException err) {
							err.printStackTrace();
						}
						// Cleared even when close threw ErrorCodeException, so a failed close
						// never keeps the old connection.
						connection = null;
					}
				}
			}
			catch(Exception exc)
			{
				return false;
			}
			
			try {
				// If the new connection is not ready, the old one is already closed and connection
				// stays null, so the call returns false.
				if (createdConnection.isReady()) {
					connection = createdConnection;
					return true;
				}
			} catch (Exception exc) { }
		}
		
		return false;
	}	
	
	public static void closeConnection() throws ErrorCodeException
	{
		if (connection != null) {
			connection.close();
			// a closed connection is not reused: openConnection would find it equal to a new one
			connection = null;
		}
	}
	
	public static OutputStream getOutputStream() throws ErrorCodeException	{
		if (connection == null)
			return null;
		else
			return connection.openOutputStream();
	}

	public static InputStream getInputStream() throws ErrorCodeException {
		if (connection == null)
			return null;
		else
			return connection.openInputStream();
	}
}
