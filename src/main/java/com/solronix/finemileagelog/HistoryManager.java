/*
 * Resends to the navi, one at a time, the places whose send-history rows are marked as failed,
 * using a bound NetworkService. updateSendFailedPOI registers the response receiver, binds the
 * service and loads the failed list. When the service connects and reports a connected state,
 * sendToNextTarget posts a request for the entry at miCurrentIndex and stores its transaction ID.
 * The receiver passes the matching response to onSendComplete, which writes the result to the
 * database and advances the index. It then either sends the next entry or shows a summary toast
 * and calls deinit, which releases both the receiver and the binding. Every ending path, including
 * errors, goes through deinit.
 */
package com.solronix.finemileagelog;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solronix.common.NetworkClientSrv;
import com.solronix.finemileagelog.database.HistoryProvider;
import com.solronix.fineremocon.message.SendTargetRequestMessage;
import com.solronix.send2navi.poi.POI;
import com.solronix.send2navi.poi.POI_DB;

import java.util.ArrayList;

public class HistoryManager {

    public final String TAG = "HistoryCloudMgr";

    private Context mContext = null;

    private HistoryProvider mHistoryProvider;

    /* 전송 실패 항목*/
    private int miResult = 0; // 전송 실패 결과
    private int miCurrentIndex = 0; //전송 시도 중인 인덱스
    private int miSuccessCount = 0; // 전송 성공한 갯수
    private ArrayList<POI_DB> malFPOI; //전송 중 실패한 항목들
    /**
     * Transaction ID of the request in flight; responses carrying any other ID are ignored.
     */
    private String _transID;
    private NetworkService _connectionService = null;

    /**
     * Only stores the context; nothing is registered or bound until updateSendFailedPOI runs.
     */
    HistoryManager(Context context) {
        mContext = context;
    }

    //<editor-fold desc="Service">

    /**
     * init Receiver
     */
    private void init() {
        final IntentFilter intentfilter = new IntentFilter("com.solronix.fineremocon.SendTargetResponseMessage");
        mContext.registerReceiver(_sendResponseReceiver, intentfilter);
        // 전송 실패항목과 검색어를 불러옴
        malFPOI = new ArrayList<>();
        // The counters are reset so that each run starts at the first failed entry with no
        // successes.
        miResult = 0;
        miCurrentIndex = 0;
        miSuccessCount = 0;

        final Intent srv = new Intent(mContext, NetworkService.class);
        // With flags 0, bindService does not create NetworkService; the connection arrives only if
        // the service already exists. The logged boolean shows whether the bind request was
        // accepted.
        Log.i(TAG, "[init] bind _srvConection = " + Boolean.toString(mContext.bindService(srv, _srvConnection, 0)));
    }

