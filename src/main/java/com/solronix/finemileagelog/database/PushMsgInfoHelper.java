/*
 * Creates and versions the SQLite database that stores push messages, and publishes the table
 * name, column names and date format shared by the provider and PushMsgInfo. onCreate runs the
 * table definition; onUpgrade drops the table and rebuilds it.
 */
package com.solronix.finemileagelog.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PushMsgInfoHelper extends SQLiteOpenHelper {
	private static final String TAG = "PushMsgInfoHelper";

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "PushMsgInfo.db";
	private static final int MSG_MAX_COUNT = 50;

	public static final String TABLE_NAME = "PushMsgInfo";
	public static final String KEY_ID = "_id";
	public static final String TITLE = "TITLE";
	public static final String BODY = "BODY";
	public static final String URL = "URL";
	/**
	 * Carries a leading space; in the CREATE statement that space only separates tokens, so the
	 * column itself is RECEIVE_DATE, and PushMsgInfo trims the constant before looking up the
	 * column index.
	 */
	public static final String RECEIVE_DATE = " RECEIVE_DATE";

	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA);

	/**
	 * Assembled from the column constants: _id is an autoincrementing integer primary key and
	 * every other column is TEXT.
	 */
	String CREATE_MAIN_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ TITLE + " TEXT," + BODY + " TEXT," + URL + " TEXT," + RECEIVE_DATE + " TEXT" + ")";

	public PushMsgInfoHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_MAIN_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every stored message and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
