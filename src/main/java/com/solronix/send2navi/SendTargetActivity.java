/*
 * Screen that lets the user rename a POI received in its intent and send it as a target over the
 * link held by NetworkService. onStart binds the service, onServiceConnected enables the send
 * button, and onStop unbinds. A send registers _sendResponseReceiver, queues a
 * SendTargetRequestMessage and arms a 15-second timeout on _handler. Whichever comes first, a
 * response with the matching TRANS_ID or the timeout, unregisters the receiver and calls
 * onSendComplete. That method records the POI in history and either closes the screen or shows an
 * error. When no link is connected, the user can save the target to history instead.
 */
package com.solronix.send2navi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.common.NetworkClientSrv;
import com.solronix.finemileagelog.DataInstance;
import com.solronix.finemileagelog.NetworkService;
import com.solronix.finemileagelog.R;
import com.solronix.finemileagelog.database.HistoryProvider;
import com.solronix.fineremocon.message.SendTargetRequestMessage;
import com.solronix.fineremocon.view.Send2NaviEditText;
import com.solronix.send2navi.poi.POI;

public class SendTargetActivity extends Activity {

	public static final String TAG = "SendTargetActivity";
	public static final String EXTRA_POI = "POI";

	
	/**
	 * 15 000 ms to wait for a send response before treating it as code 0.
	 */
	private static final int TIME_OUT = 1000 * 15;

	
	private POI _poi;
	private ProgressDialog _progressDlg;

	private Send2NaviEditText _nameInputView;
	private Button _btnSendTarget;

	private HistoryProvider _historyProvider;

