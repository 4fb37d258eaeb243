/*
 * Queries the device call log for incoming, outgoing and missed calls, newest first, and passes
 * each row to native code through addRecordToResult. The result handle goes to native code
 * unchanged. The caller's filter is joined with AND to a clause that limits the call type. On API
 * 30 and above, the selection and sort go in a Bundle; older versions use the classic query with a
 * sort string. The two helpers map app codes to Android types in both directions: 0 is outgoing, 1
 * is incoming and 2 is missed.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;

import androidx.annotation.Keep;

import java.util.TimeZone;

class CallLogImpl {
	/**
	 * Native sink for one row; result is the opaque handle from doFindQuery, and way is already
	 * mapped to 0, 1 or 2.
	 */
	private native static void addRecordToResult(long result, String number, long dateTime, int way, int duration);
	
	@SuppressLint("Range")
	@Keep
	public static void doFindQuery(String filterString, long result, boolean convertDateTime) {
		String[] projection = new String[] {
			CallLog.Calls.NUMBER,
			CallLog.Calls.DATE,
			CallLog.Calls.TYPE,
			CallLog.Calls.DURATION,
		};
		
		// A null filter yields only the type clause. Otherwise the filter is inserted as raw SQL
		// with no selection args, so it must be a complete expression. For example, "duration>0"
		// becomes "duration>0 AND (type='1' OR type='2' OR type='3')".
		String modifiedFilterString = filterString == null ? 
			"(" + CallLog.Calls.TYPE + "='" + CallLog.Calls.INCOMING_TYPE + "'" + " OR " 
			+ CallLog.Calls.TYPE + "='" + CallLog.Calls.OUTGOING_TYPE + "'" + " OR "
			+ CallLog.Calls.TYPE + "='" + CallLog.Calls.MISSED_TYPE + "'" + ")"
			:
			filterString  + " AND " 
			+ "(" + CallLog.Calls.TYPE + "='" + CallLog.Calls.INCOMING_TYPE + "'" + " OR " 
			+ CallLog.Calls.TYPE + "='" + CallLog.Calls.OUTGOING_TYPE + "'" + " OR "
			+ CallLog.Calls.TYPE + "='" + CallLog.Calls.MISSED_TYPE + "'" +")";
		
		Cursor cursor;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Для Android 11 требуется другой подход к поиску: фильтр и сортировка передаются через Bundle
			
			Bundle queryArgs = new Bundle();
			queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, modifiedFilterString);
			queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{ CallLog.Calls.DATE });
			queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
			
			cursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, queryArgs, null);
		}
		else {
			// Сортировка непосредственно в запросе (API < 30).
			// Для телефонов Samsung в фильтр добавляется условие по logtype
			if (Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung"))
			{
				// Added only on the pre-30 path, for manufacturer strings containing either
				// capitalization.
				modifiedFilterString = modifiedFilterString + " AND logtype='100'";
			}
			
			cursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, modifiedFilterString, null, CallLog.Calls.DATE + " DESC");
		}
		
		// With no cursor, no records reach the native result.
		if (cursor == null) {
			return;
		}
		
		if (cursor.moveToFirst()) {
			// Iterates getCount() rows from the first; each pass reads the current row and then
			// advances, so the counter and cursor stay in step.
			for (int index = 0; index < cursor.getCount(); index ++) {
				String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
				long dateTime = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
				int way = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
				int duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
				
				// Перевод даты из UTC в текущий часовой пояс
				if (convertDateTime)
					dateTime = CalendarManagerImpl.convertTimeZone(dateTime, "UTC", TimeZone.getDefault().getID());
				
				// Because of the type clause, way here is only incoming, outgoing or missed, so
				// the default branch of convertCallLogType is not reached from this query.
				addRecordToResult(result, number, dateTime, convertCallLogType(way), duration);
				
				cursor.moveToNext();
			}
		}
        
		// The close is skipped if any earlier step throws.
		cursor.close();
	}
	
	@Keep
	public static String getAndroidCallType(int way) {
		// Maps an app code to an Android type string. For example, 0 gives "2" (outgoing), 1 gives
		// "1" (incoming), and any other value, such as 5, gives "3" (missed).
		switch (way) {
			case 0:
				return String.valueOf(CallLog.Calls.OUTGOING_TYPE);
			case 1:
				return String.valueOf(CallLog.Calls.INCOMING_TYPE);
			default:
				return String.valueOf(CallLog.Calls.MISSED_TYPE);
		}
	}
	
	public static int convertCallLogType(int way) {
		// Inverse of getAndroidCallType for the three known types; any other Android type falls to
		// 0, the same as outgoing.
		switch (way) {
			case CallLog.Calls.INCOMING_TYPE:
				return 1;
			case CallLog.Calls.OUTGOING_TYPE:
				return 0;
			case CallLog.Calls.MISSED_TYPE:
				return 2;
			default:
				return 0;
		}
	}
}
