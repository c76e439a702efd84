/*
 * Asks, over the lock screen, whether to connect to a newly found device, while a notification
 * points back to the same dialog. Choosing yes broadcasts ACTION_CONNECT_RESULT with the tid and
 * name, shows progress and waits up to 30 seconds for a "connected" broadcast, which opens
 * MainActivity. Timing out clears the default device info and reports failure. Choosing no, or
 * leaving without a yes, broadcasts a false result and clears the stored device info in onDestroy,
 * which also cancels the notification.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ConnectActivity extends Activity {
    /**
     * Broadcast action carrying EXTRA_RESULT, plus EXTRA_TID and EXTRA_DEVICE_NAME when the user
     * accepted.
     */
    public static final String ACTION_CONNECT_RESULT = "com.solronix.smartfinedrive.connect.result";

    public static final String EXTRA_RESULT = "RESULT";
    public static final String EXTRA_TID = "TID";
    public static final String EXTRA_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRA_MESSAGE = "MESSAGE";

    private static final String TAG = "ConnectActivity";
    /**
     * Milliseconds to wait for the connected broadcast after accepting.
     */
    private static final int TIMEOUT_TRY_CONNECT = 30 * 1000;

    private TextView _message = null;
    private Button _positive = null;
    private Button _negative = null;
    /**
     * Becomes true only through the positive button; onDestroy treats false as a refused or failed
     * connection.
     */
    private boolean _result = false;
    private String _tid = null;
    private String _deviceName = null;

    private BroadcastReceiver _connectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancelling the timeout first keeps a late timeout message from clearing the device
            // info after a successful connection.
            _handlerTimeOut.removeMessages(0);
            unregisterReceiver(_connectReceiver);

            Intent in = new Intent(ConnectActivity.this, MainActivity.class);
            startActivity(in);
            finish();
        }

    };

    private Handler _handlerTimeOut = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs when no connected broadcast came within TIMEOUT_TRY_CONNECT. Finishing leads to
            // onDestroy, where _result is already true, so the failure is not reported a second
            // time there.
            new Environment(getApplicationContext()).putDefaultDeviceInfo(null, null, null, null);
            Toast.makeText(getApplicationContext(), R.string.err_connect_fail, Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 다이얼로그 틀을 만들기
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connect);

        // Shows the dialog above the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        _message = (TextView) findViewById(R.id.dialog_message);
        _positive = (Button) findViewById(R.id.dialog_positive);
        _negative = (Button) findViewById(R.id.dialog_negative);

        _positive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _result = true;
                sendResult();
            }
        });

        _negative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _result = false;
                sendResult();
            }
        });

        Intent intent = getIntent();
        _deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
        _tid = intent.getStringExtra(EXTRA_TID);
        String message = intent.getStringExtra(EXTRA_MESSAGE);

        // Reset so that leaving without pressing either button counts as a refusal.
        _result = false;

        if (_deviceName != null) {
            setTitle(_deviceName);
        }

        if (message != null) {
            _message.setText(message);
        }

        // REORDER_TO_FRONT makes tapping the notification bring the existing dialog forward rather
        // than create another one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(
                getApplicationContext(), ConnectActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder build = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.icon).setContentTitle(getText(R.string.noti_new_device_title))
                .setContentText(_message.getText()).setContentIntent(pendingIntent).setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_SOUND).setWhen(System.currentTimeMillis());

        // Keyed by the title string id, which onDestroy uses to cancel it.
        FineRemoconApp.getApp().notification(R.string.noti_new_device_title, build.build());
    }

    @Override
    protected void onDestroy() {
        _handlerTimeOut.removeMessages(0);
        try {
            unregisterReceiver(_connectReceiver);	// still registered when the connected broadcast never came
        } catch (IllegalArgumentException e) {
            // not registered, or it unregistered itself on receipt
        }
        // Any exit without acceptance, including back, clears the stored default device and tells
        // listeners the result was false.
        if (!_result) {
            new Environment(getApplicationContext()).putDefaultDeviceInfo(null, null, null, null);
            Toast.makeText(getApplicationContext(), R.string.err_connect_fail, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(ACTION_CONNECT_RESULT);
            intent.putExtra(EXTRA_RESULT, _result);
            sendBroadcast(intent);
            finish();
        }
        super.onDestroy();

        FineRemoconApp.getApp().cancelNotification(R.string.noti_new_device_title);
    }

    /**
     * Publishes the user's choice. On acceptance it switches the dialog to its progress view and
     * starts waiting; on refusal it finishes at once.
     */
    private void sendResult() {
        Intent intent = new Intent(ACTION_CONNECT_RESULT);
        intent.putExtra(EXTRA_RESULT, _result);
        if (_result) {
            _message.setVisibility(View.GONE);
            findViewById(R.id.dialog_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.dialog_progress_comment).setVisibility(View.VISIBLE);
            _positive.setVisibility(View.GONE);
            _negative.setVisibility(View.GONE);

            intent.putExtra(EXTRA_TID, _tid);
            intent.putExtra(EXTRA_DEVICE_NAME, _deviceName);
            sendBroadcast(intent);
            // Registered after the result broadcast is sent. If it never fires, the unregister in
            // onDestroy removes it.
            registerReceiver(_connectReceiver, new IntentFilter("com.solronix.smartfinedrive.connected"));
            _handlerTimeOut.sendEmptyMessageDelayed(0, TIMEOUT_TRY_CONNECT);

        } else {
            sendBroadcast(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }
}
