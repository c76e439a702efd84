/*
 * Copies the current row of a push-message cursor into fields, using the column names defined by
 * PushMsgInfoHelper and parsing the receive-time text back into a Date. Any exception stops the
 * copying and leaves the remaining fields at their defaults.
 */
package com.solronix.finemileagelog.database;

import android.database.Cursor;

import java.util.Date;

public class PushMsgInfo {
	public long id;
	public String title;
	public String body;
	public String url;
	public Date time;

	public PushMsgInfo(Cursor c) {
		try {
			id = c.getLong(c.getColumnIndex(PushMsgInfoHelper.KEY_ID));
			title = c.getString(c.getColumnIndex(PushMsgInfoHelper.TITLE));
			body = c.getString(c.getColumnIndex(PushMsgInfoHelper.BODY));
			url = c.getString(c.getColumnIndex(PushMsgInfoHelper.URL));
			// the stored column name has no leading space
			time = PushMsgInfoHelper.DATE_FORMAT.parse(c.getString(c.getColumnIndex(PushMsgInfoHelper.RECEIVE_DATE.trim())));
		} catch (Exception e) {

		}
	}

}
