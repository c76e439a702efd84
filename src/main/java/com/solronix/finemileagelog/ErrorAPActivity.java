/*
 * Shows a titleless dialog with a fixed error message and posts a matching error notification.
 * Both buttons broadcast ap_connection_lost and close the screen, and the positive button first
 * opens the system wireless settings. Tapping the notification brings this activity forward.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 핫스팟(AP)을 실행할 수 없을 때 표시되는 오류 알림창.
 */
public class ErrorAPActivity extends Activity {

	private TextView _message;
	private Button _positive;
	private Button _negative;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_connect);

		_message = (TextView) findViewById(R.id.dialog_message);
		_positive = (Button) findViewById(R.id.dialog_positive);
		_negative = (Button) findViewById(R.id.dialog_negative);

		_positive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The broadcast goes out before the settings screen starts and before this
				// activity finishes.
				Intent disconnectIntent = new Intent(
						"com.fineditial.smartfinedrive.ap_connection_lost");
				sendBroadcast(disconnectIntent);
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				ErrorAPActivity.this.startActivity(intent);
				finish();
			}
		});

		_negative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent disconnectIntent = new Intent(
						"com.fineditial.smartfinedrive.ap_connection_lost");
				sendBroadcast(disconnectIntent);
				finish();
			}
		});
		// The message is set before the notification is built, so _message.getText() carries this
		// text into the notification body.
		_message.setText(R.string.err_not_support_ap);

		// REORDER_TO_FRONT brings an existing instance of this screen forward.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(),
				0,
				new Intent(getApplicationContext(), ErrorAPActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
				PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext()).setSmallIcon(R.drawable.icon)
				.setContentTitle("핫스팟을 실행할 수 없습니다.")
				.setContentText(_message.getText())
				.setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_LIGHTS).setAutoCancel(false)
				.setWhen(System.currentTimeMillis());
		// Posted under NOTI_ERROR_MSG and not cancelled when this screen closes.
		// cancelNotificationAll clears it.
		FineRemoconApp.getApp().notification(FineRemoconApp.NOTI_ERROR_MSG,
				builder.build());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