    private ServiceConnection _srvConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder bind) {
            _connectionService = ((NetworkService.Binder) bind).getService();
            Log.i("TAG", "[_srvConnection] onServiceConnected");
            // Sending begins only when the navi is connected. Otherwise nothing is sent and the
            // receiver and binding are released.
            if (malFPOI != null && _connectionService.getConnectState() == NetworkClientSrv.STATE_CONNECTED) {
                sendToNextTarget();
            } else {
                deinit();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            _connectionService = null;
            Log.i("TAG", "[_srvConnection] onServiceDisconnected");
        }
    };

    /**
     * destory Receiver
     */
    private void deinit() {
        mContext.unregisterReceiver(_sendResponseReceiver);
        mContext.unbindService(_srvConnection);
    }

    private final BroadcastReceiver _sendResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            try {
                if ("com.solronix.fineremocon.SendTargetResponseMessage".equals(i.getAction())) {
                    String transID = i.getStringExtra("TRANS_ID");
                    Log.i("TAG", "[BroadcastReceiver] transID : " + transID);
                    // A null _transID means no request has been sent by this manager yet; a
                    // response at that point is reported as a timeout and the run ends.
                    if (_transID != null) {
                        if (_transID.equals(transID)) {
                            // The error code is read as a short, with -1 when it is missing; only
                            // 1 counts as success in onSendComplete.
                            int errorCode = i.getShortExtra("ERROR_CODE", (short) -1);
                            onSendComplete(errorCode);
                        }
                    } else {
                        // Timeout...
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.err_send_target_timeout),
                                Toast.LENGTH_LONG).show();
                        deinit();
                    }
                }
            } catch (Exception e) {
                Log.e("TAG", "", e);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.err_send_target_timeout), Toast.LENGTH_LONG)
                        .show();
                deinit();
            }
        }
    };
    //</editor-fold>

    /* 전송 실패 항목 갱신 */
    public int updateSendFailedPOI() {
        // The receiver and binding must exist before the list is loaded. For example, an empty
        // list returns 0, and when the service connects, sendToNextTarget finds 0 > 0 false and
        // calls deinit.
        init();
        malFPOI = getSendFailedPOI();

        if (malFPOI != null) {
            miResult = malFPOI.size();
        } else {
            miResult = -1;
        }
        /* 전송 실패 항목 개수 리턴*/
        return miResult;
    }

    /**
     * 전송 실패항목 리스트 읽기
     */
    private ArrayList<POI_DB> getSendFailedPOI() {
        // A row is kept only when name, address and SUCC_FLAG are non-null and the flag equals the
        // string "false"; every row is logged either way.
        ArrayList<POI_DB> alFPOI = new ArrayList<POI_DB>();

        Cursor c = null;
        try {
            mHistoryProvider = HistoryProvider.getInstance(mContext);
            c = mHistoryProvider.querySendHistoryFailed();
            if (c != null) {
                while (c.moveToNext()) {
                    String name, addr, check, id;
                    double lati, longi;
                    id = c.getString(c.getColumnIndex("_id"));
                    name = c.getString(c.getColumnIndex("NAME"));
                    addr = c.getString(c.getColumnIndex("ADDR"));
                    longi = c.getDouble(c.getColumnIndex("LONGITUDE"));
                    lati = c.getDouble(c.getColumnIndex("LATITUDE"));
                    check = c.getString(c.getColumnIndex("SUCC_FLAG"));
                    if (name != null && addr != null && check != null) {
                        if (check.equals("false")) {
                            alFPOI.add(new POI_DB(id, name, addr, longi, lati));
                        }
                    }
                    Log.i("HistoryCloudMgr", "[sendHistoryCheck] id = " + id + "/" + name + " = " + check);
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "", e);
            // On a read error the receiver and binding are released, and the rows collected so far
            // are still returned.
            deinit();
        } finally {
            // The cursor is closed on both the normal path and the error path.
            if (c != null)
                c.close();
        }
        return alFPOI;
    }


    private void sendToNextTarget() {
        try {
            if (malFPOI == null) {
                return;
            }
            // Once the index reaches the list size, every entry has been tried and the run ends;
            // an empty list ends here on the first call.
            if (malFPOI.size() > miCurrentIndex) {
                POI poi = malFPOI.get(miCurrentIndex);
                SendTargetRequestMessage msg = new SendTargetRequestMessage(poi);
                // The ID is stored before the message is queued, so a response to it can be
                // matched.
                _transID = msg.getTransID();
                _connectionService.putMessage(msg);
                Log.i(TAG, "transID : " + _transID);
                Log.i(TAG, "Send To : " + poi.getName());
            } else {
                deinit();
            }
        } catch (Exception e) {
            Log.e("TAG", "", e);
            deinit();
        }
    }

    /* 검색 항목 전송 완료 */
    private void onSendComplete(int result) {
        Log.i(TAG, _transID + " Result Code " + result);
        try {
            // The entry's row is updated with success true only when the code is 1; any other
            // code, including -1, records a failure.
            mHistoryProvider.updateSendHistory(malFPOI.get(miCurrentIndex).getID(), (result == 1));
            if(result == 1){
                miSuccessCount ++;
            }
            miCurrentIndex++;
            Log.i(TAG, "onSendComplete Total : " + malFPOI.size());
            Log.i(TAG, "onSendComplete current : " + miCurrentIndex);
            Log.i(TAG, "onSendComplete success : " + miSuccessCount);

            if (miCurrentIndex < malFPOI.size()) {
                sendToNextTarget();
            } else {
                String message = null;
                // The summary depends on the success count: all succeeded, none succeeded, or a
                // partial result. For example, 5 entries with 3 successes passes (5, 3) to the
                // format string.
                if (miSuccessCount == malFPOI.size()) {
                    message = mContext.getResources().getString(R.string.msg_succ_send_all_target);
                    Log.i(TAG, "msg_succ_send_all_target");
                } else if(miSuccessCount == 0){
                    message = mContext.getResources().getString(R.string.err_all_send_target_etc);
                    Log.i(TAG, "err_all_send_target_etc");
                } else {
                    message = String.format(mContext.getResources().getString(R.string.fmt_msg_succ_send_target), malFPOI.size(), miSuccessCount);
                    Log.i(TAG, "fmt_msg_succ_send_target");
                }
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                deinit();
            }
        } catch (Exception e) {
            Log.e("TAG", "", e);
            deinit();
        }
    }

}
