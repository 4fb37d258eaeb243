/*
 * Reads SMS and MMS messages through the content resolver of App.sActivity and passes each message
 * to native code with the handle the caller supplies. doFindQuery walks the SMS table. findAllMMS
 * walks the MMS table and, for each message, queries its address and part tables through
 * getMmsAddresses and getMmsText. loadAttachments streams the bytes of each non-text part out
 * through readPartBytes. Message box values pass through mapMessageBox before reaching native
 * code, and getAndroidSMSType maps those codes back. Both message listings are sorted newest first
 * by the date column.
 */
package com.e1c.mobile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SMSLogImpl
{


	/**
	 * addressFilter is used unchanged as the SQL selection, so null lists every SMS row, and the
	 * handle is only forwarded to addRecordToResult. A null cursor reports nothing, and the cursor
	 * is closed after the last row.
	 */
	@Keep
	public static void doFindQuery(String addressFilter, long handle)
	{
		String[] proj = new String[] { "address", "date", "date_sent", "body", "type", "read"};
		Cursor cursor = App.sActivity.getContentResolver().query(SmsMmsUris.getSmsUri(), proj, addressFilter, null, "date DESC");
		if(cursor != null)
		{
			if (cursor.moveToFirst()) {
				// Rows are walked by count after moveToFirst, advancing once at the end of each
				// pass, and column indexes are looked up again for every row.
				for (int j = 0; j < cursor.getCount(); j++) {
					String address  = cursor.getString(cursor.getColumnIndex("address"));
					long date       = cursor.getLong(cursor.getColumnIndex("date"));
					long dateSent   = cursor.getLong(cursor.getColumnIndex("date_sent"));
					String msgBody  = cursor.getString(cursor.getColumnIndex("body"));
					int type        = cursor.getInt(cursor.getColumnIndex("type"));
					int readFlag    = cursor.getInt(cursor.getColumnIndex("read"));

					// On Samsung devices the two dates are passed in reverse order
					if (isSamsung()) {
						// For example, date 100 and date_sent 90 reach native code as 90, 100 here
						// and as 100, 90 on other devices.
						addRecordToResult(handle, address, dateSent, date, msgBody, mapMessageBox(type), readFlag);
					} else {
						addRecordToResult(handle, address, date, dateSent, msgBody, mapMessageBox(type), readFlag);
					}

					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Matches the substring only in lower case or with a leading capital: "samsung" and "Samsung
	 * Electronics" match, while an all-capitals value does not.
	 */
	@Keep
	public static boolean isSamsung()
	{
		String manufacturer = Build.MANUFACTURER;
		return manufacturer.contains("samsung") || manufacturer.contains("Samsung");
	}

	/**
	 * Two extra queries run for each MMS row, one for addresses and one for text parts, so the
	 * cost grows with the number of messages. The addresses may be null when their query returned
	 * no cursor.
	 */
	@Keep
	public static void findAllMMS(long handle)
	{
		String [] proj = new String[] { "_id", "date", "date_sent", "msg_box", "read"};
		Cursor cursor = App.sActivity.getContentResolver().query(SmsMmsUris.getMmsUri(), proj, null, null, "date DESC");
		if(cursor != null)
		{
			if (cursor.moveToFirst()) {
				for (int j = 0; j < cursor.getCount(); j++) {
					String mmsId  = cursor.getString(cursor.getColumnIndex("_id"));
					String[] addresses  = getMmsAddresses(mmsId);
					long date       = cursor.getLong(cursor.getColumnIndex("date"));
					long dateSent        = cursor.getLong(cursor.getColumnIndex("date_sent"));
					String msgBody  = getMmsText(mmsId);
					int msgBox        = cursor.getInt(cursor.getColumnIndex("msg_box"));
					int readFlag    = cursor.getInt(cursor.getColumnIndex("read"));
					addMMSRecord(handle, mmsId, addresses, date, dateSent, msgBody, mapMessageBox(msgBox), readFlag);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	public static String[] getMmsAddresses(String mmsId){
		String selectionAdd = new String("msg_id=" + mmsId);
		String uriStr = String.format("content://mms/%s/addr", mmsId);
		Uri uriAddress = Uri.parse(uriStr);
		Cursor addressCursor = App.sActivity.getContentResolver().query(uriAddress, null,
				selectionAdd, null, null);
		String[] addresses = null;
		if(addressCursor != null)
		{
			addresses = new String[addressCursor.getCount()];
			if (addressCursor.moveToFirst()) {
				for(int i = 0; i<addressCursor.getCount();i++)
				{
					addresses[i] = addressCursor.getString(addressCursor.getColumnIndex("address"));
					addressCursor.moveToNext();
				}
			}
			addressCursor.close();
		}
		return addresses;
	}

	/**
	 * Joins every text/plain part in part-table order with no separator. A part whose _data column
	 * is set is read from its stream, and otherwise its inline text column is used. Returns an
	 * empty string when there is no cursor or no text part.
	 */
	public static String getMmsText(String mmsId)
	{
		String selectionPart = "mid=" + mmsId;
		Uri uri = Uri.parse("content://mms/part");
		String mmsBody = "";
		Cursor partCursor = App.sActivity.getContentResolver().query(uri, null,
				selectionPart, null, null);
		if(partCursor != null)
		{
			if (partCursor.moveToFirst()) {
				for(int i = 0; i<partCursor.getCount();i++)
				{
					String partId = partCursor.getString(partCursor.getColumnIndex("_id"));
					String type = partCursor.getString(partCursor.getColumnIndex("ct"));
					if ("text/plain".equals(type)) {
						String data = partCursor.getString(partCursor.getColumnIndex("_data"));
						if (data != null) {
							mmsBody += readPartText(partId);
						} else {
							mmsBody += partCursor.getString(partCursor.getColumnIndex("text"));
						}
					}
					partCursor.moveToNext();
				}
			}
			partCursor.close();
		}
		return mmsBody;
	}

	/**
	 * Decodes the stream as UTF-8 and drops the line breaks between lines, so "a\nb" becomes "ab".
	 * I/O errors are swallowed, which yields whatever was read before the failure, or an empty
	 * string.
	 */
	public static String readPartText(String id) {
		Uri partURI = Uri.parse("content://mms/part/" + id);
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try {
			is = App.sActivity.getContentResolver().openInputStream(partURI);
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String line = reader.readLine();
				while (line != null) {
					sb.append(line);
					line = reader.readLine();
				}
			}
		} catch (IOException e) {}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return sb.toString();
	}

	/**
	 * Forwards each part that is not text/plain and has a _data value to addMMSAttachment with its
	 * content type and bytes, leaving text parts to getMmsText. The bytes are null when the part
	 * stream could not be opened or read.
	 */
	@Keep
	private static void loadAttachments(String mmsId, long handle)
	{
		String selectionPart = "mid=" + mmsId;
		Uri uri = Uri.parse("content://mms/part");
		Cursor cursor = App.sActivity.getContentResolver().query(uri, null,
				selectionPart, null, null);
		if(cursor != null)
		{
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					String partId = cursor.getString(cursor.getColumnIndex("_id"));
					String type = cursor.getString(cursor.getColumnIndex("ct"));
					if (!type.equals("text/plain") && cursor.getString(cursor.getColumnIndex("_data")) != null)
						addMMSAttachment(handle, type, readPartBytes(partId));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Copies the stream into memory in 1024-byte chunks, so the whole part is held at once.
	 * Returns null for a null stream or an IOException, and the stream is closed in both cases.
	 */
	public static byte[] readPartBytes(String id) {
		Uri partURI = Uri.parse("content://mms/part/" + id);
		InputStream is = null;
		try {
			is = App.sActivity.getContentResolver().openInputStream(partURI);
			if (is != null) {
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];

				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					byteBuffer.write(buffer, 0, len);
				}
				byteBuffer.flush();
				return byteBuffer.toByteArray();
			}
		} catch (IOException e) {}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return null;
	}

	private native static void addRecordToResult(long handle, String address, long dateSent, long date, String body, int type, int readFlag);
	private native static void addMMSRecord(long handle, String id, String[] addresses, long dateSent, long date, String body, int type, int readFlag);
	private native static void addMMSAttachment(long handle, String type, byte[] body);

	/**
	 * Has only static members, so the two fixed provider URIs are read without any instance.
	 */
	public abstract static class SmsMmsUris {
		public static final Uri smsUri = Uri.parse("content://sms?simple=true");
		public static final Uri mmsUri = Uri.parse("content://mms");
		public static Uri getSmsUri() {
			return smsUri;
		}
		public static Uri getMmsUri() {
			return mmsUri;
		}
	}

	// Maps an Android message box/type value to the platform's message type code
	public static int mapMessageBox(int androidSMSType) {
		// Moves values 2 to 6 onto codes 5, 1, 2, 3 and 4, so 4 gives 2. Any other value,
		// including 1, becomes 0.
		switch(androidSMSType)
		{
			case 2 : return 5;
			case 3 : return 1;
			case 4 : return 2;
			case 5 : return 3;
			case 6 : return 4;
			default : return 0;
		}
	}

	@Keep
	private static String getAndroidSMSType(int type)
	{
		// Reverses mapMessageBox for codes 1 to 5 as decimal strings: 2 gives "4", and
		// mapMessageBox(4) gives 2 back. Any other code, including 0, gives "1".
		switch(type)
		{
			case 1 : return String.valueOf(3);
			case 2 : return String.valueOf(4);
			case 3 : return String.valueOf(5);
			case 4 : return String.valueOf(6);
			case 5 : return String.valueOf(2);
			default : return String.valueOf(1);
		}
	}
}
