/*
 * Drives a ZPL label printer through an output stream for commands and an input stream for status
 * replies. init stores the streams, resets the image list and checks status. addImage turns each
 * bitmap into GRF bytes through native code, downloads it as a numbered graphic and records its
 * name and height. finishPrinting stacks every stored graphic on one label, prints it, deletes the
 * graphics and checks status again before flushing. Status checks send a host status request, then
 * block on the static LOCK until a ResponseReader thread fills response or gives up.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrinterDriverZPL implements PrintToolsImpl.PrinterDriver {
	// Used to write ZPL code.
	public OutputStream outputStream = null;
	// Used to read printer's status.
	public InputStream inputStream = null;

	/**
	 * Set by ResponseReader to exactly bufferSize bytes, or left null when no reply arrives.
	 */
	public byte[] response = null;
	/**
	 * Holds one Pair of graphic name and height in rows per downloaded image, in download order;
	 * that order sets the vertical layout and the next image number.
	 */
	public ArrayList images;
	/**
	 * Static, so every instance and every reader thread shares this one monitor.
	 */
	public static Object LOCK = new Object();

	// Creates a print image from bytes in Bitmap.
	private static native byte[] encodeBitmapToGRF(int[] pixels, int height, int width);

	@Override
	public void init(int sleepTime, OutputStream outputStream, InputStream inputStream) throws ErrorCodeException {
		this.outputStream = outputStream;
		this.inputStream = inputStream;

		if (outputStream == null) {
			throw new ErrorCodeException("Output Stream is null", 4);
		}

		// Must run before addImage or printImages, which both use this list.
		this.images = new ArrayList();
		this.checkStatus();

	}

	@Override
	public void finishPrinting() throws ErrorCodeException {
		if (this.outputStream == null) {
			throw new ErrorCodeException("Output Stream is null", 4);
		}

		// printImages already deletes the graphics and clears the list, so the next call finds it
		// empty and writes nothing.
		this.printImages();
		this.deleteStoredImages();
		this.checkStatus();

		try {
			this.outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void addImage(Bitmap bitmap) {
		try {
			if (this.outputStream == null) {
				throw new ErrorCodeException("Output Stream is null", 4);
			}
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			int[] bitmapArray = new int[height * width];
			bitmap.getPixels(bitmapArray, 0, width, 0, 0, width, height);
			byte[] grfSourceData = encodeBitmapToGRF(bitmapArray, height, width);
			int dataLength = grfSourceData.length;
			// For example, 1200 bytes over 100 rows gives 12 bytes per row.
			int bytesPerRow = dataLength / height;
			String grfData = this.toHex(grfSourceData);
			// Numbering starts from the list size, so after the list is cleared names restart at
			// IMAGE1.GRF.
			int imageNum = this.images.size() + 1;
			String imageName = "IMAGE" + String.valueOf(imageNum) + ".GRF";
			Pair imageAttrs = new Pair<String, Integer>(imageName, height);
			this.images.add(imageAttrs);
			// Sends the download-graphic command with the name, the total byte count, the bytes
			// per row and the hex data.
			this.writeString(String.format("~DG%s%s,%d,%d,%s\n", "R", imageName, dataLength, bytesPerRow, grfData));
		} catch (Throwable thrown) {
			// addImage cannot declare ErrorCodeException, so sneakyThrow passes it on unwrapped.
			throw sneakyThrow(thrown);
		}

	}

	@Override
	public void printImages() throws ErrorCodeException {
		// The summed heights become the label length; heights 200 and 150 give 350.
		int fullHeight = 0;

		for (Object object : this.images) {
			Pair image = (Pair) object;
			fullHeight += ((Integer) image.second).intValue();
		}

		this.setLabelLength(fullHeight);
		this.writeString("^XA");
		this.writeString(String.format("^PO%s", "I"));
		int currentPos = 0;

		for (Object object : this.images) {
			Pair image = (Pair) object;
			// Each graphic starts where the previous one ended, so the heights above give origins
			// 0 and 200.
			this.writeString(String.format("^FO%d,%d", 0, currentPos));
			this.writeString(String.format("^XG%s%s,%d,%d", "R", image.first, 1, 1));
			this.writeString("^FS");
			currentPos += ((Integer) image.second).intValue();
		}

		this.writeString("^XZ");
		this.deleteStoredImages();
	}

	//Checks the status of a printer.
	// Throws an exception if printer is out of paper.
	public final void checkStatus() {
		try {
			String responseData;

			// Requesting printer's status
			this.writeString("~HS");
			// Cleared so that a missing reply shows up as null below instead of reusing the
			// previous reply.
			this.response = null;

			// Waiting for finishing reading status response
			synchronized (LOCK) {
				// Started while holding the lock so the reader cannot notify before wait() is entered
				new PrinterDriverZPL.ResponseReader(80, 1000).start();
				try {
					// Returns once the reader notifies, after data arrives or after up to 1000
					// polls of 10 ms.
					LOCK.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			try {
				responseData = new String(this.response, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new ErrorCodeException("Error during reading bytes", 4);
			} catch (NullPointerException e) {
				e.printStackTrace();
				throw new ErrorCodeException("Error during reading bytes", 4);
			}

			// Exception if no paper
			if (Character.getNumericValue(responseData.charAt(5)) == 1 ||
				Character.getNumericValue(responseData.charAt(45)) == 1) {
				throw new ErrorCodeException("Out of paper", 5);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}

	}

	public final void setLabelLength(int height) throws ErrorCodeException {
		this.writeString("^XA");
		// Sends media mode, label length, label home and settings save as their own format, ahead
		// of the print format.
		this.writeString(String.format("^MN%s", "N"));
		this.writeString(String.format("^LL%d", height));
		this.writeString(String.format("^LH%d,%d", 0, 0));
		this.writeString(String.format("^JU%s", "S"));
		this.writeString("^XZ");
	}

	public final void writeString(String str) throws ErrorCodeException {
		try {
			// getBytes uses the platform default charset.
			this.outputStream.write(str.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw new ErrorCodeException("Error during writing bytes", 4);
		}

	}

	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	//Transforms bytes array to hex string
	public final String toHex(byte[] data) {
		char[] result = new char[data.length * 2];

		for (int i = 0; i < data.length; ++i) {
			// Masking removes the sign, so byte -1 becomes 255 and is written as FF.
			int v = data[i] & 255;
			result[i * 2] = HEX_DIGITS[v >>> 4];
			result[i * 2 + 1] = HEX_DIGITS[v & 15];
		}

		return new String(result);
	}

	// Deletes uploaded images
	public final void deleteStoredImages() throws ErrorCodeException {
		if (this.images.size() == 0) {
			return;
		} else {
			this.writeString("^XA");

			for (Object object : this.images) {
				Pair image = (Pair) object;
				// Removes each downloaded graphic from printer storage so later jobs can reuse the
				// names.
				this.writeString(String.format("^ID%s:%s", "R", "R" + image.first));
				this.writeString("^FS");
			}

			this.writeString("^XZ");
			this.images.clear();
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates unchanged; the return type
		// only lets callers write throw.
		throw (T) thrown;
	}

	//Asynchronously Reads printer's response
	public class ResponseReader extends Thread {

		public int bufferSize;
		public int maxWaits;

		public ResponseReader(int bufferSize, int maxWaits) {
			this.bufferSize = bufferSize;
			this.maxWaits = maxWaits;
		}

		@Override
		public void run() {
			byte[] responseBuffer = new byte[this.bufferSize];

			try {
				int waits = 0;

				// Polls every 10 ms until bytes are available or maxWaits polls have passed.
				while (PrinterDriverZPL.this.inputStream.available() == 0 && waits < this.maxWaits) {
					++waits;
					Thread.sleep(10);
				}

				if (PrinterDriverZPL.this.inputStream.available() != 0) {
					int bufferPos = 0;
					do {
						byte[] inputBuffer = new byte[1];
						// Reads one byte at a time until bufferSize bytes are collected; each read
						// waits for its byte.
						PrinterDriverZPL.this.inputStream.read(inputBuffer, 0, 1);
						responseBuffer[bufferPos++] = inputBuffer[0];
					} while (bufferPos != this.bufferSize);

					PrinterDriverZPL.this.response = responseBuffer.clone();
				}

				synchronized (LOCK) {
					LOCK.notify();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Notifies on failure too, so checkStatus stops waiting and then finds response
				// null.
				synchronized (LOCK) {
					LOCK.notify();
				}
			}

		}

	}

}
