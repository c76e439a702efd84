/*
 * Reacts to a WAP push for an incoming MMS by noting the newest MMS inbox row id, then, five
 * seconds later, reading the first multipart inbox row added after that id. From that row it takes
 * the sender address and plain-text parts and hands both to a static listener. State passes
 * through instance fields: onReceive sets m_lastId and mContext, and get_pdu_ID reads them.
 * get_pdu_ID then fills m_id, m_MmsSenderNum and m_text, which the delayed runnable passes on.
 * Both onReceive and the runnable return early while MainActivity.mbSupportSMS_MMS is false.
 */
package com.solronix.finemileagelog;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;

public class PhoneMMSListener extends BroadcastReceiver {
    static final String TAG = "PhoneMMSListener";

    /**
     * The value is in milliseconds because postDelayed takes milliseconds, so 1000 * 5 gives a
     * five-second wait.
     */
    static final int MMS_REFRESH_DELAY = 1000 * 5;  // delay before reading the MMS inbox

    /**
     * Holds the ids of multipart rows from the latest lookup; it is created on first use and
     * cleared at the start of each lookup, so ids from an earlier push never carry over.
     */
    private ArrayList<String>       mArrMmsId = null;
    private String                  m_MmsSenderNum = "";
    private String                  m_id = "";
    private String                  m_text = "";
    /**
     * Lower bound for the "_ID > ?" selection; onReceive overwrites it with the current newest id
     * before each delayed lookup is posted.
     */
    private String                  m_lastId = "0";


    /**
     * Static, so it is shared by every instance of this class, and a listener set through any
     * instance is the one the delayed lookup calls.
     */
    private static     ActionListener    mPhoneMMSActionListener;
    /**
     * Kept from the last onReceive because the delayed runnable needs a context for its content
     * resolver queries.
     */
    Context mContext;


    /**
     * Receives the sender number with dashes removed, and the message text, which is null when the
     * message has no text/plain part.
     */
    public interface ActionListener {
        void onPhoneMMSActionCommand(String number, String text);
    }

    public void setPhoneActionListener(ActionListener listener) {
        mPhoneMMSActionListener = listener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        if(MainActivity.mbSupportSMS_MMS == false) return;

        mContext = context;

        if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {

            try {

                // A push without extras schedules nothing.
                if (intent.getExtras() == null) {
                    return;
                }

                Log.i(TAG, "########## Incoming MMS ##########");

                // Handler() binds to the calling thread's looper, so the lookup later runs on the
                // thread that ran onReceive.
                // The new message is downloaded after the push, so only rows added after it count.
                m_lastId = lastMmsId();
                Handler delayHandler = new Handler();
                delayHandler.postDelayed(findCurrentMMS, MMS_REFRESH_DELAY);
            }
            catch(Exception cex){
                // A failure while reading the newest id ends handling of this push before the
                // delayed lookup is posted.
                Log.d("MMS data Exception caught", cex.getMessage());
            }

        }
    }


