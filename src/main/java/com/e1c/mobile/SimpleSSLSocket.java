/*
 * Wraps a TLS client socket whose blocking calls each run off the calling thread while the caller
 * waits. Connect runs ConnectTask through AsyncTask and blocks on its result. ReadBytes and
 * SendBytes each hand a request to a fresh ReadThread or WriteThread through the shared buffer
 * object and wait on its monitor. Disconnect starts a CloseThread and does not wait for it. The
 * stream fields double as connection state: a null stream makes isReadable or isWritable false and
 * the matching call return -1.
 */
package com.e1c.mobile;

import android.os.AsyncTask;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

class SimpleSSLSocket
{
	public InputStream  inputStream  = null;
	public OutputStream outputStream = null;
	public SSLSocket    socket       = null;
	public class SharedBuffer {
		public byte []data;
		public int length;
	}
	/**
	 * Serves as both lock and mailbox between one caller and one worker: data and length carry the
	 * request in, and length carries the byte count or -1 back.
	 */
	public final SharedBuffer buffer = new SharedBuffer();
	public String host;
	public int    port;

	/**
	 * Closes output, input, then socket, nulling each one so later calls see the connection as
	 * gone; close errors are ignored.
	 */
	public class CloseThread extends Thread
	{
		@Override
		public void run() {
			super.run();
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
				outputStream = null;
			}
			if  (inputStream != null) {
				try  {
					inputStream.close();
				} catch (IOException ignored) {
				}
				inputStream  = null;
			}
			if  (socket      != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
				socket = null;
			}
		}
	}

	public class ReadThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			synchronized (buffer) {
				// The requested size is saved before length becomes -1, so an IOException leaves
				// -1 as the result, and end of stream also gives -1 from read.
				int initialSize = buffer.length;
				buffer.length = -1;
				try {
					buffer.length = inputStream.read(buffer.data, 0, initialSize);
				} catch (IOException e) {
				}
				// Wakes the caller blocked in ReadBytes. That caller holds the lock until it
				// waits, so notify cannot run before the wait has begun.
				buffer.notify();
			}
		}
	}

	public class WriteThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			synchronized (buffer) {
				try {
					outputStream.write(buffer.data, 0, buffer.length);
				} catch (IOException e) {
					// On success length keeps the requested count, which SendBytes returns.
					buffer.length = -1;
				}
				buffer.notify();
			}
		}
	}

	public class ConnectTask extends AsyncTask<Void, Void, Void> {
		@Override
		public Void doInBackground(java.lang.Void... params) {
			try {
				// Any failure, including a hostname mismatch, is printed and leaves the streams
				// null, which Connect reports as false.
				SSLContext context = SSLContext.getInstance("SSL");
				context.init(
						null,
						new TrustManager[] { new CustomTrustManager(null, null, true, null) },
						null
				);
				// A plain TCP connection is opened first and then wrapped in TLS; false means
				// closing the TLS socket leaves the underlying socket open.
				Socket realSocket = new Socket(host, port);
				socket = (SSLSocket) context.getSocketFactory().createSocket(
						realSocket, host, port, false
				);
				socket.startHandshake();
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession()))
					throw new SSLPeerUnverifiedException(host);
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	@Keep
	public SimpleSSLSocket() {}

	@Keep
	public boolean Connect(String host, int port) {
		try {
			this.host = host;
			this.port = port;
			ConnectTask connectTask = new ConnectTask();
			connectTask.execute();
			// Blocks until the background work ends; the result is true only when both streams
			// were set.
			connectTask.get();
			return (outputStream != null && inputStream != null);
		} catch (Exception e) {
			return false;
		}
	}

	@Keep
	public void Disconnect()
	{
		new CloseThread().start();
	}

	// Reading is done on a worker thread; the caller waits until it finishes
	@Keep
	public int  ReadBytes(byte bytes[], int toRead)
	{
		if (isReadable())
		{
			synchronized (buffer) {
				// Because this thread holds the lock while starting ReadThread, the worker can
				// enter only once wait releases the lock. Returns the bytes read, or -1 on error
				// or end of stream.
				buffer.length = toRead;
				buffer.data   = bytes;
				new ReadThread().start();
				try {
					buffer.wait();
				} catch (InterruptedException ignored) {
				}
				return buffer.length;
			}
		}
		return -1;
	}

	@Keep
	public int  SendBytes(byte bytes[], int toSend)
	{
		if (isWritable())
		{
			synchronized (buffer) {
				buffer.length = toSend;
				buffer.data   = bytes.clone();
				new WriteThread().start();
				try {
					buffer.wait();
				} catch (InterruptedException ignored) {
				}
				return buffer.length;
			}
		}
		return -1;
	}

	@Keep
	public boolean isReadable()
	{
		return inputStream  != null;
	}

	@Keep
	public boolean isWritable()
	{
		return outputStream != null;
	}
}
