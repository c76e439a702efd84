/*
 * Shows a small titleless dialog that counts down once per second and closes itself, with a
 * notification that brings it back to the front. `_countHandler` drives the countdown and rewrites
 * the message on each tick. `mBrConnection` only raises `mbConnected`, and the next tick turns
 * that into a positive result. `_result` is set by the positive button, by a reconnection or by
 * the timeout, and `onDestroy` reads it to choose which broadcast to send before removing the
 * notification. The receiver is registered in `onCreate` and unregistered in `onDestroy`, so those
 * two calls must stay paired.
 */
package com.solronix.finemileagelog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * AP 연결 해제 시 표시되는 알림창.
 * 일정 시간이 지나면 자동으로 닫히며, 그 사이 AP가 다시 연결되면 IP 재확인을 요청함.
 */
public class DisconnectActivity extends Activity {
	/**
	 * Key of a boolean extra read in onCreate: true gives the notification all default effects,
	 * false or absent gives lights only.
	 */
	public static final String EXTRA_BLUETOOTH_STATE = "bluetooth_state";

	private TextView _message = null;
	private Button _positive = null;
	private Button _negative = null;

	private boolean mbBtnClick = false;
	/**
	 * Delay between countdown ticks, in milliseconds.
	 */
	private static final int COUNT_TIME = 1 * 1000;
	/**
	 * Seconds shown to the user. Starting at 60, the ticks show 60, 59 … 0, so the tick that
	 * finishes comes about 60 seconds after the first.
	 */
	private int closeCount = 60;

	// AP 연결이 필요할때 연결이 되었는지 알기 위해 사용됨.
	private boolean mbConnected = false;
	/**
	 * Chooses the broadcast sent from onDestroy: true sends check_ip_reset, false sends
	 * ap_connection_lost.
	 */
	private boolean _result = false;
	/**
	 * The receiver only sets a flag, so a reconnection is acted on by the next countdown tick, up
	 * to one second later.
	 */
	private final BroadcastReceiver mBrConnection = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fineditial.smartfinedrive.ap_connected".equals(action)) {
				mbConnected = true;
			}
		}
	};

	private void registerReceiver() {
		registerReceiver(mBrConnection, new IntentFilter(
				"com.fineditial.smartfinedrive.ap_connected"));
	}

	private void unregisterReceiver() {
		unregisterReceiver(mBrConnection);
	}

	/**
	 * setFinishOnTouchOutside exists only from API 11, hence the annotation and the version check
	 * at the call site.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setFinishOnTouchOut() {
		this.setFinishOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_connect);
		// The check is strictly greater, so API 11 itself keeps the default touch-outside
		// behaviour. On newer versions only the buttons or the countdown close the dialog.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOut();
		}
		registerReceiver();

		_message = (TextView) findViewById(R.id.dialog_message);

		_positive = (Button) findViewById(R.id.dialog_positive);
		_negative = (Button) findViewById(R.id.dialog_negative);

		_positive.setText(R.string.dialog_message);
		_negative.setText(R.string.dialog_button_close);

		_positive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mbBtnClick = true;
				_result = true;
				DisconnectActivity.this.finish();
			}
		});

		_negative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mbBtnClick = true;
				DisconnectActivity.this.finish();
			}
		});

		// Tapping the notification reopens this activity, and REORDER_TO_FRONT brings an instance
		// already in the task forward instead of stacking a new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(),
				0,
				new Intent(getApplicationContext(), DisconnectActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
				PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext()).setSmallIcon(R.drawable.icon)
				.setContentTitle(getText(R.string.noti_close_title))
				.setContentText(getText(R.string.noti_close_comment))
				.setContentIntent(pendingIntent).setAutoCancel(false)
				.setWhen(System.currentTimeMillis());

		if (getIntent().getBooleanExtra(EXTRA_BLUETOOTH_STATE, false)) {
			builder.setDefaults(Notification.DEFAULT_ALL);
		} else {
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
		}
		// Posted under NOTI_STATE, which replaces any earlier notification with that id. onDestroy
		// cancels it.
		FineRemoconApp.getApp().notification(
				FineRemoconApp.NOTI_STATE, builder.build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (FineRemoconApp.D)
			Log.d(getClass().getName(), "onResume");
		_countHandler.removeMessages(0);	// one countdown, however often the screen comes back
		// The first tick runs at once, so the countdown text appears without a one-second wait.
		_countHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (FineRemoconApp.D)
			Log.d(getClass().getName(), "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (FineRemoconApp.D)
			Log.d(getClass().getName(), "onStop");
	}

	@Override
	protected void onDestroy() {
		if (FineRemoconApp.D)
			Log.d(getClass().getName(), "onDestroy");
		// Drops any pending delayed tick, so finish and setText are not called again after
		// destruction.
		_countHandler.removeMessages(0);

		unregisterReceiver();
		if (_result) {
			Log.d("DisconnectActivity","finish 1");
			sendBroadcast(new Intent("com.solronix.smartfinedrive.check_ip_reset"));
		} else {
			Log.d("DisconnectActivity","finish 2");
			sendBroadcast(new Intent("com.fineditial.smartfinedrive.ap_connection_lost"));
		}
		super.onDestroy();
		// This runs after super.onDestroy, and the notification is removed whichever branch above
		// was taken.
		FineRemoconApp.getApp().cancelNotification(FineRemoconApp.NOTI_STATE);
	}

	// 1초마다 남은 시간을 표시하고, 시간이 다 되면 창을 닫음.
	private Handler _countHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// finish() does not stop this method, so the tick still updates the text and may
			// schedule another tick, which onDestroy removes. If the flag is seen on the final
			// tick, the branch below resets _result to false.
			if (mbConnected) {
				_result = true;
				finish();
			}
			_message.setText(getString(R.string.dialog_message_auto_close_head)
					+ closeCount
					+ getString(R.string.dialog_message_auto_close_tail));
			if (closeCount <= 0) {
				_result = false;
				finish();
			} else {
				closeCount--;
				_countHandler.sendEmptyMessageDelayed(0, COUNT_TIME);
			}
		}
	};

}
