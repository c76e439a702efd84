/*
 * Settings screen that loads stored preferences into checkboxes, saves each change back through
 * DataInstance, reports a screen index through API.sendScreenIndex, and shows the phone hotspot's
 * SSID and password. onCreate registers a broadcast receiver, builds the views in initView, then
 * runs init, which sets checkbox states from storage before attaching listeners, so the first fill
 * does not write anything back. A connection-complete broadcast runs init again; by then listeners
 * are attached and fire for any box whose stored value differs from its current state. Hotspot
 * details are read through reflection in setApInfo, which runs on onStart, after a password change
 * and three seconds after an SSID change via mHandler. Some boxes are linked: power-connect with
 * auto-start block, and TTS use with phonebook-only TTS.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import com.solronix.common.DeviceFunctionTable;
import com.solronix.common.QSRVDver;
import com.solronix.finemileagelog.wifi.Wifi;
import com.solronix.mobileap.MobileAPConnector;
import com.solronix.network.API;

public class SettingActivity extends Activity implements OnClickListener {

	private final static String TAG = "SettingActivity";

	/**
	 * What code of the mHandler message that makes the UI thread re-read and redisplay the hotspot
	 * configuration.
	 */
	private final static int MSG_REFRESH_AP_INFO 	= 0;

	/**
	 * Preference store backing every checkbox; assigned in initView, so listeners and initUiState
	 * depend on initView having run first.
	 */
	private DataInstance _dataInstance 	= null;
	
	private Environment mEnvironment;

	private TextView _tvMobileAPTitle 	= null;
	private TextView _tvMobileAP 		= null;

	private TextView mtvMobileAPpassTitle	= null;
	private TextView _tvMobileAPpass 	= null;

	private TextView mtvShowAPpass			= null;
	private CheckBox mcbShowAPpass			= null;

	private CheckBox _cbPowerConn 		= null;
	private CheckBox _cbBTDeviceConn 	= null;
	private CheckBox mcbSsidChange		= null;
	private CheckBox _cbSetAutoMute 	= null;
	private CheckBox mcbNumLock 		= null;
	private CheckBox mcbScreenOffLock	= null;

	private RelativeLayout mrlBTDeviceCon	= null;
	private RelativeLayout mrlBtOff	= null;
	private RelativeLayout mrlPowerCon	= null;
	private RelativeLayout mrlblockAutoOn	= null;
	private RelativeLayout mrlSsidChange	= null;
	private RelativeLayout mrHotspotAutoOn	= null;
	private RelativeLayout mrNumLockEnable	= null;
	private RelativeLayout mrScreenOffLock	= null;
	private RelativeLayout mrAutoFinishEn	= null;
	private RelativeLayout mrNaviMute	= null;
	private RelativeLayout mrTtsUse	= null;
	private RelativeLayout mrTtsPhoneBook	= null;
	private RelativeLayout mrReverse		= null;

	private CheckBox mcbAutoFinish		= null;
	private CheckBox mcbAutoStartBlock	= null;
	private TextView mtvBTDeviceName		= null;
	private CheckBox mcbHotSpotAutoOn	= null;	
	private CheckBox mcbReverse			= null;
	private CheckBox mcbBtAutoOff		= null;	
	private CheckBox mcbTTSuse			= null;
	private CheckBox mcbTTSphonebook	= null;

	private Button _buttonRemove		= null;
	private TextView mtvDeviceNameTitle = null;
	private TextView _tvDeviceName 	= null;

	private Button mbtnBTInfoPopup 	= null;

	/**
	 * Progress dialog shown while the SSID-change worker thread runs; the worker dismisses it and
	 * sets it back to null in its finally block.
	 */
	private ProgressDialog dlg;
	
	/**
	 * Device-version helper created in initView and queried in init.
	 */
	private QSRVDver mQSRVDver;

	private EditText editPasswd;

	/**
	 * Listens for the shared app broadcast action and rebuilds the screen state by calling init
	 * when the BR_COMMON_CMD extra reports a completed connection.
	 */
	private final BroadcastReceiver mbrCommon = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solronix.smartfinedrive.common.br".equals(action)) {
				String cmd = intent.getStringExtra("BR_COMMON_CMD");
				if(cmd.equals("BR_COMMON_CONNECTION_COMPLETE")){
					init();

				}
			}
		}
	};

	/**
	 * Created with the no-argument Handler constructor while the activity is built on the main
	 * thread, so it runs on the main looper; that lets the SSID worker thread ask for a UI refresh
	 * by posting MSG_REFRESH_AP_INFO.
	 */
	final private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_REFRESH_AP_INFO){
				setApInfo();
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		this.setContentView(R.layout.setting);

		IntentFilter filter = new IntentFilter("com.solronix.smartfinedrive.common.br");
		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// receiver outlives the activity.
		this.registerReceiver(mbrCommon, filter);

		// Applies the stored screen-off-lock choice before any view exists, so the window keeps
		// the screen on from the first frame when the flag is set; the matching checkbox listener
		// toggles the same flag later.
		if (DataInstance.createInstance(getApplicationContext())
				.getScreenOffLockPrep()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} 

		// initView must come first: init reads mEnvironment, mQSRVDver and the view fields that
		// initView assigns.
		initView();

		init();

		API.sendScreenIndex("F4000000");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        // Re-reads the stored Bluetooth device name on every return to this screen, so a name
        // saved while the activity was in the background is shown; an empty name leaves the
        // current label unchanged.
        String BTName 			= DataInstance.createInstance(getApplicationContext()).getBTConDeviceName();
        if(BTName.length() > 0) {
        	mtvBTDeviceName.setText(BTName);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes hotspot SSID and password each time the screen becomes visible, because the
		// user may have changed them in the system wireless settings that setApInfo links to.
		setApInfo();
	}

	/**
	 * Looks up every view, creates the Environment and QSRVDver helpers, shows the app version,
	 * and wires the license and password buttons; it attaches none of the checkbox listeners,
	 * which initEvent does later.
	 */
	private void initView(){
		_tvMobileAPTitle = (TextView) findViewById(R.id.check_mobile_ap_title);
		_tvMobileAP = (TextView) findViewById(R.id.check_mobile_ap);
		
		mtvMobileAPpassTitle = (TextView) findViewById(R.id.check_mobile_ap_pass_title);
		_tvMobileAPpass = (TextView)findViewById(R.id.check_mobile_ap_pass);
		
		mtvShowAPpass= (TextView)findViewById(R.id.tv_mobile_ap_pass_show);
		mcbShowAPpass= (CheckBox)findViewById(R.id.check_mobile_ap_pass_show);

		_buttonRemove = (Button)findViewById(R.id.btn_remove_defult_device);

		_cbPowerConn = (CheckBox) findViewById(R.id.check_power_connect);
		_cbBTDeviceConn = (CheckBox) findViewById(R.id.check_bt_device_connect);
		mcbSsidChange=(CheckBox)findViewById(R.id.check_ssid_change);

		mrlBTDeviceCon = (RelativeLayout)findViewById(R.id.layout_check_bt_device_connect);	
		mrlBtOff = (RelativeLayout)findViewById(R.id.layout_check_bt_off);
		mrlPowerCon = (RelativeLayout)findViewById(R.id.layout_check_power_connect);
		mrlblockAutoOn = (RelativeLayout)findViewById(R.id.layout_check_block_autostart_wifi);
		mrlSsidChange = (RelativeLayout)findViewById(R.id.layout_check_ssid_change);
		mrHotspotAutoOn = (RelativeLayout)findViewById(R.id.layout_check_hotspot_auto_on);
		mrNumLockEnable = (RelativeLayout)findViewById(R.id.layout_check_num_lock_enable);
		mrScreenOffLock = (RelativeLayout)findViewById(R.id.layout_check_screen_off_lock_enable);
		mrAutoFinishEn = (RelativeLayout)findViewById(R.id.layout_check_auto_finish_enable);
		mrNaviMute = (RelativeLayout)findViewById(R.id.layout_check_navi_mute_enable);
		mrTtsUse = (RelativeLayout)findViewById(R.id.layout_check_tts_use);
		mrTtsPhoneBook = (RelativeLayout)findViewById(R.id.layout_check_tts_phonebook);
		mrReverse = (RelativeLayout)findViewById(R.id.layout_check_driving_history_reverse_enable);

		mcbReverse = (CheckBox)findViewById(R.id.check_driving_history_reverse_enable);
		mcbHotSpotAutoOn = (CheckBox)findViewById(R.id.check_hotspot_auto_on);
		mcbAutoFinish = (CheckBox)findViewById(R.id.check_auto_finish_enable);
		mcbBtAutoOff = (CheckBox)findViewById(R.id.check_bt_off);
		_cbSetAutoMute = (CheckBox)findViewById(R.id.check_navi_mute_enable);
		mcbNumLock = (CheckBox)findViewById(R.id.check_num_lock_enable);
		mcbScreenOffLock = (CheckBox)findViewById(R.id.check_screen_off_lock_enable);
		mcbAutoStartBlock= (CheckBox)findViewById(R.id.check_block_autostart_wifi);
		
		mtvBTDeviceName = (TextView) findViewById(R.id.tv_comment_bt_device_connect_target);
		mcbTTSuse = (CheckBox)findViewById(R.id.check_tts_use);
	    mcbTTSphonebook = (CheckBox)findViewById(R.id.check_tts_phonebook);
		mtvDeviceNameTitle = (TextView) findViewById(R.id.tv_name_title);
		_tvDeviceName = (TextView) findViewById(R.id.tv_name);

		_dataInstance = DataInstance.createInstance(getApplicationContext());
		
        mbtnBTInfoPopup = (Button)findViewById(R.id.btn_bt_info_msg);
        
        // Environment supplies the stored default device name, TID and version used by init,
        // initUiState and the remove button.
        mEnvironment = new Environment(getApplicationContext());
        mQSRVDver = new QSRVDver(getApplicationContext());
        
        findViewById(R.id.btnOpenSrcLicense).setOnClickListener(this);
        
        PackageInfo pi = null;
        
        try {
			// Reads this package's own PackageInfo to get versionName for the "app version" label
			// built below.
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        String versionText = "앱 버젼 : " + pi.versionName;
        
        ((TextView)findViewById(R.id.appVersion)).setText(versionText);
        
        editPasswd = (EditText)findViewById(R.id.editPasswd);
        // The password button passes the typed text and MainActivity.mWifiConfig to
        // Wifi.changePasswordAndConnect; on success it redisplays the hotspot info and shows a
        // "password changed" toast, otherwise a "password change failed" toast.
        findViewById(R.id.btnPasswd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String newPasswd = editPasswd.getText().toString();				
				final WifiConfiguration config = MainActivity.mWifiConfig;
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				
				// Number of open networks the system keeps, read from secure settings with 10 as
				// the fallback when the setting is absent, passed on as supplicantEntries.
				int supplicantEntries = Settings.Secure.getInt(getContentResolver(), Settings.Secure.WIFI_NUM_OPEN_NETWORKS_KEPT, 10);
	            
	            boolean b = Wifi.changePasswordAndConnect(getBaseContext(), wifiManager, config, newPasswd, supplicantEntries);
	            
	            if(b){
	            	setApInfo();
	            	Toast.makeText(SettingActivity.this.getBaseContext(), "비밀번호 변경됨", Toast.LENGTH_SHORT).show();
	            } else{
	            	Toast.makeText(SettingActivity.this.getBaseContext(), "비밀번호 변경 실패", Toast.LENGTH_SHORT).show();
	            }
	            
			}
		});

		API.sendScreenIndex("F4000000");

	}
	
	/**
	 * Clears the listeners on the power and Bluetooth boxes and unregisters the receiver from
	 * onCreate before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {		

		_cbPowerConn.setOnCheckedChangeListener(null);
		_cbBTDeviceConn.setOnCheckedChangeListener(null);
		
		this.unregisterReceiver(mbrCommon);

		super.onDestroy();
	}
	
	/**
	 * Refreshes all checkbox and device-info state, attaches listeners, sets TTS row visibility,
	 * and copies the stored Bluetooth device name into its label. Runs from onCreate and again
	 * whenever the connection-complete broadcast arrives, so each pass replaces the listeners set
	 * by the previous one.
	 */
	private void init() {		
		String name = mEnvironment.getDefaultDeviceNAME();
		
		Log.e(TAG, "[init] mEnvironment.getDefaultDeviceNAME  = " + name);
		
		initUiState();
		initEvent();
				
		if (mQSRVDver.isSupport(QSRVDver.arSF3_2014_01_VER)) {
			initFunctionForEachDevice();
		}else{
			initFunctionForEachDevice();
		}
	
		// A null default device name means no device record is available, so the user gets a long
		// connect-failure toast.
		if (name == null) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.msg_connect_fail),
					Toast.LENGTH_LONG).show();
		}
		
        String BTName 			= DataInstance.createInstance(getApplicationContext()).getBTConDeviceName();
        if(BTName.length() > 0) {
        	mtvBTDeviceName.setText(BTName);
        }
	}
	
	/**
	 * Hides both TTS rows first, then shows them only when the device function table marks index 1
	 * as supported. Example: {false, true} shows them; {true} or a null array leaves them hidden.
	 * Any exception also leaves them hidden, since the hide calls run before anything that can
	 * throw.
	 */
	private void initFunctionForEachDevice() {
		try {
			boolean[] arrSupportFunction = DeviceFunctionTable.getInstance(getApplicationContext()).getSupportFunctions();
			
			findViewById(R.id.layoutTTS).setVisibility(View.GONE);
			findViewById(R.id.layoutTTS_Reg).setVisibility(View.GONE);
			
			if(arrSupportFunction != null){
				for (int i = 0; i < arrSupportFunction.length; i++) {
					// index 1 is the TTS function
					if(arrSupportFunction[i] && i == 1){
						findViewById(R.id.layoutTTS).setVisibility(View.VISIBLE);
						findViewById(R.id.layoutTTS_Reg).setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Attaches a listener to every checkbox and button, plus row click handlers that forward taps
	 * to the row's checkbox. Listeners that only save a flag report one screen index when checked
	 * and another when unchecked.
	 */
	private void initEvent() {

		// Re-reads the hotspot configuration through the getWifiApConfiguration method, looked up
		// by reflection, each time the box toggles. Bit 0 of allowedKeyManagement is KeyMgmt.NONE,
		// so for a secured hotspot a checked box shows the pre-shared key and an unchecked box
		// shows one asterisk per character, e.g. an 8-character key becomes "********". Any
		// reflection or read failure is only printed, leaving the text unchanged.
		mcbShowAPpass.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				
				try {
				    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				    Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
				    WifiConfiguration wifiConfig = (WifiConfiguration) method.invoke(wifiManager);	
				    
				    if (wifiConfig != null)
				    {
				    	if(!wifiConfig.allowedKeyManagement.get(0)){
					    	int len = wifiConfig.preSharedKey.length();
					    	
						    if (isChecked) {
						    	API.sendScreenIndex("04031000");
						    	_tvMobileAPpass.setText(wifiConfig.preSharedKey);
							} else {
								API.sendScreenIndex("04032000");
								String strFormat ="";
								for (int i = 0; i < len; i++) {
									strFormat+="*";									
								}
								_tvMobileAPpass.setText(strFormat);
							}
				    	}
				    }
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});
		
		// Saves the SSID-change flag, then shows a non-cancelable progress dialog while a worker
		// thread reconfigures the hotspot, so the UI thread is not blocked during the hotspot
		// calls.
		mcbSsidChange.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {

				_dataInstance.putSsidChange(isChecked);

				dlg = new ProgressDialog(SettingActivity.this);
				dlg.setCancelable(false);
				dlg.setMessage("핫스팟 설정을 변경중입니다...");
				dlg.show();

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Sticky hotspot mode is turned off before the name and password are
							// swapped; then either a changed name and password are applied or the
							// saved ones restored, depending on the new checkbox state.
							MainActivity.getInstance().mobileApConnectorService.hotspotStickyOff();
							
							if(isChecked){
								MobileAPConnector.changeApNamePwd(getApplicationContext());
							}else{
								MainActivity.getInstance().mobileApConnectorService.restoreApNamePwd();							
							}
							// The hotspot is re-enabled only when the user has not switched it
							// off, so turning this option on or off never starts a hotspot the
							// user disabled.
							if (!MobileAPConnector.mbApOffByUser) {
								MainActivity.getInstance().mobileApConnectorService.setWifiApEnabled(true);
							}
							// 약간의 시간이 필요
							mHandler.sendEmptyMessageDelayed(MSG_REFRESH_AP_INFO, 3000);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if(dlg != null) {
								dlg.dismiss();
								dlg = null;
							}
						}

					}
				}).start();
			}
		});

        // Asks for confirmation before clearing the stored default device; on confirm it writes
        // nulls for all four stored device fields, shows the no-device title, hides the name and
        // this button, and notifies MainActivity.
        _buttonRemove.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick( final View v ) 
            {
            	API.sendScreenIndex("04010000");
                final AlertDialog alertDialog = createTwoButtonDialog( 
                		getString( R.string.dialog_message_remove_device_info ), 
                		new DialogInterface.OnClickListener() 
                		{
                    @Override
                    public void onClick( final DialogInterface dialog, final int which ) 
                    {
                    	mEnvironment.putDefaultDeviceInfo(null, null, null, null);
                    	mtvDeviceNameTitle.setText(R.string.setting_connected_device_is_null);
                    	_tvDeviceName.setVisibility(View.GONE);
                    	_buttonRemove.setVisibility(View.GONE);
                        
                        MainActivity.getInstance().onIntroActivityClosed(null);
                        dialog.dismiss();
                    }
                }, 
                null );
                alertDialog.show();
            }
        });

        // Each of the next listeners writes its checkbox state straight to DataInstance; most also
        // report one screen index for checked and another for unchecked.
        mcbReverse.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton chcekbox, boolean bCheck) {
				_dataInstance.setReverseHistory(bCheck);
			}
        });
        
        mcbHotSpotAutoOn.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton chcekbox, boolean bCheck) {
				_dataInstance.setHotSpotAutoOn(bCheck);
				if (bCheck) {
					API.sendScreenIndex("04161000");
				} else {
					API.sendScreenIndex("04162000");
				}
			}
        });

        mcbAutoFinish.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton chcekbox, boolean bCheck) {
				if(bCheck){
					API.sendScreenIndex("04041000");
                }else{
					API.sendScreenIndex("04042000");
                }
				
				_dataInstance.setAutoFinish(bCheck);
			}
        });
        
        mcbBtAutoOff.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton chcekbox, boolean bCheck) {
				_dataInstance.setBtOff(bCheck);
				if(bCheck){
					API.sendScreenIndex("04171000");
				}else{
					API.sendScreenIndex("04172000");
				}
			}
        });

		_cbSetAutoMute.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {
				if(isChecked){
					API.sendScreenIndex("04071000");
				}else{
					API.sendScreenIndex("04072000");
				}
				_dataInstance.setAutoMuteSave(isChecked);
			}
		});
		
		mcbNumLock.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton chcekbox, boolean bCheck) {
				if(bCheck) {
					API.sendScreenIndex("04091000");
				} else {
					API.sendScreenIndex("04092000");
				}
				_dataInstance.setNumLockSave(bCheck);
			}
        });

		// Unchecking power-connect also unchecks the auto-start block box and clears its stored
		// flag, because blocking is only allowed while power-connect is on. The nested
		// setChecked(false) fires the block listener with false, which does not touch this box, so
		// the two listeners cannot loop.
		_cbPowerConn.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				if(isChecked){
					API.sendScreenIndex("04111000");
				}else{
					API.sendScreenIndex("04112000");
				}
				
				_dataInstance.putPowerConnectingGuide(isChecked);
								
				if(!isChecked) {
					mcbAutoStartBlock.setChecked(false);
					_dataInstance.setFinish_When_WiFi_Connected_Flag(false);					
				}
			}
		});

		// Checking the Bluetooth option needs at least one paired device. With paired devices it
		// opens the device list; with none it stores false and a "none paired" name, shows that
		// label, and unchecks the box. That setChecked(false) re-enters this listener with false,
		// so the off index is reported and false is stored a second time.
		_cbBTDeviceConn.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( final CompoundButton buttonView, final boolean isChecked ) 
            {
            	if(isChecked){
					API.sendScreenIndex("04131000");
				}else{
					API.sendScreenIndex("04132000");
				}
            	
            	_dataInstance.putBTDeviceConnectingGuide(isChecked);
            	
                if((isChecked == true)) {
                	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                	
                	if(mBluetoothAdapter.getBondedDevices().size() > 0) {
                		Intent intent = new Intent(getApplicationContext(), BTDeviceListActivity.class);
                		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	            startActivity(intent);
                	} else {
                		DataInstance.createInstance(getApplicationContext()).putBTDeviceConnectingGuide(false);
            			DataInstance.createInstance(getApplicationContext()).setBTConDeviceName(getResources().getText(R.string.none_paired).toString());    			
            			mtvBTDeviceName.setText(R.string.none_paired);
            			buttonView.setChecked(false);
                	}
                }
            }
        });
		
		// Checking the auto-start block box forces power-connect on first, keeping the rule
		// enforced above; the power listener then sees true and leaves this box alone.
		mcbAutoStartBlock.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) 
			{
				if(isChecked) {
					API.sendScreenIndex("04121000");
				} else { 
					API.sendScreenIndex("04122000");
				}
				
				if (isChecked && !_cbPowerConn.isChecked()) {
					_cbPowerConn.setChecked(true);
				}
				_dataInstance.setFinish_When_WiFi_Connected_Flag(isChecked);
			}
		});
		
		// Besides saving the flag, applies or clears the keep-screen-on window flag right away,
		// matching what onCreate does from the stored value.
		mcbScreenOffLock.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				_dataInstance.setScreenOffLockFlag(isChecked);
				if (isChecked) {
					API.sendScreenIndex("04101000");					
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					API.sendScreenIndex("04102000");
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} 
			}
		});
		
		// Turning TTS off also turns off phonebook-only TTS and clears its stored flag, because
		// that option depends on TTS being enabled.
		mcbTTSuse.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton chcekbox, boolean bCheck) {
				_dataInstance.setTTSuseFlag(bCheck);
				if (!bCheck) {
					mcbTTSphonebook.setChecked(false);
					_dataInstance.setTTS_SpeakOnlyInPhoneBookFlag(false);
					API.sendScreenIndex("04142000");
				} else {
					API.sendScreenIndex("04141000");
				}				
			}
        });
        
		// Checking phonebook-only TTS forces TTS use on if it is off; the TTS listener then sees
		// true and does not touch this box.
		mcbTTSphonebook.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton chcekbox, boolean bCheck) {
				if(bCheck) {
					API.sendScreenIndex("04151000");					
				} else {
					API.sendScreenIndex("04152000");
				}
				if (bCheck && !mcbTTSuse.isChecked()) {
					mcbTTSuse.setChecked(true);
				}
				_dataInstance.setTTS_SpeakOnlyInPhoneBookFlag(bCheck);
			}
        });

		// Opens the Bluetooth auto-run info screen with the NotShow extra set to false.
		mbtnBTInfoPopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(
						getApplicationContext(),
						BTConnectAutoRunInfoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("NotShow", false);
				startActivity(intent);
			}
		});

        // Each row forwards taps to its checkbox through performClick, so tapping anywhere on the
        // row toggles the box and runs the same listener as tapping the box.
        mrReverse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mcbReverse.performClick();
			}
		});

		mrlBTDeviceCon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				_cbBTDeviceConn.performClick();
			}
		});
		
		mrlBtOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mcbBtAutoOff.performClick();
			}
		});
		
		mrlPowerCon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				_cbPowerConn.performClick();
			}
		});
		
		mrlblockAutoOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mcbAutoStartBlock.performClick();
			}
		});
		
		mrlSsidChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mcbSsidChange.performClick();
			}
		});
		
		mrHotspotAutoOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mcbHotSpotAutoOn.performClick();
			}
		});
				
		mrNumLockEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mcbNumLock.performClick();
			}
		});

		mrScreenOffLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mcbScreenOffLock.performClick();
			}
		});
		
		mrAutoFinishEn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mcbAutoFinish.performClick();
			}
		});
		
		mrNaviMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				_cbSetAutoMute.performClick();
			}
		});
				
		mrTtsUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mcbTTSuse.performClick();
			}
		});
				
		mrTtsPhoneBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mcbTTSphonebook.performClick();
			}
		});
    }

	/**
	 * Sets every checkbox from its stored value and fills the connected-device block from
	 * Environment. Any exception is only printed, so boxes after the failing call keep their
	 * previous state.
	 */
	private void initUiState()
	{
		try{
			mcbAutoFinish.setChecked(_dataInstance.getAutoFinishPrep());
			_cbPowerConn.setChecked(_dataInstance.getPowerConnectingGuide());
			_cbBTDeviceConn.setChecked(_dataInstance.getBTDeviceConnectingGuide());
			_cbSetAutoMute.setChecked(_dataInstance.getAutoMutePrep());
			mcbReverse.setChecked(_dataInstance.getReverseHistoryPrep());
			mcbHotSpotAutoOn.setChecked(_dataInstance.getHotSpotAutoOnPrep());
			mcbBtAutoOff.setChecked(_dataInstance.getBtOffPrep());
			mcbNumLock.setChecked(_dataInstance.getNumLockPrep());
		    mcbAutoStartBlock.setChecked(_dataInstance.getFinish_When_WiFi_Connected_Prep());
		    mcbScreenOffLock.setChecked(_dataInstance.getScreenOffLockPrep());
		    mcbTTSuse.setChecked(_dataInstance.getTTSusePrep());
		    mcbTTSphonebook.setChecked(_dataInstance.getTTS_SpeakOnlyInPhoneBookPrep());
		    mcbSsidChange.setChecked(_dataInstance.getSsidChange());
		    
		    String name = mEnvironment.getDefaultDeviceNAME();
		    
		    // Three cases: a non-empty name shows model, TID and version and reveals the remove
		    // button; an empty name shows the no-device title; a null name does the same and also
		    // shows a short connect-failure toast.
		    if(name != null) {
			    if(!name.equals(""))
			    {
			    	// Builds a three-line label, e.g. name "A1" gives "모델 : A1", then "TID : "
			    	// plus the stored TID, then "Version : " plus the stored version.
			    	StringBuilder sb = new StringBuilder("모델 : " + name + "\n");
			    	sb.append("TID : " + mEnvironment.getDefaultDeviceTID() + "\n");
			    	sb.append("Version : " + mEnvironment.getDefaultDeviceVERSION());
			    	mtvDeviceNameTitle.setText(sb.toString());
			    	_buttonRemove.setVisibility(View.VISIBLE);
			    }
			    else
			    {
			    	mtvDeviceNameTitle.setText(R.string.setting_connected_device_is_null);
			    	_buttonRemove.setVisibility(View.GONE);
			    }
		    }
		    else {
		    	mtvDeviceNameTitle.setText(R.string.setting_connected_device_is_null);
		    	_buttonRemove.setVisibility(View.GONE);
		    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_connect_fail), Toast.LENGTH_SHORT).show();
		    }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the hotspot configuration by reflection and shows SSID and password state; a failed or
	 * null read falls through to the last branch. Each missing part replaces its text with a
	 * prompt that opens the system wireless settings when tapped.
	 */
	private void setApInfo(){
		WifiConfiguration wifiConfig = null;
		try {
		    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		    Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
		    wifiConfig = (WifiConfiguration) method.invoke(wifiManager);			    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (wifiConfig != null)
		{
			if (wifiConfig.SSID != null && !wifiConfig.SSID.isEmpty())
			{
				_tvMobileAP.setText(wifiConfig.SSID);
			}
			else
			{
				_tvMobileAPTitle.setText(R.string.setting_mobile_ap_config_ssid_null);
				
				_tvMobileAPTitle.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);

						SettingActivity.this
								.startActivity(intent);
					}
				});

				Log.e(TAG, "No SSID!!");
			}

			// Bit 0 of allowedKeyManagement is KeyMgmt.NONE, meaning an open hotspot: the password
			// title shows the open-network label and the show-password toggle is hidden because
			// there is no key.
			if(wifiConfig.allowedKeyManagement.get(0)){
				mtvMobileAPpassTitle.setText(R.string.setting_mobile_ap_pass_open);
				if(mcbShowAPpass != null){
					mcbShowAPpass.setVisibility(View.INVISIBLE);
					mtvShowAPpass.setVisibility(View.INVISIBLE);
				}
					
			}else{
				// A secured hotspot with a key shows the toggle and either the key or one asterisk
				// per character, depending on the toggle's current state, the same way the toggle
				// listener formats it.
				if (wifiConfig.preSharedKey != null && !wifiConfig.preSharedKey.isEmpty())
				{
					if(mcbShowAPpass != null){
						mcbShowAPpass.setVisibility(View.VISIBLE);
						mtvShowAPpass.setVisibility(View.VISIBLE);
					}

					int len = wifiConfig.preSharedKey.length();
					
					if(mcbShowAPpass.isChecked()){
						_tvMobileAPpass.setText(wifiConfig.preSharedKey);
					}else{
						String strFormat ="";
						for (int i = 0; i < len; i++) {
							strFormat+="*";									
						}
						_tvMobileAPpass.setText(strFormat);
					}
				}
				else
				{
					if(mcbShowAPpass != null){
						mcbShowAPpass.setVisibility(View.INVISIBLE);
						mtvShowAPpass.setVisibility(View.INVISIBLE);
					}
					
					mtvMobileAPpassTitle.setText(R.string.setting_mobile_ap_config_presharedkey_null);
					
					mtvMobileAPpassTitle.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		
							SettingActivity.this
									.startActivity(intent);
						}
					});

					Log.e(TAG, "no preSharedKey!!");
				}
			}
			
		}
		else
		{
			// With no configuration at all, both the SSID and password texts become prompts
			// linking to wireless settings, and the show-password controls are removed from the
			// layout with GONE.
			_tvMobileAP.setText(R.string.setting_mobile_ap_config_null);
			_tvMobileAP.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
	
							SettingActivity.this
									.startActivity(intent);
						}
					});

			// TextView.setTextSize with one argument uses scaled-pixel units, so this is 15sp for
			// the longer explanatory text.
			_tvMobileAPpass.setTextSize(15);
			_tvMobileAPpass.setText(R.string.setting_mobile_ap_config_null_comment);
			_tvMobileAPpass.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
	
							SettingActivity.this
									.startActivity(intent);
						}
					});
			
			mtvShowAPpass.setVisibility(View.GONE);
			mcbShowAPpass.setVisibility(View.GONE);
			
			Log.e(TAG, "failed getConfig data!!");
		}
	}
	
	/**
	 * Builds, but does not show, a confirm/cancel dialog using the shared button strings. When
	 * negativeOnClickListener is null, the cancel button gets a listener that only dismisses the
	 * dialog.
	 */
	private AlertDialog createTwoButtonDialog(
			final String message,
			final DialogInterface.OnClickListener positiveOnClickListener,
			final DialogInterface.OnClickListener negativeOnClickListener )
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( message );
		builder.setPositiveButton( getString( R.string.dialog_button_positive ), positiveOnClickListener );

		if( negativeOnClickListener == null )
		{
			builder.setNegativeButton( getString( R.string.dialog_button_negative ), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( final DialogInterface dialog, final int which )
				{
					dialog.dismiss();
				}
			});
		}
		else builder.setNegativeButton( getString( R.string.dialog_button_negative ), negativeOnClickListener );

		return builder.create();	
	}

	/**
	 * Opens the system wireless settings screen, ignoring any exception from startActivity.
	 */
	private void callNfcSetting() {
		try {
			Intent nfcIntent = new Intent( Settings.ACTION_WIRELESS_SETTINGS );
			startActivity( nfcIntent );
		}catch( Exception e ) {

		}
	}

	/**
	 * Shared click handler for views that register this activity as listener; initView registers
	 * only the open-source license button.
	 */
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.btnOpenSrcLicense:
			startActivity(new Intent(this, OpenSourceLicenseActivity.class));
			break;
		}
	}
	
	/**
	 * Passes the back press to the parent activity that embeds this one, so the container decides
	 * what back does.
	 */
	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}
