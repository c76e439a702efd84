/*
 * Keeps a capped history of received push messages in SQLite. A single instance from getInstance
 * holds a writable database opened through PushMsgInfoHelper. insertMSGData first deletes enough
 * of the oldest rows to leave room for one more, then stores the title, body, URL and formatted
 * receive time. queryPushMsgHistory returns all rows newest first.
 */
package com.solronix.finemileagelog.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PushMsgHistoryProvider {
	public final static String TAG = "PushMsgHistoryProvider";
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA);
	private static PushMsgHistoryProvider _instance = null;
	private static int MAX_RECORD_COUNT = 50;
	private SQLiteDatabase _db = null;
	private Context mContext = null;
	private PushMsgHistoryProvider(Context context) {
		mContext = context;
		_db = new PushMsgInfoHelper(mContext).getWritableDatabase();
	}

	/**
	 * Returns 0 when counting fails, in which case no rows are trimmed before the insert.
	 */
	private long getPushMsgCount() {

		long recordCount = 0L;
		try {
			recordCount = DatabaseUtils.queryNumEntries(_db, PushMsgInfoHelper.TABLE_NAME);
		} catch (Exception e) {
			Log.d(TAG, "", e);
		}

		return recordCount;
	}

	/**
	 * Removes the deleteCount rows with the smallest _id, which are the earliest inserted because
	 * _id autoincrements; errors are logged and ignored, so the insert still goes ahead.
	 */
	private void deleteOldPushMsg(long deleteCount) {
		try {
			Log.v(TAG, "deleteOldPushMsg :" + deleteCount);
			_db.execSQL("DELETE FROM " + PushMsgInfoHelper.TABLE_NAME 
					+ " WHERE " + PushMsgInfoHelper.KEY_ID
					+ " IN (SELECT " + PushMsgInfoHelper.KEY_ID + " FROM " + PushMsgInfoHelper.TABLE_NAME
					+ " ORDER BY " + PushMsgInfoHelper.KEY_ID + " ASC LIMIT " + deleteCount + " )");
		} catch (Exception e) {
			Log.d(TAG, "", e);
		}
	}

	public long insertMSGData(String title, String body, String url) {
		long count = getPushMsgCount();
		if (count >= MAX_RECORD_COUNT) {
			// Example with a cap of 50: at 50 rows this deletes 50 - 50 + 1 = 1 row, so the insert
			// brings the count back to 50; at 53 rows it deletes 4.
			deleteOldPushMsg(count - MAX_RECORD_COUNT + 1);
		}

		Date date = new Date(System.currentTimeMillis());
		ContentValues values = new ContentValues();
		values.put(PushMsgInfoHelper.TITLE, title);
		values.put(PushMsgInfoHelper.BODY, body);
		values.put(PushMsgInfoHelper.URL, url);
		// Stored as text in yyyy.MM.dd HH:mm:ss form, which PushMsgInfo parses back with the
		// helper's formatter of the same pattern.
		values.put(PushMsgInfoHelper.RECEIVE_DATE, DATE_FORMAT.format(date));

		return _db.insert(PushMsgInfoHelper.TABLE_NAME, null, values);
	}

	public Cursor queryPushMsgHistory() {

		// Sorting by _id descending puts the latest message first; the caller receives an open
		// cursor and is responsible for closing it.
		Cursor cursor = _db.query(PushMsgInfoHelper.TABLE_NAME, null, null, null, null, null, PushMsgInfoHelper.KEY_ID + " DESC");
		return cursor;

	}

	/**
	 * Lazily creates the single instance from the first context passed; contexts given on later
	 * calls are ignored.
	 */
	public static PushMsgHistoryProvider getInstance(Context context) {
		if (_instance == null) {
			_instance = new PushMsgHistoryProvider(context);
		}
		return _instance;
	}

}
