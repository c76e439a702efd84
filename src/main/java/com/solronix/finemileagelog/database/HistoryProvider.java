/*
 * Keeps one SQLite database per process with a search-keyword table and a sent-destination table.
 * It is opened writable once in the private constructor and shared through getInstance. Keyword
 * rows are unique by KEYWORD, and re-inserting replaces the row with a fresh LAST_DATE.
 * Destination rows are unique by NAME and store SUCC_FLAG as the text "true" or "false".
 * querySendHistoryFailed and both update paths depend on that text. Callers own and must close the
 * cursors the query methods return.
 */
package com.solronix.finemileagelog.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solronix.send2navi.poi.POI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 검색 키워드 기록(KEYWORD, LAST_DATE)과 네비게이션에 보낸 목적지 기록(NAME, ADDR, LONGITUDE, LATITUDE,
 * SUCC_FLAG "true"/"false", CREATE_DATE).
 */
public class HistoryProvider {
	public final static String TAG = "HistoryProvider";
	/**
	 * Fixed-width fields run from year down to second, so CREATE_DATE text sorts in time order.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA);

	private static final String DATABASE_NAME = "History.db";
	/**
	 * Raising this runs onUpgrade, which drops and recreates both tables and so discards all
	 * history.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_SEARCH = "SearchHistory";
	private static final String TABLE_SEND = "SendHistory";

	private static HistoryProvider _instance = null;
	private SQLiteDatabase _db = null;

	private HistoryProvider(Context context) {
		// The helper itself is not kept; only the writable database it opens is held for the life
		// of the singleton.
		_db = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE_SEARCH + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " KEYWORD TEXT UNIQUE, LAST_DATE INTEGER)");
				db.execSQL("CREATE TABLE " + TABLE_SEND + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " NAME TEXT UNIQUE, ADDR TEXT, LONGITUDE REAL, LATITUDE REAL, SUCC_FLAG TEXT, CREATE_DATE TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEND);
				onCreate(db);
			}
		}.getWritableDatabase();
	}

	/**
	 * Created on the first call only. The context passed on later calls is ignored.
	 */
	public static HistoryProvider getInstance(Context context) {
		if (_instance == null) {
			_instance = new HistoryProvider(context);
		}
		return _instance;
	}

	public Cursor querySearchAll(String orderBy) {
		return _db.query(TABLE_SEARCH, null, null, null, null, null, orderBy);
	}

	/** 입력한 글자가 들어간 키워드, 최근 것부터. */
	public Cursor querySearchKeywordLike(String text) {
		// Example: text "ab" becomes the bound pattern %ab%, matching any keyword containing it. A
		// % or _ in the text still acts as a LIKE wildcard.
		return _db.query(TABLE_SEARCH, null, "KEYWORD LIKE ?", new String[] { "%" + text + "%" }, null, null,
				"LAST_DATE DESC");
	}

	/** 키워드를 저장한다. 이미 있으면 검색한 시각만 바꾼다. */
	public void insertSearchKeyword(String keyword) {
		ContentValues values = new ContentValues();
		values.put("KEYWORD", keyword);
		values.put("LAST_DATE", System.currentTimeMillis());
		// CONFLICT_REPLACE deletes the old row and inserts a new one. A repeated keyword therefore
		// gets a new _id as well as a new LAST_DATE.
		_db.insertWithOnConflict(TABLE_SEARCH, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteSearchHistoryAll() {
		_db.delete(TABLE_SEARCH, null, null);
	}

	public void deleteSearchHistory(String[] ids) {
		// Each id is deleted with its own statement. Ids that match no row change nothing.
		for (String id : ids) {
			_db.delete(TABLE_SEARCH, "_id = ?", new String[] { id });
		}
	}

	/** 보낸 목적지를 저장한다. 같은 이름이 이미 있으면 false (보내는 데 성공했으면 그 이름을 보낸 것으로 고친다). */
	public boolean insertSendHistory(POI poi, boolean success) {
		// A duplicate NAME never adds a row. A successful resend sets the existing flag to true, a
		// failed one leaves it unchanged, and both cases return false.
		if (DatabaseUtils.queryNumEntries(_db, TABLE_SEND, "NAME = ?", new String[] { poi.getName() }) > 0) {
			if (success) updateSendFlag("NAME = ?", poi.getName(), true);
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("NAME", poi.getName());
		values.put("ADDR", poi.getAddress());
		values.put("LONGITUDE", poi.getLongitude());
		values.put("LATITUDE", poi.getLatitude());
		values.put("SUCC_FLAG", String.valueOf(success));
		values.put("CREATE_DATE", DATE_FORMAT.format(new Date()));
		// True only when insert returns a row id rather than -1.
		return _db.insert(TABLE_SEND, null, values) != -1;
	}

	public Cursor querySendHistoryFailed() {
		// Failed sends in insertion order, oldest _id first.
		return _db.query(TABLE_SEND, null, "SUCC_FLAG = ?", new String[] { "false" }, null, null, "_id ASC");
	}

	public void updateSendHistory(String id, boolean success) {
		updateSendFlag("_id = ?", id, success);
	}

	/**
	 * String.valueOf writes exactly "true" or "false", the values querySendHistoryFailed compares
	 * against.
	 */
	private void updateSendFlag(String where, String arg, boolean success) {
		ContentValues values = new ContentValues();
		values.put("SUCC_FLAG", String.valueOf(success));
		_db.update(TABLE_SEND, values, where, new String[] { arg });
	}
}
