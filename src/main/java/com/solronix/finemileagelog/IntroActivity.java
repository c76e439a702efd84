/*
 * Runs the app's first-run screen. After a one-second delay it checks the write-settings and
 * runtime permissions, then either goes straight to the main screen or walks the user through
 * terms agreement, navigation model choice and a hotspot preview. All pages sit in one layout, and
 * setViewMode shows at most one of them by toggling visibility, while button listeners move
 * between modes. The Handler orders the startup steps through three message codes. Its finish step
 * stores the intro-done flag, resolves a Google account from the device or through the account
 * picker, and starts MainActivity.
 */
package com.solronix.finemileagelog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.common.FineUtil;
import com.solronix.common.PrefUtil;
import com.solronix.finemileagelog.model.connect.NaviInfo;
import com.google.android.gms.common.AccountPicker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class IntroActivity extends Activity{
	/**
	 * Log tag taken from the runtime class name, so log lines carry the simple class name.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Set to this activity in onCreate, so dialogs, URL opening and system services use an
	 * activity context.
	 */
	private Context mContext;

	/**
	 * Intro background image; init_Welcome_UI swaps its background once the welcome pages are set
	 * up.
	 */
	private ImageView mivIntroBg;	// 배경창.

	private TextView mtvModelName;
	private TextView mtvSsidPwd;
	private TextView mtvWel4Err;
	private TextView mtvSorryModelName;

	/**
	 * Page containers shown and hidden by setViewMode; they are looked up in onCreate, so
	 * MODE_INIT can hide them before init_Welcome_UI runs.
	 */
	private RelativeLayout mrlWelcome1;
	private RelativeLayout mrlWelcome1_1;
	private RelativeLayout mrlWelcome2;
	private LinearLayout mllWelcome3;
	private RelativeLayout mrlWelcome4;
	private FrameLayout mflWelcome4BoxLayout;
	private RelativeLayout mrlWaitUpdate;

	private ImageView mivWel4Box;

	private Button mbtnWel1_next;
	private Button mbtnWel1_1_use;
	private Button mbtnWel1_1_notuse;
	private Button mbtnWel2_next;
	private Button mbtnWel2_howto;
	private Button mbtnWel2_select;
	private Button mbtnWel3_back;
	private Button mbtnWel4_prev;
	private Button mbtnWel4_done;
	private Button mbtnWel4_detail;
	private Button mbtnWaitUpdate;


	private RelativeLayout mrlWelcomeSorry;
	private RelativeLayout mrlAgreement;

	private static final String URL_HOWTO = "http://cdn.example/guide/findingmodel.jpg";
	private static final String URL_DETAIL = "http://cdn.example/guide/detail.jpg";


	private Button mbtnSorryPrev;
	private Button mbtnSorryDone;

	private WebView mWebView;
	private CheckBox mcbAll;
	private Button mbtnAgree;
	private Button mbtnDisAgree;

	/**
	 * Runs the startup steps in order: HND_INIT checks permissions, HND_WELCOME opens the first
	 * welcome page, and HND_FINISH leaves for the main screen. Each step is posted with a delay or
	 * sent from a button, so every step runs on the thread that built the activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			switch (msg.what) {
			case HND_INIT:
				try{
					// On API 23 and later the app first needs the write-system-settings grant.
					// Without it, a dialog finishes this activity and opens the settings page.
					// Only once it is granted are the runtime permissions checked. Older devices
					// go straight to agreementCheck.
					if (Build.VERSION.SDK_INT >= 23) {
						boolean auth = Settings.System.canWrite(getApplicationContext());
						if (!auth) {
							showOpenPermissionAlertDialog("파인운행기록부", "앱 사용을 위해, 휴대기기의 시스템 설정 수정에 대한 권한이 필요합니다. 시스템 설정화면으로 이동합니다.");
						} else {
							checkPermissionsForAboveMarshmallow();
						}
                    } else {
						agreementCheck();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case HND_WELCOME:
				// MODE_INIT hides every page before init_Welcome_UI binds the buttons and text
				// views. Later modes such as MODE_WELCOME_4 and MODE_SORRY use those text views,
				// so this order must stay.
				setViewMode(MODE_INIT);
				init_Welcome_UI();
				setViewMode(MODE_WELCOME_1);
				break;
			case HND_FINISH:
				DataInstance di = DataInstance.createInstance(getApplicationContext());
				// The intro-done flag is stored before the account check. If the account picker is
				// shown instead, a later launch still goes straight to HND_FINISH.
				di.putNomoreIntro(true);
				// accountCheck returns false when it has launched the account picker;
				// onActivityResult then starts MainActivity, so this branch must not also start
				// it.
				if( accountCheck() ) {
					Intent intent = new Intent(IntroActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			}
		}
	};

	/**
	 * Returns true and stores the name when getGoogleAccount finds a non-empty account. Otherwise
	 * it starts the account picker with ACCOUNT_PICK and returns false, and the result arrives in
	 * onActivityResult.
	 */
	private boolean accountCheck() {
		String account = getGoogleAccount();
		if( account!=null && account.length()>0 ) {
			DataInstance di = DataInstance.createInstance(getApplicationContext());
			di.putAccount(account);
			Log.d(TAG, "Account Name : "+ account);
			return true;
		} else {
			Intent intent = AccountPicker.newChooseAccountIntent(null, null,
					null,
					false, null, null, null, null);
			Log.d(TAG, "start Account Picker");
			startActivityForResult(intent, ACCOUNT_PICK);
		}
		return false;
	}

	/**
	 * Returns the name of the first device account that matches the e-mail pattern. If none
	 * matches, it falls back to the account stored earlier in DataInstance, which may itself be
	 * null or empty.
	 */
	protected String getGoogleAccount()
	{
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
		Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				return account.name;
			}
		}
		DataInstance di = DataInstance.createInstance(getApplicationContext());
		return di.getAccount();
	}

	/**
	 * Request code linking the account picker launch in accountCheck to its result in
	 * onActivityResult.
	 */
	private static final int ACCOUNT_PICK = 10;

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Every account-picker result ends with finish(). A valid name also stores the account and
		// opens MainActivity. A cancel shows a toast asking for a proper Google account. An OK
		// result with no name only logs.
		if (requestCode == ACCOUNT_PICK) {
			if (resultCode == RESULT_OK) {
				try {
					// A result with no extras throws here; the catch logs it, and the finish()
					// below still runs.
					String accountName = intent.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
					if( accountName!=null ) {
						Log.d(TAG, "start Account Picker accountName : "+accountName);
						DataInstance di = DataInstance.createInstance(getApplicationContext());
						di.putAccount(accountName);
						startActivity(new Intent(this, MainActivity.class));
						finish();
					} else {
						Log.d(TAG, "start Account Picker : accountName is null");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), "올바른 구글 계정을 선택해 주세요.", Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.intro);

		mivIntroBg 				= (ImageView) findViewById(R.id.intro_bg);
		mrlWelcome1 			= (RelativeLayout) findViewById(R.id.intro_welcome1);
		mrlWelcome1_1 			= (RelativeLayout) findViewById(R.id.intro_welcome1_1);
		mrlWelcome2 			= (RelativeLayout) findViewById(R.id.intro_welcome2);
		mllWelcome3 			= (LinearLayout) findViewById(R.id.intro_welcome3);
		mrlWelcome4 			= (RelativeLayout) findViewById(R.id.intro_welcome4);
		mrlAgreement 			= (RelativeLayout) findViewById(R.id.intro_agrement);
		mflWelcome4BoxLayout 	= (FrameLayout)findViewById(R.id.intro_welcome4_box_layout);

		mrlWelcomeSorry 		= (RelativeLayout) findViewById(R.id.intro_welcome_sorry);
		mrlWaitUpdate 			= (RelativeLayout) findViewById(R.id.intro_wait_update);

		mivWel4Box 				= (ImageView) findViewById(R.id.intro_welcome4_box);

		// Starts the startup chain after SHOW_INTRO_TIME (1000 ms), so the intro background stays
		// visible for at least a second.
		mHandler.sendEmptyMessageDelayed(HND_INIT, SHOW_INTRO_TIME);
	}

	/**
	 * An empty default device TID sends a first-time user to the welcome pages, unless the
	 * intro-done flag is already set. A non-empty TID, or the flag, goes to HND_FINISH. Both paths
	 * wait another SHOW_INTRO_TIME.
	 */
	private void agreementCheck() {
		DataInstance di = DataInstance.createInstance(getApplicationContext());
		if(new Environment(mContext).getDefaultDeviceTID().length()==0) {
			if(di.getNomoreIntro()) {
				mHandler.sendEmptyMessageDelayed(HND_FINISH, SHOW_INTRO_TIME);
			} else {
				mHandler.sendEmptyMessageDelayed(HND_WELCOME, SHOW_INTRO_TIME);
			}
		} else {
			mHandler.sendEmptyMessageDelayed(HND_FINISH, SHOW_INTRO_TIME);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Records the mode in the static VIEW_MODE and sets each page container to VISIBLE or GONE.
	 * Every page mode shows one container, and MODE_INIT hides them all. A new page needs a
	 * visibility line in every case.
	 */
	private void setViewMode (int viewMode) {
		VIEW_MODE = viewMode;
		switch(VIEW_MODE){
			case MODE_INIT:
				mrlWelcome1.setVisibility(View.GONE);
				mrlWelcome1_1.setVisibility(View.GONE);
				mrlWelcome2.setVisibility(View.GONE);
				mllWelcome3.setVisibility(View.GONE);
				mrlWelcome4.setVisibility(View.GONE);
				mrlAgreement.setVisibility(View.GONE);
				mrlWelcomeSorry.setVisibility(View.GONE);
				mrlWaitUpdate.setVisibility(View.GONE);
				break;
			case MODE_WELCOME_1:
				mrlWelcome1.setVisibility(View.VISIBLE);
				mrlWelcome1_1.setVisibility(View.GONE);
				mrlWelcome2.setVisibility(View.GONE);
				mllWelcome3.setVisibility(View.GONE);
				mrlWelcome4.setVisibility(View.GONE);
				mrlAgreement.setVisibility(View.GONE);
				mrlWelcomeSorry.setVisibility(View.GONE);
				mrlWaitUpdate.setVisibility(View.GONE);
				break;
			case MODE_WELCOME_2:
				mrlWelcome1.setVisibility(View.GONE);
				mrlWelcome1_1.setVisibility(View.GONE);
				mrlWelcome2.setVisibility(View.VISIBLE);
				mllWelcome3.setVisibility(View.GONE);
				mrlWelcome4.setVisibility(View.GONE);
				mrlAgreement.setVisibility(View.GONE);
				mrlWelcomeSorry.setVisibility(View.GONE);
				mrlWaitUpdate.setVisibility(View.GONE);
				break;
			case MODE_WELCOME_3:
				mrlWelcome1.setVisibility(View.GONE);
				mrlWelcome1_1.setVisibility(View.GONE);
				mrlWelcome2.setVisibility(View.GONE);
				mllWelcome3.setVisibility(View.VISIBLE);
				mrlWelcome4.setVisibility(View.GONE);
				mrlAgreement.setVisibility(View.GONE);
				mrlWelcomeSorry.setVisibility(View.GONE);
				mrlWaitUpdate.setVisibility(View.GONE);
				break;
			case MODE_WELCOME_4:
				mrlWelcome1.setVisibility(View.GONE);
				mrlWelcome1_1.setVisibility(View.GONE);
				mrlWelcome2.setVisibility(View.GONE);
				mllWelcome3.setVisibility(View.GONE);
				mrlWelcome4.setVisibility(View.VISIBLE);
				mrlAgreement.setVisibility(View.GONE);
				mrlWelcomeSorry.setVisibility(View.GONE);
				mrlWaitUpdate.setVisibility(View.GONE);

				// mstrModelName is set when a list item is picked, and the next button stays
				// disabled until then, so a name is present by the time this mode is reached.
				mtvModelName.setText(mstrModelName);
				// The hotspot box is filled in only for the first five list entries (index 0 to
				// 4). Later models that still reach this page get the box hidden.
				if(mnModelIdx<=4){
					// 핫스팟 설정은 숨겨진 API라 리플렉션으로 읽는다.
                    WifiManager wifimanager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiConfiguration wificonfiguration = null;
                    try {
                        Method method = wifimanager.getClass().getMethod("getWifiApConfiguration");
                        wificonfiguration = (WifiConfiguration) method.invoke(wifimanager);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // When the hotspot configuration can't be read, the SSID-change flag is
                    // cleared and the error box is shown. The early return skips the box layout's
                    // visibility update at the end of this case.
                    if(wificonfiguration == null) {
						DataInstance di = DataInstance.createInstance(getApplicationContext());
						di.putSsidChange(false);
						mtvWel4Err.setText("확인 불가");
						mivWel4Box.setBackgroundResource(R.drawable.welcome4_err_box);
						mtvWel4Err.setVisibility(View.VISIBLE);
						mtvSsidPwd.setVisibility(View.INVISIBLE);
						mbtnWel4_detail.setVisibility(View.INVISIBLE);
						return;
					}
					// Current hotspot SSID and pre-shared key, shown above the values the app will
					// set.
					String strOld = "기존 : " + wificonfiguration.SSID +" / "+wificonfiguration.preSharedKey;

					TelephonyManager tMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
					String phoneNumber = null;
					try {
						phoneNumber = tMgr.getLine1Number();	// 전화번호
						// The new SSID is built from the last four digits of the line number (for a
						// number ending in 1234, SmartFine1234); the password is the app's random key.
						if(phoneNumber!=null && phoneNumber.length() >= 4) {
							phoneNumber = phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length());
							String strChange = "변경 : SmartFine" + phoneNumber + " / " + DataInstance.createInstance(getApplicationContext()).getApKey();
							mtvSsidPwd.setText(strOld + "\n" + strChange);
							mivWel4Box.setBackgroundResource(R.drawable.welcome4_box);
							mtvWel4Err.setVisibility(View.INVISIBLE);
							mtvSsidPwd.setVisibility(View.VISIBLE);
							mbtnWel4_detail.setVisibility(View.VISIBLE);
						}else{
							DataInstance di = DataInstance.createInstance(getApplicationContext());
							di.putSsidChange(false);
							mtvWel4Err.setText(wificonfiguration.SSID +" / "+wificonfiguration.preSharedKey);
							mivWel4Box.setBackgroundResource(R.drawable.welcome4_err_box);
							mtvWel4Err.setVisibility(View.VISIBLE);
							mtvSsidPwd.setVisibility(View.INVISIBLE);
							mbtnWel4_detail.setVisibility(View.INVISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					mflWelcome4BoxLayout.setVisibility(View.VISIBLE);
				}else{
					mflWelcome4BoxLayout.setVisibility(View.INVISIBLE);
				}
				break;
			// Terms page. The agree button stays disabled until the check-all box is ticked.
			case MODE_AGREEMENT:
				mrlWelcome1.setVisibility(View.GONE);
				mrlWelcome1_1.setVisibility(View.GONE);
				mrlWelcome2.setVisibility(View.GONE);
				mllWelcome3.setVisibility(View.GONE);
				mrlWelcome4.setVisibility(View.GONE);
				mrlAgreement.setVisibility(View.VISIBLE);
				mrlWelcomeSorry.setVisibility(View.GONE);
				mrlWaitUpdate.setVisibility(View.GONE);
				break;
			// The sorry page repeats the chosen model name, using the text view bound in
			// init_Welcome_UI.
			case MODE_SORRY:
				mtvSorryModelName.setText(mstrModelName);
				mrlWelcome1.setVisibility(View.GONE);
				mrlWelcome1_1.setVisibility(View.GONE);
				mrlWelcome2.setVisibility(View.GONE);
				mllWelcome3.setVisibility(View.GONE);
				mrlWelcome4.setVisibility(View.GONE);
				mrlAgreement.setVisibility(View.GONE);
				mrlWelcomeSorry.setVisibility(View.VISIBLE);
				mrlWaitUpdate.setVisibility(View.GONE);
				break;
			case MODE_WELCOME_1_1:
				mrlWelcome1.setVisibility(View.GONE);
				mrlWelcome1_1.setVisibility(View.VISIBLE);
				mrlWelcome2.setVisibility(View.GONE);
				mllWelcome3.setVisibility(View.GONE);
				mrlWelcome4.setVisibility(View.GONE);
				mrlAgreement.setVisibility(View.GONE);
				mrlWelcomeSorry.setVisibility(View.GONE);
				mrlWaitUpdate.setVisibility(View.GONE);
				break;
			case MODE_WAIT_UPDATE:
				mrlWelcome1.setVisibility(View.GONE);
				mrlWelcome1_1.setVisibility(View.GONE);
				mrlWelcome2.setVisibility(View.GONE);
				mllWelcome3.setVisibility(View.GONE);
				mrlWelcome4.setVisibility(View.GONE);
				mrlAgreement.setVisibility(View.GONE);
				mrlWelcomeSorry.setVisibility(View.GONE);
				mrlWaitUpdate.setVisibility(View.VISIBLE);
				break;
		}
	}

	//========================================================================
	// Intro Welcome types.
	private static final int HND_INIT = 2;
	/**
	 * Handler message codes; they must stay distinct for the switch in handleMessage.
	 */
	private static final int HND_WELCOME = 1;
	private static final int HND_FINISH = 0;
	/**
	 * Page modes; each value selects one case in setViewMode and must stay unique.
	 */
	private static final int MODE_INIT = 0;
	private static final int MODE_WELCOME_1 = 1;
	private static final int MODE_WELCOME_2 = 2;
	private static final int MODE_WELCOME_3 = 3;
	private static final int MODE_WELCOME_4 = 4;

	private static final int MODE_WELCOME_1_1 = 7;
	private static final int MODE_WAIT_UPDATE = 8;

	private static final int MODE_AGREEMENT = 5;
	private static final int MODE_SORRY = 6;
	/**
	 * Static, so the last mode set is shared by every instance of this activity in the process.
	 */
	private static int VIEW_MODE;

	// Intro 페이지 표시시간.
	private static final int SHOW_INTRO_TIME = 1000;

	/**
	 * Welcome 페이지들 버튼 이벤트 연결 처리.
	 */
	private void init_Welcome_UI(){
		// ====================================
		// Welcome-1 페이지 버튼 이벤트.
		mivIntroBg.setBackgroundResource(R.drawable.bg_box);


		// 동의하고 시작하기.
		mbtnWel1_next = (Button)findViewById(R.id.intro_welcome1_btn_next);
		// Page 1 leads to the terms page; the user sees the model pages only after agreeing.
		mbtnWel1_next.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				setViewMode(MODE_AGREEMENT);
			}
		});

		// 동의하고 시작하기.
		mbtnWel1_1_use = (Button)findViewById(R.id.intro_welcome1_1_btn_use);
		mbtnWel1_1_use.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				setViewMode(MODE_WELCOME_2);
			}
		});

		// 동의하지 않고 시작하기.
		mbtnWel1_1_notuse = (Button)findViewById(R.id.intro_welcome1_1_btn_notuse);
		// Declining goes to the wait-update page, whose finish button clears the intro-done flag
		// so the intro appears again on the next launch.
		mbtnWel1_1_notuse.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				setViewMode(MODE_WAIT_UPDATE);
			}
		});

		// ====================================
		// Welcome-2 페이지 버튼 이벤트.
		mbtnWel2_next = (Button)findViewById(R.id.intro_welcome2_btn_next);
		// Disabled until a model is picked in the list, so page 4 never opens without a model name
		// or index.
		mbtnWel2_next.setEnabled(false);
		mbtnWel2_next.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// The list has eleven entries: the first eight (index 0 to 7) go to the hotspot
				// page, and the last three (index 8 to 10) go to the sorry page.
				if(mnModelIdx<8){
					setViewMode(MODE_WELCOME_4);
				}else{
					setViewMode(MODE_SORRY);
				}
			}
		});


		// ====================================
		mbtnWel2_howto = (Button)findViewById(R.id.intro_welcome2_btn_howto);
		mbtnWel2_howto.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				try{
					FineUtil.openURL(mContext, URL_HOWTO);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		// ====================================
		mbtnWel2_select = (Button)findViewById(R.id.intro_welcome2_btn_select);
		mbtnWel2_select.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				setViewMode(MODE_WELCOME_3);
			}
		});

		// ====================================
		mbtnWel3_back = (Button)findViewById(R.id.intro_welcome3_btn_prev);
		mbtnWel3_back.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				setViewMode(MODE_WELCOME_2);
			}
		});

		// ====================================
		mbtnWel4_prev = (Button)findViewById(R.id.intro_welcome4_btn_prev);
		mbtnWel4_prev.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				setViewMode(MODE_WELCOME_2);
			}
		});

		// ====================================
		mbtnWel4_done = (Button)findViewById(R.id.intro_welcome4_btn_done);
		mbtnWel4_done.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// Sent without delay; the HND_FINISH case stores the intro-done flag and moves on
				// to the account check.
				mHandler.sendEmptyMessage(HND_FINISH);
			}
		});
		// ====================================
		// 자세히 help page.
		mbtnWel4_detail = (Button)findViewById(R.id.intro_welcome4_btn_detail);
		mbtnWel4_detail.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				try{
					FineUtil.openURL(mContext, URL_DETAIL);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		mbtnWaitUpdate = (Button)findViewById(R.id.intro_welcome_wait_update_finish);
		mbtnWaitUpdate.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// Clearing the flag means agreementCheck shows the welcome pages again on the next
				// start, as long as the device TID is still empty.
				final DataInstance di = DataInstance.createInstance(getApplicationContext());
				di.putNomoreIntro(false);
		        finish();
			}
		});

		// ====================================
		mtvModelName = (TextView)findViewById(R.id.intro_welcome4_model_name);
		mtvSsidPwd = (TextView)findViewById(R.id.intro_welcome4_ssid);
		mtvWel4Err = (TextView)findViewById(R.id.intro_welcome4_fail);
		// ====================================
		mtvSorryModelName = (TextView)findViewById(R.id.intro_welcome_sorry_model_name);
		mbtnSorryPrev = (Button)findViewById(R.id.intro_welcome_sorry_btn_prev);
		mbtnSorryPrev.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				setViewMode(MODE_WELCOME_2);
			}
		});
		// ====================================
		mbtnSorryDone = (Button)findViewById(R.id.intro_welcome_sorry_btn_done);
		mbtnSorryDone.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// Leaves the intro without storing the intro-done flag or an account.
				finish();
			}
		});
		// The agreement page and the model list are bound here as well, so all welcome-page views
		// are ready once HND_WELCOME finishes.
		init_AgreementUI();
		init_ListView();

	}
	// 이용약관들 표시 WebView
	private void init_AgreementUI(){
		mWebView = (WebView)findViewById(R.id.webAgreement);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				// webViewLoadCount starts at 0 and goes up before each reload, so reloads happen
				// while it reads 0, 1, 2 and 3. That allows four retries after the first load
				// fails, and further errors are ignored.
				if(webViewLoadCount <= 3){
					webViewLoadCount++;
					String url = "http://terms.example/terms_for_company.html";
					mWebView.loadUrl(url);
				}
			}
		});

		String url = "http://terms.example/terms_for_company.html";
		mWebView.loadUrl(url);

		mcbAll = (CheckBox)findViewById(R.id.check_allow_all);
		mcbAll.setClickable(true);
		// The checkbox alone gates the agree button: ticking it enables the button and sets the
		// active background, and unticking disables it again.
		mcbAll.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				if(mcbAll.isChecked()) {
					mbtnAgree.setEnabled(true);
					mbtnAgree.setBackgroundResource(R.drawable.selector_popup_yes);
				} else {
					mbtnAgree.setEnabled(false);
					mbtnAgree.setBackgroundResource(R.drawable.tap_off);
				}
			}
		});

		mbtnAgree = (Button)findViewById(R.id.intro_agreement_btn_yes);
		mbtnAgree.setClickable(true);
		mbtnAgree.setEnabled(false);
		mbtnAgree.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				DataInstance di = DataInstance.createInstance(getApplicationContext());
				// Stores the terms agreement in DataInstance before moving on to the model-use
				// question page.
				di.setAgreement1602(true);
				setViewMode(MODE_WELCOME_1_1);
			}
		});
		mbtnDisAgree = (Button)findViewById(R.id.intro_agreement_btn_no);
		mbtnDisAgree.setClickable(true);
		mbtnDisAgree.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// 아니오.
				finish();
			}
		});

		// setChecked does not fire the click listener, so the agree button stays disabled as set
		// above.
		mcbAll.setChecked(false);
	}

	/**
	 * List index of the chosen model; the next button and the hotspot page both read it.
	 */
	private int mnModelIdx;
	private String mstrModelName;
	/**
	 * Static flag set when one of the first six models is picked; nothing in this class sets it
	 * back to false.
	 */
	public static boolean mbNewNavi = false;


	/***************************************************************************************************
	 * welcome 3
	 */
	private ArrayAdapter<String> mDeviceListAdapter;
	private ListView mlvDeviceList;
	/**
	 * Fills the model list with fixed labels. The order matters, because onItemClick and the next
	 * button choose behavior by position, not by label.
	 */
	private void init_ListView(){
		mlvDeviceList = (ListView)findViewById(R.id.intro_welcome3_list);
		mDeviceListAdapter = new ArrayAdapter<String>(this, R.layout.model_select_list_item);
		mDeviceListAdapter.add("BF MAX");
		mDeviceListAdapter.add("G1.0");
		mDeviceListAdapter.add("BF700");
		mDeviceListAdapter.add("iQ IoT 1.0 시리즈");
		mDeviceListAdapter.add("iQ 3 시리즈");
		mDeviceListAdapter.add("MONSTER 3");
		mDeviceListAdapter.add("iQ 3D 7000 시리즈");



		mDeviceListAdapter.add("BF500/BF550");
		mDeviceListAdapter.add("BF500G/BF500G Digital");

		mDeviceListAdapter.add("기타 파인드라이브 내비게이션");
		mDeviceListAdapter.add("없음");
		mlvDeviceList.setAdapter(mDeviceListAdapter);
		mlvDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to 5 turn on the SSID change and mark a new navigation unit. Any
				// other position turns the SSID change off.
				if(position<=5){
					DataInstance di = DataInstance.createInstance(getApplicationContext());
					di.putSsidChange(true);
					mbNewNavi = true;
				}else{
					DataInstance di = DataInstance.createInstance(getApplicationContext());
					di.putSsidChange(false);
				}
				mnModelIdx = position;
				// The label is saved for the hotspot and sorry pages and also replaces the select
				// button's text, so the user sees their choice on page 2.
				mstrModelName = mDeviceListAdapter.getItem(position);
				mbtnWel2_select.setText(mstrModelName);

				mbtnWel2_next.setEnabled(true);
				mbtnWel2_next.setBackgroundResource(R.drawable.selector_popup_yes);

				setViewMode(MODE_WELCOME_2);
			}
		});
	}

	protected ArrayList<NaviInfo> naviInfoList;
	protected int webViewLoadCount;
	/**
	 * Strips dots and whitespace and parses the digits, so "1.2.3" gives 123. An empty string, or
	 * one with any non-digit such as "1.2a", gives -1. A digit run too long for int makes parseInt
	 * throw NumberFormatException.
	 */
	private static int getVersionNum(String sVersion) {
		if (TextUtils.isEmpty(sVersion)) { return -1; }

		sVersion = sVersion.replaceAll("\\.", "").trim();
		if (TextUtils.isDigitsOnly(sVersion)) {
			return Integer.parseInt(sVersion);
		} else {
			return -1;
		}
	}


	/**
	 * Non-cancelable dialog; OK sets RESULT_CANCELED and finishes the activity.
	 */
	public void showMessageAndFinish(String errorMsg) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setCancelable(false);
		alertBuilder.setMessage(errorMsg);
		alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		alertBuilder.show();
	}

	/**
	 * Both buttons call dialog.cancel(), which triggers the cancel listener. So either choice sets
	 * RESULT_CANCELED and finishes the activity, and the positive button also opens the wireless
	 * settings screen.
	 */
	public void showMessageAndGoSetting(String errorMsg) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(errorMsg);
		alertBuilder.setPositiveButton(R.string.dialog_button_positive, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
			}
		});
		alertBuilder.setNegativeButton(R.string.dialog_button_negative, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		alertBuilder.show();
	}


	/**
	 * Reads the setting flag, defaulting to true when it has never been stored.
	 */
	public static boolean isSafeCoinAuto() {
		return PrefUtil.getInstance(PrefUtil.PrefType.PREF_SETTING).getBoolean("SAFECOIN_AUTO", true);
	}

	/**
	 *  간편등록을 위한 사전 매뉴얼 보여주기.
	 */
	public static boolean isSafeCoinManuallyOld() {
		// Defaults to true when the key is absent from the settings preferences.
		return PrefUtil.getInstance(PrefUtil.PrefType.PREF_SETTING).getBoolean("SAFECOIN_MANUAL_OLD", true);
	}

	/**
	 * Permissions the app asks for, the subset not yet granted, and the subset still denied after
	 * the request.
	 */
	ArrayList<String> permissions = new ArrayList<>();
	ArrayList<String> permissionsToRequest;
	ArrayList<String> permissionsRejected = new ArrayList<>();
	private final static int ALL_PERMISSIONS_RESULT = 101;

	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermissionsForAboveMarshmallow() {
		permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissions.add(android.Manifest.permission.CAMERA);
		permissions.add(android.Manifest.permission.READ_PHONE_STATE);
		permissions.add(android.Manifest.permission.INTERNET);
		permissions.add(android.Manifest.permission.CHANGE_WIFI_STATE);
		permissions.add(android.Manifest.permission.ACCESS_WIFI_STATE);
		permissions.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
		permissions.add(android.Manifest.permission.CHANGE_NETWORK_STATE);
		permissions.add(android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
		permissions.add(android.Manifest.permission.DISABLE_KEYGUARD);
		permissions.add(android.Manifest.permission.BLUETOOTH);
		permissions.add(android.Manifest.permission.BLUETOOTH_ADMIN);
		permissions.add(android.Manifest.permission.GET_ACCOUNTS);
		permissionsToRequest = findUnAskedPermissions(permissions);
		Log.e(TAG, "## permissionsToRequest.size() : " + permissionsToRequest.size());
		if (permissionsToRequest.size() > 0) {
			showAlert(this,getString(R.string.permission_notice_title) ,getString(R.string.permission_notice), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
							ALL_PERMISSIONS_RESULT);
				}
			}, false);
		} else {
			agreementCheck();
		}

	}


	/**
	 * Returns the permissions from the list that hasPermission reports as not granted, keeping the
	 * list order.
	 */
	private ArrayList findUnAskedPermissions(ArrayList<String> wanted) {
		ArrayList result = new ArrayList();
		for (String perm : wanted) {
			if (!hasPermission(perm)) {
				result.add(perm);
			}
		}
		return result;
	}

	/**
	 * Only checks against the system on API 23 and later; on older versions every permission
	 * counts as granted.
	 */
	private boolean hasPermission(String permission) {
		if (canAskPermission() && Build.VERSION.SDK_INT>=23) {
			Log.e(TAG, "## " + permission + " : " +  checkSelfPermission(permission));
			return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		}
		return true;
	}

	/**
	 * True from API 23 (Marshmallow) on, the first level with runtime permission requests.
	 */
	private boolean canAskPermission() {
		return(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		// Each permission in the last request is checked again. If all are granted, the flow
		// continues to agreementCheck. If the system would show a rationale for the first denied
		// one, a dialog can repeat the request. Otherwise the intro stays on screen with no
		// further step.
		switch (requestCode) {
			case ALL_PERMISSIONS_RESULT:
				Log.d(TAG, "onRequestPermissionsResult");
				permissionsRejected.clear();
				for (String perms : permissionsToRequest) {
					if (!hasPermission(perms)) {
						permissionsRejected.add(perms);
					}
				}

				if (permissionsRejected.size() > 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
							showMessageOKCancel("모든 권한을 허용해주세요.",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
										}
									});
							return;
						}
					}
				} else {
					Log.d(TAG, "No rejected permissions.");
					agreementCheck();
				}
				break;
		}
	}

	/**
	 * Shows a dialog with a single confirm button; isCancel decides whether back or an outside tap
	 * can dismiss it.
	 */
	protected void showAlert(Context context, String title, String msg, DialogInterface.OnClickListener listener, boolean isCancel){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setPositiveButton("확인", listener);
		alertDialog.setCancelable(isCancel);
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.show();
	}


	// 권한설정화면 열기
	private AlertDialog mAlertDialog;
	/**
	 * Any earlier dialog is dismissed first, so at most one of these is on screen. Confirming
	 * finishes the activity before opening the write-settings screen, so the user returns to a
	 * fresh launch rather than this screen.
	 */
	private void showOpenPermissionAlertDialog(final String title, final String msg) {
		dismissDialog();
		mAlertDialog = new AlertDialog.Builder(IntroActivity.this).setTitle(title).setMessage(msg)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						finish();
						openAndroidPermissionsMenu();
					}
				}).setCancelable(false).show();
	}
	private void dismissDialog() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}
	@TargetApi(Build.VERSION_CODES.M)
	private void openAndroidPermissionsMenu() {
		// The package URI opens the write-settings page for this app only.
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}

	/**
	 * OK runs the given listener; Cancel has no listener and only closes the dialog.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(IntroActivity.this)
				.setMessage(message)
				.setPositiveButton("확인", okListener)
				.setNegativeButton("취소", null)
				.create()
				.show();
	}


	@Override
	public void onBackPressed() {
		// Back presses are ignored, so the intro can be left only through its own buttons and
		// flow.
		return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
