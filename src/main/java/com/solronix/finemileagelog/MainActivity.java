/*
 * Hosts the main screen. It starts the network service in the foreground, binds it and the hotspot
 * service, and forwards remote-control actions and incoming SMS/MMS text through the bound network
 * service as messages. It shows the settings or mileage-log screen in place of the remote control.
 * Connection progress arrives as BR_COMMON broadcasts carrying a BR_COMMON_CMD extra. The service
 * fields are null until their bindings connect and again after releaseLink, so every forwarder
 * checks them first. exitApp and onDestroy both end in releaseLink, which works only once because
 * it clears mCarLinkReceiver.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solronix.common.DeviceFunctionTable;
import com.solronix.common.FineUtil;
import com.solronix.common.QSRVDver;
import com.solronix.finemileagelog.model.MacReqData;
import com.solronix.finemileagelog.model.MacReqFacade;
import com.solronix.fineremocon.message.RemoconMessage;
import com.solronix.fineremocon.message.SMS_TTS_RequestMessage;
import com.solronix.fineremocon.receiver.CarLinkReceiver;
import com.solronix.fineremocon.view.RemoconView;
import com.solronix.fineremocon.view.RemoteAction;
import com.solronix.mobileap.MobileAPConnector;
import com.solronix.mobileap.WIFI_AP_STATE;
import com.solronix.network.API;
import com.solronix.network.Command;
import com.solronix.network.NetworkException;
import com.solronix.utils.RecoveryAlarm;

import org.json.JSONException;

/**
 * 메인 화면. 핫스팟(MobileAPConnector)과 네비게이션 연결(NetworkService)을 묶고, 리모콘을 보여 주며,
 * 설정과 운행기록 화면을 안에 띄우고, 문자 읽어 주기와 카 링크를 네비게이션에 전한다.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends ActivityGroup implements RemoteAction.ActionListener,
		RemoconView.OnViewActionClickListener, PhoneSMSListener.ActionListener, PhoneMMSListener.ActionListener {

	private static final String TAG = "MainActivity";

	public static final String BR_COMMON = "com.solronix.smartfinedrive.common.br";

	/** 구 네비게이션의 SSID 복구까지 기다리는 시간 (5초 x 9회). */
	private static final long RECOVER_WAIT_TIME = 45 * 1000;

	/**
	 * Most recently created instance, returned by getInstance. onDestroy clears it only while it
	 * still points at this activity, so a newer instance made before the old one is destroyed
	 * stays registered.
	 */
	private static volatile MainActivity mMainActivity = null;

	public static boolean mIsMainActivityRunning = false;
	/**
	 * True only between BR_COMMON_CONNECTION_COMPLETE, when it takes the device's TTS support bit,
	 * and a connection loss or destroy, which reset it.
	 */
	public static boolean mbSupportSMS_MMS = false;
	/**
	 * Hotspot configuration read on the hotspot binding thread. It is null until that thread has
	 * run.
	 */
	public static WifiConfiguration mWifiConfig = null;

	public QSRVDver mQSRVDver;
	/**
	 * Both service fields are filled by the ServiceConnections below and nulled by releaseLink or
	 * by a service disconnect.
	 */
	public MobileAPConnector mobileApConnectorService;
	public NetworkService msbNetworkService;

	private CarLinkReceiver mCarLinkReceiver;
	/**
	 * Makes exitApp run its shutdown once, even when called again by repeated ACC-off broadcasts.
	 */
	private boolean mbExit = false;

	private TextView mtvTitle;
	private TextView mtvConnecting;
	private Chronometer mChronometer;
	private FrameLayout mMainView;
	private RemoconView mRemoconView;
	private View mbtnRefresh;
	/**
	 * The embedded screen's decor view and its local activity id, which is the class name. Both
	 * are null while the remote control is showing.
	 */
	private View mChildView;
	private String mChildId;

	/**
	 * Returns null before any onCreate and after this instance's onDestroy.
	 */
	public static MainActivity getInstance() {
		return mMainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mQSRVDver = new QSRVDver(getApplicationContext());
		mMainActivity = this;
		mIsMainActivityRunning = true;
		FineRemoconApp.getApp().setMainActivity(this);

		setContentView(R.layout.main);
		mtvTitle = (TextView) findViewById(R.id.tvTitle);
		mtvConnecting = (TextView) findViewById(R.id.tv_connecting);
		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		mMainView = (FrameLayout) findViewById(R.id.mainView);
		mRemoconView = (RemoconView) findViewById(R.id.viewRemocon);
		mRemoconView.setOnActionListener(this);
		mRemoconView.setOnViewActionClickListener(this);
		mbtnRefresh = findViewById(R.id.btnRefresh);
		mbtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent("BR_TOPBAR_SEARCH"));
			}
		});
		findViewById(R.id.btnRsearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SearchAtlanActivity.class)
						.putExtra(SearchAtlanActivity.EXTRA_VOICE_RET, ""));
			}
		});
		findViewById(R.id.layout_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChild(SettingActivity.class);
			}
		});
		findViewById(R.id.btn_calendar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChild(MileageLogActivity.class);
			}
		});
		findViewById(R.id.ivTethering).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mobileApConnectorService != null) mobileApConnectorService.changeApState();
			}
		});
		// Fills the title from the stored default device before any connection exists.
		onIntroActivityClosed(null);

		registerReceiver(mCommonReceiver, new IntentFilter(BR_COMMON));
		mCarLinkReceiver = new CarLinkReceiver(this);
		IntentFilter carLinkFilter = new IntentFilter(CarLinkReceiver.BR_CL_STATUS_CHANGED);
		carLinkFilter.addAction(CarLinkReceiver.BR_CL_CONTROL_FAILED);
		registerReceiver(mCarLinkReceiver, carLinkFilter);
		// The same CarLinkReceiver gets a second filter for package-added broadcasts. A data
		// scheme on the first filter would stop data-less car-link intents from matching. One
		// unregisterReceiver in releaseLink removes both registrations.
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addDataScheme("package");
		registerReceiver(mCarLinkReceiver, packageFilter);

		// The listener objects are not kept in fields here; only this activity is handed to them
		// as the action listener.
		new PhoneSMSListener().setPhoneActionListener(this);
		new PhoneMMSListener().setPhoneActionListener(this);

		// The service is started before binding, so it outlives the unbind in releaseLink until
		// exitApp sends STOPFOREGROUND_ACTION. The bindings deliver the service objects later,
		// through mNetworkConnection and mApConnection.
		startService(new Intent(this, NetworkService.class).setAction(NetworkService.ACTION.STARTFOREGROUND_ACTION));
		bindService(new Intent(this, NetworkService.class), mNetworkConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, MobileAPConnector.class), mApConnection, Context.BIND_AUTO_CREATE);

		// A non-empty stored value overrides the build flag: "test" selects the test server and
		// any other value the normal one. Empty leaves the flag as built.
		String useTestServer = DataInstance.createInstance(getApplicationContext()).getUseTestServer();
		if (!TextUtils.isEmpty(useTestServer)) FineRemoconApp.BUILD_USE_TEST_SERVER = "test".equals(useTestServer);
		API.getFucKey(this);

		// The killed flag is set true on every start and set false only in exitApp. A process that
		// ends without exitApp therefore leaves it true.
		if (FineRemoconApp.BUILD_OPTION_SUDDEN_OFF_RECOVERY) {
			DataInstance.createInstance(getApplicationContext()).putKilled(true);
			RecoveryAlarm.setTaskKillCheckAlarm(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Does nothing if exitApp has already released the links.
		releaseLink();
		if (mMainActivity == this) {
			mMainActivity = null;
		}
		mIsMainActivityRunning = false;
		mbSupportSMS_MMS = false;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an embedded settings or log screen, and leaves the activity only when
		// none is showing.
		if (!hideChild()) {
			super.onBackPressed();
		}
	}

	/** 설정이나 운행기록 화면을 리모콘 자리에 띄운다. */
	private void showChild(Class<? extends Activity> cls) {
		// Only one embedded screen exists at a time, so the previous one is removed and destroyed
		// first.
		hideChild();
		mChildId = cls.getName();
		// The class name is the LocalActivityManager id, and hideChild passes the same id to
		// destroyActivity.
		mChildView = getLocalActivityManager().startActivity(mChildId, new Intent(this, cls)).getDecorView();
		mMainView.addView(mChildView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mRemoconView.setVisibility(View.GONE);
		// The refresh button, which broadcasts BR_TOPBAR_SEARCH, shows only over the mileage log.
		mbtnRefresh.setVisibility(cls == MileageLogActivity.class ? View.VISIBLE : View.GONE);
	}

	/** 띄운 화면을 닫고 리모콘으로 돌아간다. 띄운 화면이 없으면 false. */
	private boolean hideChild() {
		if (mChildView == null) return false;
		mMainView.removeView(mChildView);
		// Passing true finishes the child activity instead of only dropping its window.
		getLocalActivityManager().destroyActivity(mChildId, true);
		mChildView = null;
		mChildId = null;
		mRemoconView.setVisibility(View.VISIBLE);
		mbtnRefresh.setVisibility(View.GONE);
		return true;
	}

	/** 앱 전체를 닫는다: 네비게이션 연결, 서비스, 알림. 두 번 불러도 된다. */
	public void exitApp() {
		if (mbExit) return;
		mbExit = true;
		Log.d(TAG, "exitApp");

		// Disconnect must come before releaseLink, because releaseLink nulls msbNetworkService.
		if (msbNetworkService != null) {
			msbNetworkService.disconnect();
		}
		releaseLink();
		// The stop request goes through startService as an action intent, so it reaches the
		// service even after the unbind just above.
		startService(new Intent(this, NetworkService.class).setAction(NetworkService.ACTION.STOPFOREGROUND_ACTION));
		stopService(new Intent(this, MobileAPConnector.class));
		FineRemoconApp.getApp().cancelNotificationAll();
		// Clearing the killed flag and the alarm marks this shutdown as an intended exit.
		if (FineRemoconApp.BUILD_OPTION_SUDDEN_OFF_RECOVERY) {
			DataInstance.createInstance(getApplicationContext()).putKilled(false);
			RecoveryAlarm.releaseAlarm(this);
		}
		finish();
	}

	/** 받는 방송과 서비스 연결을 놓는다 (한 번만). */
	private void releaseLink() {
		// mCarLinkReceiver serves as the "still registered" marker. It is nulled below, so a
		// second call returns here. Unregistering or unbinding twice would throw.
		if (mCarLinkReceiver == null) return;
		unregisterReceiver(mCommonReceiver);
		unregisterReceiver(mCarLinkReceiver);
		mCarLinkReceiver = null;
		unbindService(mNetworkConnection);
		unbindService(mApConnection);
		msbNetworkService = null;
		mobileApConnectorService = null;
	}

	/** 구 네비게이션의 SSID 를 되돌릴 때까지 남은 시간을 보여 준다. */
	public void startCountDown() {
		mChronometer.setVisibility(View.VISIBLE);
		mChronometer.setCountDown(true);
		// Base is now plus 45 s, so the display starts at 00:45 and reaches zero 45 seconds later.
		// BR_COMMON_CONNECTION_COMPLETE stops and hides it.
		mChronometer.setBase(SystemClock.elapsedRealtime() + RECOVER_WAIT_TIME);
		mChronometer.start();
	}

	public void hideNoti(int id) {
		FineRemoconApp.getApp().cancelNotification(id);
	}

	public void showHomeLauncher() {
		FineUtil.performHomeBtn(this);
	}

	/** 네비게이션을 다시 찾는다. */
	public void restart_socket() {
		// Does nothing while the hotspot service is not bound.
		if (mobileApConnectorService != null) mobileApConnectorService.resetIp();
	}

	/** 목적지 이름을 네비게이션에 보내 이름 검색을 시킨다. */
	public void sendRemoconDest(String name) {
		if (msbNetworkService != null) msbNetworkService.putMessage(new RemoconMessage(name));
	}

	/** 기본 기기가 바뀌었을 때 다시 읽어 보여 준다. */
	public void onIntroActivityClosed(Intent data) {
		// Example: a stored name N with version V shows as "N (V)". An empty name shows the
		// no-device string instead.
		Environment environment = new Environment(this);
		String name = environment.getDefaultDeviceNAME();
		if (TextUtils.isEmpty(name)) {
			mtvTitle.setText(R.string.setting_connected_device_is_null);
		} else {
			mtvTitle.setText(name + " (" + environment.getDefaultDeviceVERSION() + ")");
		}
	}

	/** 서버에 연결된 네비게이션의 MAC 을 묻고, 받은 값을 네비게이션 MAC 으로 둔다. */
	public void requestMac() {
		// Without a stored default TID there is nothing to ask for, so no request is started.
		final String tid = new Environment(this).getDefaultDeviceTID();
		if (TextUtils.isEmpty(tid)) return;

		new Command(this) {
			@Override
			public void doAction(Bundle data) throws NetworkException, JSONException {
				MacReqData mac = MacReqFacade.getInstance().useNetworkChain(true).get(tid);
				// A null result or an empty bssid leaves the stored MAC address unchanged.
				if (mac != null && !TextUtils.isEmpty(mac.bssid)) {
					DataInstance.createInstance(getApplicationContext()).setMacAddress(mac.bssid);
				}
			}
		}.start();
	}

	@Override
	public void onActionCommand(View view, RemoteAction action) {
		// Each remote action becomes one RemoconMessage queued on the network service. Actions are
		// dropped while it is unbound.
		if (msbNetworkService != null) msbNetworkService.putMessage(new RemoconMessage(action));
	}

	/**
	 * Long clicks, the extra menu and speech recognition from the remote view do nothing on this
	 * screen.
	 */
	@Override
	public void onLongClick(View v, int requested) {
	}

	@Override
	public void onExtraMenuClick(View v) {
	}

	@Override
	public void onSpeechRecognitionClick(View v) {
	}

	@Override
	public void onPhoneSMSActionCommand(String number, String text) {
		// SMS and MMS both take the same path through sendSMS_TTS.
		sendSMS_TTS(number, text);
	}

	@Override
	public void onPhoneMMSActionCommand(String number, String text) {
		sendSMS_TTS(number, text);
	}

	/** TTS 설정이 허락하면 문자를 네비게이션이 읽어 주도록 보낸다. */
	private void sendSMS_TTS(String number, String text) {
		DataInstance dataInstance = DataInstance.createInstance(getApplicationContext());
		// Nothing is sent while the network service is unbound or while the TTS preference is off.
		if (msbNetworkService == null || !dataInstance.getTTSusePrep()) return;

		// Example: a number not in the contacts is dropped when speak-only-phonebook is on.
		// Otherwise the raw number stands in as the sender name.
		String sender = getContactName(number);
		if (sender == null) {
			if (dataInstance.getTTS_SpeakOnlyInPhoneBookPrep()) return;
			sender = number;
		}
		msbNetworkService.putSMS_TTS(new SMS_TTS_RequestMessage(sender, text));
	}

	/** 전화번호부에 있는 번호면 그 이름, 없으면 null. */
	private String getContactName(String number) {
		// An empty or null number skips the lookup and counts as an unknown sender.
		if (TextUtils.isEmpty(number)) return null;
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = null;
		try {
			// PhoneLookup matches the number against stored contacts. When several match, the
			// first row's display name is used.
			cursor = getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
					null, null, null);
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (Exception e) {
			// Any query failure is logged and treated like an unknown number.
			Log.e(TAG, "getContactName", e);
			return null;
		} finally {
			// Runs on every path, including the returns above, so the cursor is always closed once
			// opened.
			if (cursor != null) cursor.close();
		}
	}

	private void showConnectionState(String state) {
		mtvConnecting.setText(state);
	}

	private final BroadcastReceiver mCommonReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the BR_COMMON_CMD extra. A missing or unknown command is ignored.
			String cmd = intent.getStringExtra("BR_COMMON_CMD");
			if ("BR_COMMON_ACCOFF_FINISH".equals(cmd)) {
				// ACC-off shuts down the whole app through exitApp.
				exitApp();
			} else if ("BR_COMMON_NAVI_CAPTURE_DONE".equals(cmd)) {
				showCaptureNoti(intent.getStringExtra("navi_capture"));
			} else if ("BR_COMMON_HIDE_NOTI".equals(cmd)) {
				hideNoti(FineRemoconApp.NOTI_STATE);
			} else if ("BR_COMMON_CONNECTION_COMPLETE".equals(cmd)) {
				showConnectionState("연결됨");
				mChronometer.stop();
				mChronometer.setVisibility(View.GONE);
				// The TTS support flag is read from the device function table only after the
				// connection completes.
				mbSupportSMS_MMS = DeviceFunctionTable.getInstance(getApplicationContext())
						.getSupportFunctions()[DeviceFunctionTable.TTS];
				new HistoryManager(MainActivity.this).updateSendFailedPOI();
			} else if ("BR_COMMON_CONNECTION_LOST".equals(cmd)) {
				showConnectionState("연결 끊김");
				mbSupportSMS_MMS = false;
			} else if ("BR_COMMON_RECONNECTING".equals(cmd)) {
				showConnectionState("다시 연결하는 중");
			}
		}
	};

	private void showCaptureNoti(String path) {
		Intent intent = new Intent(this, MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity forward when the notification is
		// tapped, instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("네비게이션 화면을 저장했습니다.")
				.setContentText(path)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		FineRemoconApp.getApp().notification(FineRemoconApp.NOTI_NAVI_CAPTURE, notification);
	}

	private final ServiceConnection mNetworkConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast to NetworkService.Binder requires the service to run in this process.
			msbNetworkService = ((NetworkService.Binder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			msbNetworkService = null;
		}
	};

	private final ServiceConnection mApConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Publishes the service to the field and keeps a final local copy for the thread
			// below.
			final MobileAPConnector ap = mobileApConnectorService = ((MobileAPConnector.Binder) service).getService();
			// 인트로에서 보여 준 핫스팟 이름으로 바꾸고, 설정이 켜져 있으면 핫스팟을 켠다 (재시도가 있어 메인 스레드 밖에서).
			new Thread(new Runnable() {
				@Override
				public void run() {
					MobileAPConnector.changeApNamePwd(getApplicationContext());
					mWifiConfig = ap.getWifiApConfiguration();
					// The hotspot is switched on only when the auto-on preference is set and it is
					// not already enabled.
					if (DataInstance.createInstance(getApplicationContext()).getHotSpotAutoOnPrep()
							&& ap.getWifiApState() != WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
						ap.setWifiApEnabled(true);
					}
				}
			}).start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mobileApConnectorService = null;
		}
	};
}
