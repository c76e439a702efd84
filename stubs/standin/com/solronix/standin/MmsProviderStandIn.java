/*
 * Stand-in for the phone's MMS provider (content://mms, the host's, which Robolectric does not
 * have). Runs register it with Robolectric.setupContentProvider(MmsProviderStandIn.class, "mms")
 * and add messages with addMessage. It answers the queries the app makes: the inbox
 * (content://mms/inbox: _id, ct_t, newest first, all or those with "_id > ?"), a message's addresses (content://mms/<id>/addr: address,
 * type 137 for the sender) and its parts (content://mms/part with "mid=<id>": _id, ct, _data,
 * text).
 */
package com.solronix.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MmsProviderStandIn extends ContentProvider {

    private static final List<String[]> MESSAGES = new ArrayList<String[]>();

    /** Puts a multipart message from this sender, with this text part, in the inbox. */
    public static synchronized void addMessage(String from, String text) {
        MESSAGES.add(0, new String[] { String.valueOf(MESSAGES.size() + 1), from, text });
    }

    public static synchronized void clear() {
        MESSAGES.clear();
    }

    private static synchronized String[] message(String id) {
        for (String[] m : MESSAGES) {
            if (m[0].equals(id)) return m;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && path.get(0).equals("inbox")) {
            MatrixCursor c = new MatrixCursor(new String[] { "_id", "ct_t" });
            for (String[] m : MESSAGES) {
                // the app asks for rows newer than an id ("_id > ?"); newest first, as the platform's order
                if (selection == null || Integer.parseInt(m[0]) > Integer.parseInt(selectionArgs[0])) {
                    c.addRow(new Object[] { m[0], "application/vnd.wap.multipart.related" });
                }
            }
            return c;
        }
        if (path.size() == 2 && path.get(1).equals("addr")) {
            MatrixCursor c = new MatrixCursor(new String[] { "address", "type", "msg_id" });
            String[] m = message(path.get(0));
            if (m != null) c.addRow(new Object[] { m[1], 137, m[0] });
            return c;
        }
        if (path.size() == 1 && path.get(0).equals("part")) {
            MatrixCursor c = new MatrixCursor(new String[] { "_id", "ct", "_data", "text", "mid" });
            String[] m = selection == null ? null : message(selection.replace("mid=", "").trim());
            if (m != null) c.addRow(new Object[] { m[0] + "01", "text/plain", null, m[2], m[0] });
            return c;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