	// AP 연결이 끊겼을 때 broadcast 받음
	private final BroadcastReceiver _disconnectReceiver = new BroadcastReceiver() {

		// Registered from onCreate to onDestroy, so a lost connection closes the screen even while
		// it is stopped.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fineditial.smartfinedrive.ap_connection_lost".equals(action)) {
				finish();
			}
		}

	};

	private ServiceConnection _srvConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_connectionService = ((NetworkService.Binder) service).getService();
			_btnSendTarget.setEnabled(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_connectionService = null;
		}

	};

	// 연결 상태 변경 broadcast를 받음
	private final BroadcastReceiver _connectStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solronix.smartfinedrive.state_changed".equals(action)) {
				int state = intent.getIntExtra("STATE", -1);

				switch (state) {
				default:
					break;
				}
			}
		}
	};

	/*
	 * 타깃 전송 응답 Message의 응답을 받음
	 */
	private final BroadcastReceiver _sendResponseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solronix.fineremocon.SendTargetResponseMessage".equals(action)) {
				String transID = intent.getStringExtra("TRANS_ID");

				// Ignores responses to other sends. The timeout is removed and the receiver
				// unregistered before completing, so each send completes once.
				if (_transID.equals(transID)) {
					_handler.removeMessages(0);
					unregisterReceiver(this);

					// A missing ERROR_CODE becomes -1, which lands in the generic error branch of
					// onSendComplete.
					short resultCode = intent.getShortExtra("ERROR_CODE",	(short) -1);
					onSendComplete(resultCode);
				}
			}
		}

	};

	/**
	 * Message 0 is the send timeout. When it fires, no response has arrived, so the screen stops
	 * listening and completes with code 0.
	 */
	private Handler _handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			unregisterReceiver(_sendResponseReceiver);
			onSendComplete(0);
		}

	};

	
	private NetworkService _connectionService = null;
	/**
	 * Starts empty, so the response receiver matches nothing until sendToTarget stores a real ID.
	 */
	private String _transID = "";

	
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);
			// The stored preference decides whether the screen stays on while this activity is
			// shown.
			DataInstance data = DataInstance.createInstance(getApplicationContext());
			
			if( data.getScreenOffLockPrep() ){
				this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
			}else{
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
			}
			
			setContentView(R.layout.send_target);
			_historyProvider = HistoryProvider.getInstance(this);
			// 연결 끊김 broadcast 받을 리시버 등록
			IntentFilter filter = new IntentFilter(
					"com.fineditial.smartfinedrive.ap_connection_lost");
			registerReceiver(_disconnectReceiver, filter);
			init();

		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	
	@Override
	protected void onStart() {
		super.onStart();

		// Flags 0 means the bind does not start the service. The button is enabled only if a
		// NetworkService is already running and connects.
		bindService(new Intent(this, NetworkService.class), _srvConnection, 0);
		registerReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(_srvConnection);
		// Pairs with registerReceiver() in onStart.
		unregisterReceiver(_connectStatusReceiver);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(_disconnectReceiver);
		// A send still waiting for its response ends with the screen.
		if (_handler.hasMessages(0)) {
			_handler.removeMessages(0);
			unregisterReceiver(_sendResponseReceiver);
		}
		super.onDestroy();
	}

	
	
	
	private void init() {
		// The POI extra is required. Without it the calls below throw, and the catch in onCreate
		// only logs the exception.
		_poi = getIntent().getParcelableExtra(EXTRA_POI);

		Log.d(TAG, "poi address : " + _poi.getAddress());
		Log.d(TAG, "poi Latitude : " + _poi.getLatitude());
		Log.d(TAG, "poi Longitude : " + _poi.getLongitude());

		_nameInputView = (Send2NaviEditText) findViewById(R.id.et_destination_input);
		_nameInputView.setText(_poi.getName());
		_nameInputView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// Consumes every editor action; only DONE triggers a send, once the button is
						// enabled (the link service bound).
						if (actionId == EditorInfo.IME_ACTION_DONE && _btnSendTarget.isEnabled()) {
							_btnSendTarget.performClick();
						}
						return true;
					}
				});

		_nameInputView.setOnBackPressedListener(new Send2NaviEditText.BackPressedListener() {

			@Override
			public void onBackPressed() {
				finish();
			}
		});

		_btnSendTarget = (Button) findViewById(R.id.btn_send_target);
		_btnSendTarget.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String name = _nameInputView.getText().toString();
				// Keeps the address and coordinates and replaces only the name with the edited
				// text. The POI constructor takes longitude before latitude.
				_poi = new POI(name, _poi.getAddress(), _poi.getLongitude(), _poi.getLatitude());

				// Only a connected navi gets the target at once. Otherwise the screen offers to save
				// the target to history and then closes.
				if( _connectionService.getConnectState() == NetworkClientSrv.STATE_CONNECTED){
					sendToTarget(_poi);
				}else{
					AlertDialog.Builder dAlert = new AlertDialog.Builder(
							SendTargetActivity.this);
					
					dAlert.setCancelable(false);
					dAlert.setMessage(R.string.err_send_target_save_later);
					dAlert.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// false is the same flag onSendComplete uses for sends that
									// did not succeed. A false result shows the
									// msg_exist_target_name message instead of the success toast.
									boolean result = _historyProvider
											.insertSendHistory(_poi, false);
									
									if( result ){
										Toast.makeText(SendTargetActivity.this, R.string.msg_succ_send_target_save,Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(SendTargetActivity.this, R.string.msg_exist_target_name,Toast.LENGTH_LONG).show();
									}
									finish();

								}
							});
					dAlert.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();

								}
							});
					dAlert.show();
				}				
			}
		});
	}

	private void sendToTarget(POI poi) {
		SendTargetRequestMessage message = new SendTargetRequestMessage(poi);

		// Kept so _sendResponseReceiver can match the response to this request.
		_transID = message.getTransID();

		IntentFilter filter = new IntentFilter("com.solronix.fineremocon.SendTargetResponseMessage");
		
		// Registered before the message is queued, so a fast response cannot arrive unheard.
		registerReceiver(_sendResponseReceiver, filter);
		
		_connectionService.putMessage(message);

		String msg = getResources().getString( R.string.msg_wait_send_target_response );
		_progressDlg = new ProgressDialog(this);
		_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDlg.setMessage(msg);
		_progressDlg.setCancelable(true);
		_progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				unregisterReceiver(_sendResponseReceiver);
				_handler.removeMessages(0);
				_progressDlg = null;
			}
		});
		
		
		// Back presses and outside touches no longer cancel the dialog, so the send ends only
		// through a response or the timeout.
		_progressDlg.setCancelable( false);
		_progressDlg.show();

		// The timeout is armed last, once the receiver is listening and the request is queued.
		_handler.sendEmptyMessageDelayed(0, TIME_OUT);
	}

	
	/**
	 * 에러 메세지를 보여주고, finish() 여부를 판단한다.
	 */
	private void showErrorMessage(int messageResId, boolean bExit) {
		// Not cancelable, so only OK closes the alert, and bExit decides whether the screen
		// finishes with it.
		AlertDialog.Builder dAlert = new AlertDialog.Builder(this);
		dAlert.setCancelable(false);
		dAlert.setMessage(messageResId);
		
		dAlert.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if( bExit ){
					finish();
				}				
			}
		});
		dAlert.show();
	}
	

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter("com.solronix.smartfinedrive.state_changed");
		registerReceiver(_connectStatusReceiver, intentFilter);
	}

	private void onSendComplete(int resultCode) {
		
		if( _progressDlg != null ){
			_progressDlg.dismiss();
			_progressDlg = null;
		}
		
		// Code 1 is success: the POI is stored as sent, RESULT_OK is returned and the screen
		// closes. Every other code stores it as not sent. Example: ERROR_CODE 4 shows
		// err_send_target_duplicate with bExit false, which leaves the screen open so the name can
		// be edited and sent again.
		if(resultCode == 1) {
			_historyProvider.insertSendHistory(_poi, true);
			setResult(RESULT_OK);
			finish();
			Toast.makeText(SendTargetActivity.this, R.string.msg_succ_send_target, Toast.LENGTH_SHORT).show();
		}
		else {
			
			_historyProvider.insertSendHistory(_poi, false);
			
			// 0 is the code the timeout handler passes.
			if( resultCode == 0 ){
				showErrorMessage(R.string.err_send_target_timeout, true) ;	
			}
			else if(resultCode == 3 ){
				showErrorMessage(R.string.err_send_target_over_register, true) ;
			}
			else if(resultCode == 4 ){
				showErrorMessage(R.string.err_send_target_duplicate, false) ;
			}
			else {
				showErrorMessage(R.string.err_send_target_etc, true) ;
			}
		}
	}
}