    private Runnable findCurrentMMS = new Runnable() {

        @Override
        public void run() {

            // Checked again because the flag can change during the five-second wait.
            if(MainActivity.mbSupportSMS_MMS == false) return;

            try {
                get_pdu_ID();

                // If no listener is set, or no multipart message has come since the push, an exception is
                // thrown here or in get_pdu_ID and the catch below drops the message.
                mPhoneMMSActionListener.onPhoneMMSActionCommand(m_MmsSenderNum, m_text);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    /**
     * Picks the first multipart inbox row added since the push, in the provider's default order, and fills m_id,
     * m_MmsSenderNum and m_text from it.
     */
    private void get_pdu_ID() {


        if(mArrMmsId == null) {
            mArrMmsId = new ArrayList<String>();
        }

        mArrMmsId.clear();

        String ct = "";
        // "ct_t" is read as the content type of the whole message and is used below to keep only
        // multipart rows.
        String[] proj = new String[] { Telephony.BaseMmsColumns._ID, "ct_t"};
        Uri mmsUri = Uri.parse("content://mms/inbox");

        ContentResolver cr = mContext.getContentResolver();
        // No sort order is given, so rows come in the provider's default order; if the newest id
        // was 41 at push time, only rows with ids 42 and up are candidates.
        Cursor cMmsQuery =  cr.query(mmsUri, proj, Telephony.BaseMmsColumns._ID + " > ?", new String[] { m_lastId }, null);

        if (cMmsQuery.moveToFirst()) {
            do {
                ct = cMmsQuery.getString(cMmsQuery.getColumnIndex("ct_t"));

                String         mms_id = cMmsQuery.getString(cMmsQuery.getColumnIndex(Telephony.BaseMmsColumns._ID));

                //--------------------- Keep only multipart messages ---------------------
                if("application/vnd.wap.multipart.related".equals(ct) || "application/vnd.wap.multipart.mixed".equals(ct)) {
                    if (mms_id != null) {
                        mArrMmsId.add(mms_id);
                    }
                }

            } while (cMmsQuery.moveToNext());

        }

        if(cMmsQuery != null)
            cMmsQuery.close();

        // The first collected id wins, and later matching rows from the same query are ignored.
        m_id = mArrMmsId.get(0);
        m_MmsSenderNum = getSenderNumber(m_id);
        m_text = getMmsText(m_id);
    }



    /** The newest inbox row's id at this moment, or "0" for an empty inbox. */
    private String lastMmsId() {
        // Sorting by _ID in descending order puts the highest id first, so the first row is the
        // newest one.
        Cursor c = mContext.getContentResolver().query(Uri.parse("content://mms/inbox"),
                new String[] { Telephony.BaseMmsColumns._ID }, null, null, Telephony.BaseMmsColumns._ID + " DESC");
        try {
            // A null cursor or an empty inbox yields "0", so every row with a positive id counts
            // as new.
            return c != null && c.moveToFirst() ? c.getString(0) : "0";
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Scans every part row whose mid matches the message id. For each text/plain part, it takes
     * the "text" column when "_data" is null, and otherwise reads the part through findMmsText.
     * The result is the last text/plain part in cursor order, or null if there is none.
     */
    private String getMmsText(String id) {

        String selectionPart = "mid=" + id;
        Uri uri = Uri.parse("content://mms/part");
        ContentResolver cr = mContext.getContentResolver();

        Cursor cursor = null;
        String body = null;

        try{
            cursor = cr.query(uri, null, selectionPart, null, null);

            Log.i(TAG, "GetMmsText() select : " + selectionPart);

            if (cursor.moveToFirst()) {
                do {

                    String partId = cursor.getString(cursor.getColumnIndex("_id"));

                    String type = cursor.getString(cursor.getColumnIndex("ct"));

                    Log.i(TAG, "GetMmsText() partId : " + partId);
                    Log.i(TAG, "GetMmsText() type : " + type);

                    if ("text/plain".equals(type)) {

                        // A non-null _data value sends the read through the part's stream instead
                        // of the text column.
                        String hasData = cursor.getString(cursor.getColumnIndex("_data"));

                        if (hasData == null) {

                            // 데이터가 Text 에 있는 경우와
                            String tmpBody = cursor.getString(cursor.getColumnIndex("text"));

                            if(tmpBody != null) {
                                Log.i(TAG, "GetMmsText() text 1 : " + tmpBody);
                            }else{
                                Log.i(TAG, "GetMmsText() text 2 : null");
                            }

                            // Each text/plain part overwrites body, so an earlier part's text is
                            // lost when a later one follows.
                            body = tmpBody;

                        } else {

                            // 데이터가 Data 에 있는 경우가 있다.
                            Log.i(TAG, "GetMmsText() data : " + hasData);
                            body = findMmsText(partId);
                        }
                    }

                } while (cursor.moveToNext());
            }

        }catch (Exception e) {
            // On any exception the method returns whatever body held before the failure.
            e.printStackTrace();
            Log.i(TAG, "GetMmsText() - Get Text = fail");
        }
        finally {

            if(cursor != null) {
                cursor.close();
            }
        }

        return body;
    }

    /**
     * Text longer than 80 characters is cut to its first 80 and followed by ", " and the
     * setting_tts_skip string; a 100-character message becomes 80 characters plus that suffix, and
     * an 80-character message is returned unchanged.
     */
    private String lengthChk(String msg) {

        String retMsg = msg;

        if(msg.length() > 80) {
            retMsg = msg.substring(0, 80) + ", " + mContext.getResources().getString(R.string.setting_tts_skip);
        }

        return retMsg;
    }


    //MMS TEXT 가져오게 하기
    private String findMmsText(String id) {
        Uri uri = Uri.parse("content://mms/part/" + id);
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = mContext.getContentResolver().openInputStream(uri);
            if (is != null) {
                // The part's bytes are decoded as UTF-8.
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                // readLine strips line endings, so the lines are joined with no separator; "a\nb"
                // comes back as "ab".
                String temp = reader.readLine();
                while (temp != null) {
                    sb.append(temp);
                    temp = reader.readLine();
                }
            }
        }

        catch (IOException e) {}

        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {}
            }
        }
        // Returns "" rather than null when the stream could not be opened.
        return sb.toString();
    }

    /**
     * Returns the first non-null address of type 137 for the message with its dashes removed, so
     * "555-0100" becomes "5550100", or "" when no such row exists.
     */
    private String getSenderNumber(String MsgID) {

        String sSenderNum = "";

        // type 137 is the "from" address
        String selection = "type=" + 137 + " AND " + Telephony.Mms.Addr.MSG_ID + "=" + MsgID;
        // MsgID is a String, so MessageFormat inserts it unchanged, with no digit grouping.
        Uri uri = Uri.parse(MessageFormat.format("content://mms/{0}/addr", MsgID));
        String[] proj = new String[] { "address" };

        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(uri, proj, selection, null, null);

        if (cur.moveToFirst()) {
            do {
                String number = cur.getString(cur.getColumnIndex("address"));
                if (number != null) {
                    number = number.replace("-", "");
                    sSenderNum = number;
                    // Stops at the first non-null address, so any further matching rows are
                    // ignored.
                    break;
                }

            } while (cur.moveToNext());

        }

        if(cur != null)
            cur.close();

        return sSenderNum;

    }


}
