/*
 * Runs as an Android service that holds a partial wake lock, connects over TCP to a device whose
 * candidate IP addresses arrive by broadcast, and exchanges messages with it through
 * NetworkClientSrv. onCreate builds the client with this service as its observer and registers the
 * receivers, so it must run before any connect request is handled. Addresses from _ipReceiver are
 * tried one at a time by startClientSrv_ConnectThread, and failures come back through onError to
 * _connectStateHandler, which tries the next address or schedules a retry broadcast. After
 * onDefaultDeviceCheck records the device identity, onConnected starts a SendMessageThread that
 * carries all outgoing messages. onReadCompleted sorts incoming messages into capture saves,
 * replies, ACC power-off handling and DataManager answers.
 */
package com.solronix.finemileagelog;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.solronix.common.NetworkClientSrv;
import com.solronix.common.NetworkMessage;
import com.solronix.common.NetworkStateObserver;
import com.solronix.common.QSRVDver;
import com.solronix.common.Utils;
import com.solronix.datamanager.DataManager;
import com.solronix.fineremocon.message.AccStatusResponseMessage;
import com.solronix.fineremocon.message.CaptureSaveRequestMessage;
import com.solronix.fineremocon.message.CaptureSaveResponseMessage;
import com.solronix.fineremocon.message.DeviceVersionMessage;
import com.solronix.fineremocon.message.IRequestMessage;
import com.solronix.fineremocon.message.MacAddressReceiveMsg;
import com.solronix.fineremocon.message.SMS_TTS_RequestMessage;
import com.solronix.fineremocon.message.SendTargetResponseMessage;
import com.solronix.fineremocon.message.VersionResponseMessage;
import com.solronix.mobileap.MobileAPConnector;
import com.solronix.network.Command;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class NetworkService extends Service implements NetworkStateObserver {
    /********************************************************************************** 
     * CONST & GLOBAL VALUE
     **********************************************************************************/
    public static final String TAG = "NetworkService";
	
	public static final int MSG_CHANGED_STATE = 0;

	public static final String ACTION_STATE_CHANGED = "com.solronix.smartfinedrive.state_changed";
	public static final String EXTRA_STATE = "STATE";
	
	public static final String ACTION_CONNECTED = "com.solronix.smartfinedrive.connected";
	public static final String ACTION_CONNECT_FAIL = "com.solronix.smartfinedrive.connect_fail";
	public static final String ACTION_CONNECT_LOST = "com.solronix.smartfinedrive.connect_lost";
	
	public static final String EXTRA_CONNECTED_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRA_CONNECTED_DEVICE_TID = "DEVICE_TID";
	public static final String EXTRA_CONNECTED_DEVICE_MACADDRESS = "DEVICE_MACADDRESS";
	public static final String EXTRA_CONNECTED_DEVICE_IP = "DEVICE_IP";
	public static final String EXTRA_CONNECTED_DEVICE_VERSION = "DEVICE_VERSION";
	
	/**
	 * These what codes share _connectStateHandler with MSG_CHANGED_STATE, while MSG_CAPTURE_SAVE
	 * and MSG_ACC_OFF reuse 0 and 1 on _saveParkHandler; codes only need to be unique within one
	 * handler.
	 */
	public static final int MSG_CONNECT_LOST = 1;
	public static final int MSG_CONNECT_FAIL = 2;
	public static final int MSG_CONNECT_RETRY = 3;
	private static final int MSG_CAPTURE_SAVE = 0;
	private static final int MSG_ACC_OFF = 1;
	
	public static final String NAVI_CMD = "NAVI_CMD";
	
	/**
	 * Set by _saveParkHandler just before saveCaptureImage runs, because that method reads the
	 * request from this field rather than taking a parameter.
	 */
	private CaptureSaveRequestMessage mCaptureSaveRequestMessage = null;
	
	private static final String SERVICENAME = "FineDrvie-Remocon"; 
    
	public static final String BR_NAVI_CMD_NAME = "com.solronix.smartfinedrive.navi_command"; 
	
	/**
	 * Created in onCreate; onConnected builds its own Environment instead of reusing this one.
	 */
	private Environment mEnvironment = null;	
	/**
	 * Acquired in onCreate and released in onDestroy, so the CPU stays awake for the whole life of
	 * the service.
	 */
	private PowerManager.WakeLock _cpuLock;
	/**
	 * Set to true by onReadCompleted when an AccStatusResponseMessage arrives.
	 */
	private Boolean mbAccRcv = false;
	private final IBinder _binder = new Binder();
	private Command commandRegister;
	
	protected JSONObject registerResult;
	
	/**
	 * Hands bound clients in the same process the service instance itself, so they call its public
	 * methods directly.
	 */
	public class Binder extends android.os.Binder{
		public NetworkService getService(){
			return NetworkService.this;
		}
	}
	
	/**
	 * Created in onCreate and set to null in onDestroy; every connect, state query and stop goes
	 * through it.
	 */
	private NetworkClientSrv _networkSrv = null;
	/**
	 * Exists only between onConnected and stopSendThread; while it is null, putMessage and
	 * putSMS_TTS drop their messages.
	 */
	private SendMessageThread _sendThread = null;	
	/**
	 * Candidate addresses from the last connect request; entries that failed to resolve stay null.
	 */
	private InetAddress[] _arrayAddress = null;
	/**
	 * When non-null and less than 15 seconds have passed since _retryStartTime, it is tried in
	 * place of the address list; onConnected clears it.
	 */
	private InetAddress _agreedAddress = null;
	/**
	 * Stamped by onDefaultDeviceCheck and measured against the 15 second window in
	 * startClientSrv_ConnectThread.
	 */
	private long _retryStartTime = 0;
	/**
	 * Index of the next entry of _arrayAddress to try; _ipReceiver resets it to 0 and each attempt
	 * advances it by one.
	 */
	private int _tryConnectIndex = 0;
    /**
     * The four device identity fields are filled by onDefaultDeviceCheck and then broadcast and
     * stored by onConnected.
     */
    private String _deviceVersion = null;
    private String _deviceName = null;
    private String _TID = null;
    private String _macAddress = null;
    
    /**
     * When true, _ipReceiver still resolves the addresses but ignores them instead of connecting.
     */
    private boolean _callConnectActivity = false;
    /**
     * onError sets it to 1 on any error and to 2 on a lost connection; it is only logged.
     */
    private int mConnectErrState = 0;
    
    /********************************************************************************** 
     * INITIALIZE
     **********************************************************************************/
	
	// 연결 상태 변경 알림과 연결 끊김/실패/재시도를 처리하는 핸들러
    private Handler _connectStateHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		if(msg.what == MSG_CHANGED_STATE){
    			Intent intent = new Intent();
    			intent.setAction(ACTION_STATE_CHANGED);
    			// The new connection state travels in arg1, as posted by onStateChanged.
    			intent.putExtra(EXTRA_STATE, msg.arg1);
    			sendBroadcast(intent);    			
    		}else if(msg.what == MSG_CONNECT_LOST){
    			Log.i(TAG, "## MSG_CONNECT_LOST");
    			// Stops the send thread and the client before announcing the loss; the Toast is
    			// left out when the user turned the hotspot off.
    			disconnect();
    			Intent intent = new Intent();
    			intent.setAction(ACTION_CONNECT_LOST);
    			sendBroadcast(intent);			
    			
    			if(MobileAPConnector.mbApOffByUser == false){
    				String message = getDeviceName() + getString(R.string.err_connect_lost_to_device);
    				Toast.makeText(NetworkService.this, message, Toast.LENGTH_SHORT).show();
    			}
    		}else if(msg.what == MSG_CONNECT_FAIL){
    			Log.d(TAG,"## [MSG_CONNECT_FAIL] connecting fail");
    			Log.i(TAG, "## [MSG_CONNECT_FAIL] _arrayAddress.length = " + _arrayAddress.length);
    			Log.i(TAG, "## [MSG_CONNECT_FAIL] _tryConnectIndex = " + _tryConnectIndex);
    			// Example: with three addresses, a failure after the second attempt leaves index 2
    			// < 3, so the third is tried; after the third the index is 3 and a retry is
    			// scheduled in 5 s.
    			if(_arrayAddress != null && _tryConnectIndex < _arrayAddress.length )
    				startClientSrv_ConnectThread();
    			else
    				_connectStateHandler.sendEmptyMessageDelayed(MSG_CONNECT_RETRY, 5000);
    		}else if(msg.what == MSG_CONNECT_RETRY){
    			Log.d(TAG,"MSG_CONNECT_RETRY");
    			if(_networkSrv != null)
    				_networkSrv.setState(NetworkClientSrv.STATE_NONE);
    			sendBroadcast(new Intent(ACTION_CONNECT_FAIL));
    		}
    	}
    };

    /** Handler for message. */
    private Handler _saveParkHandler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
    		switch(msg.what){
    		case MSG_CAPTURE_SAVE:{
    			Log.d(TAG, "MSG_CAPTURE_SAVE");
    			// Stores the request first because saveCaptureImage reads it from the field.
    			mCaptureSaveRequestMessage = (CaptureSaveRequestMessage)msg.obj;
    			
    			try{
    				saveCaptureImage();
    			}catch (IOException e) {
					e.printStackTrace();
					putMessage(new CaptureSaveResponseMessage((short) 1));
    			}catch (Exception e) {
					e.printStackTrace();
				}
    			break;
    		}
    		
    		// Posted by onReadCompleted, at once or 20 s later depending on device support.
    		case MSG_ACC_OFF:{
    			Log.d(TAG, "MSG_ACC_OFF");

				// BR send.
				sendPowerOffBR();
				break;
    		}
			
    		}
    	}
    };

	
	/********************************************************************************** 
     * METHOD
     **********************************************************************************/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent; it is logged and ignored, but the service stays
		// sticky.
		if(intent==null||intent.getAction()==null){
			Log.e(TAG, (intent==null?"intent":"action")+" was null, flags="+flags+" bits="+Integer.toBinaryString(flags));
			return START_STICKY;
		}

		// Starting in the foreground with an ongoing notification keeps the service running;
		// tapping it opens MainActivity.
		if (intent.getAction().equals(ACTION.STARTFOREGROUND_ACTION))
		{
			Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
			// Brings an existing MainActivity to the front rather than stacking a new one on top.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

			Notification notification = new NotificationCompat.Builder(this)
					.setContentTitle(getString(R.string.app_name))
					.setTicker(getString(R.string.app_name))
					.setContentIntent(pendingIntent)
					.setContentText("실행중")
					.setSmallIcon(R.drawable.icon)
					.setOngoing(true).build();

			this.startForeground(NOTIFICATION_ID.FOREGROUND_SERVICE,
					notification);
		}
		else if (intent.getAction().equals(ACTION.STOPFOREGROUND_ACTION))
		{
			// Removes the notification and stops the service, which leads to onDestroy and a
			// disconnect.
			this.stopForeground(true);
			stopSelf();
		}

		return START_STICKY;
	}

	public interface ACTION {
		public static String STARTFOREGROUND_ACTION = "com.solronix.fineremocon.action.startforeground";
		public static String STOPFOREGROUND_ACTION = "com.solronix.fineremocon.action.stopforeground";
	}

	public interface NOTIFICATION_ID {
		public static int FOREGROUND_SERVICE = 101;
	}

	/**
	 * Checks the free space, writes the image bytes, always answers the device with a
	 * CaptureSaveResponseMessage once writing starts, asks the media scanner to index the file and
	 * broadcasts its path.
	 */
	private void saveCaptureImage() throws IOException {

		if (mCaptureSaveRequestMessage == null)
			return ;

		boolean mExternalStorageAvailable = android.os.Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);

		// A missing image counts as 0 bytes, so the space check passes and nothing is written
		// below.
		long totalSaveSize =  	mCaptureSaveRequestMessage.getImage1() == null ? 0 : mCaptureSaveRequestMessage.getImage1().length;
		long freeSpace = 0;

		File pictureFile = getOutputMediaFile(mCaptureSaveRequestMessage.getFileName(), mExternalStorageAvailable);
		freeSpace = pictureFile.getParentFile().getFreeSpace();
		Log.d(TAG, "[saveCaptureImage] totalSaveSize = " + totalSaveSize + ", freeSpace = " + freeSpace);
		// Uses <=, so an image that would exactly fill the volume is refused: 1000 bytes free and
		// a 1000 byte image throw, and the handler sends result 1.
		if(freeSpace <= totalSaveSize) {
			String message = getApplicationContext().getResources().getString(R.string.err_not_enough_memery);
			throw new IOException(message);
		}

		// An empty or missing image returns here without writing, without a response and without
		// the done broadcast.
		if (mCaptureSaveRequestMessage != null
				&& mCaptureSaveRequestMessage.getImage1() != null
				&& (mCaptureSaveRequestMessage.getImage1().length > 0)) {

			FileOutputStream fos = null;
			// Result codes sent back: 0 written, 1 write failed, 2 close failed.
			Short resultCode = 0;

			try {
				fos = new FileOutputStream(pictureFile);
				fos.write(mCaptureSaveRequestMessage.getImage1());
				fos.close();

			} catch (Exception e) {
				e.printStackTrace();
				resultCode = 1;
			} finally {
				// The close in finally covers the case where write throws before the close in the
				// try block runs.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						resultCode = 2;
					}
				}
				CaptureSaveResponseMessage res = new CaptureSaveResponseMessage(resultCode);
				putMessage(res);
				// Below API 19 a media-mounted broadcast on the pictures directory triggers a
				// rescan; newer versions add only the single file through Utils.galleryAddPic.
				if (Build.VERSION.SDK_INT < 19) {
					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://"
									+ android.os.Environment
									.getExternalStoragePublicDirectory(
											android.os.Environment.DIRECTORY_PICTURES)));
					sendBroadcast(mediaScanIntent);
				} else {
					Log.d(TAG, "[galleryAddPic] filename  = " + pictureFile.getPath());
					Utils.galleryAddPic(getApplicationContext(),pictureFile.getPath());
				}
			}

			//--------------action intent call----------------------
			Intent intent = new Intent("com.solronix.smartfinedrive.common.br");
			intent.putExtra("BR_COMMON_CMD", "BR_COMMON_NAVI_CAPTURE_DONE");
			intent.putExtra("navi_capture",pictureFile.getAbsolutePath());
			sendBroadcast(intent);
			//--------------action intent call----------------------

		}

	}

	/**
	 * Resolves the capture file under a named folder in the public pictures directory, or in the
	 * app cache when external storage is not mounted, creating the folder when needed.
	 */
	private File getOutputMediaFile(String filename, boolean buseExternalStorage) throws IOException{

		String dir = getResources().getString(R.string.screencapture_dir);

		File mediaStorageDir = null;

		if (buseExternalStorage) {
			mediaStorageDir = new File(
					android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
					dir);
		} else {
			mediaStorageDir = new File(getApplicationContext().getCacheDir(), dir);
		}

		// Create the storage directory if it does not exist
		if(!mediaStorageDir.exists()){
			// mkdirs returning false means the folder could not be created, reported with the no
			// SD card message.
			if (!mediaStorageDir.mkdirs()) {
				String message = getApplicationContext().getResources().getString(R.string.err_no_sd_card);
				throw new IOException(message);
			}
		}
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + filename);
		String basePath = mediaStorageDir.getCanonicalPath() + File.separator;
		// Comparing canonical paths rejects names that resolve outside the folder, e.g.
		// "../a.jpg"; the trailing separator also rejects a sibling folder whose name merely
		// starts with the same text.
		if (!mediaFile.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid capture file name: " + filename);
		}
		return mediaFile;
	}

	private void sendPowerOffBR(){

	    // Tells the app's common receiver that the ACC-off handling has finished.
	    Intent intent = new Intent("com.solronix.smartfinedrive.common.br");
	    intent.putExtra("BR_COMMON_CMD", "BR_COMMON_ACCOFF_FINISH");
	    sendBroadcast(intent);

	}

	/**
	 * 앱실행시 처음 발생하는 콜백 메서드 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG,"[onCreate] Client Service Start.");

		// Partial wake lock: the CPU stays on while the screen may turn off.
		_cpuLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartFineDrive");
		_cpuLock.acquire();			
		Log.d(TAG,"[onCreate] CPU Wake lock enabled.");

		if(_networkSrv != null){
			_networkSrv = null;		
		}
		// The service is both the context and the observer, so the client reports back through
		// onStateChanged, onConnected, onError and onReadCompleted.
		_networkSrv = new NetworkClientSrv(this, this);

        // AP state change broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solronix.smartfinedrive.ap_enabled");
        filter.addAction("com.solronix.smartfinedrive.ap_enabling");
        filter.addAction("com.solronix.smartfinedrive.ap_disabled");
        filter.addAction("com.solronix.smartfinedrive.ap_disabling");
        filter.addAction("com.solronix.smartfinedrive.ap_fail");
        registerReceiver(_apStateReceiver, filter);

		// Screen off, on 필터
		IntentFilter screenf = new IntentFilter();
		screenf.addAction(Intent.ACTION_SCREEN_OFF);
		screenf.addAction(Intent.ACTION_SCREEN_ON);

		IntentFilter ipfilter = new IntentFilter("com.solronix.smartfinedrive.request_connect");
		// Only senders holding the app's CONNECT permission can deliver connect requests.
		registerReceiver(_ipReceiver, ipfilter, getPackageName() + ".permission.CONNECT", null);

		IntentFilter LostFilter = new IntentFilter("com.fineditial.smartfinedrive.ap_connection_lost");
		// On this action the service stops itself, and onDestroy then disconnects.
		registerReceiver(_autoCloseReceiver, LostFilter);

		mEnvironment = new Environment(getApplicationContext());
	}

	/**
	 *  앱종료시 실행되는 콜백메서드 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			Log.d(TAG,"onDestroy()");
			// Disconnects first so the send thread is joined and the client stopped before the
			// receivers go and the wake lock is released; all steps share one try, so an exception
			// in one step skips the steps after it.
			disconnect();

			unregisterReceiver(_autoCloseReceiver);
			unregisterReceiver(_ipReceiver);
			unregisterReceiver(_apStateReceiver);
			_networkSrv = null;

			_cpuLock.release();
			Log.d(TAG,"[onCreate] CPU Wake lock released.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues a message for the device as ordinary data (second argument false); before a
	 * connection or after a disconnect it is silently dropped.
	 */
	public void putMessage(NetworkMessage msg){
		try{
			if(_sendThread != null)
				_sendThread.pushMessage(msg, false);			
		}catch (Exception e) {
			Log.e(TAG, "putMessage()", e);
		}
	}

	/**
	 * Queues only SMS_TTS_RequestMessage instances; any other type is ignored.
	 */
	public void putSMS_TTS(NetworkMessage msg){
		try{
			if(_sendThread != null) {
				if(msg instanceof SMS_TTS_RequestMessage)
					_sendThread.pushMessage(msg, false);
			}
		} catch (Exception e) {
			Log.e(TAG, "putMessage()", e);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onReadCompleted(NetworkMessage msg) {
		// Types are checked in order and the first match wins; any exception is logged so the
		// client's read path never sees it.
		try {
			if( msg instanceof SendTargetResponseMessage){
				SendTargetResponseMessage targetResponseMessage = (SendTargetResponseMessage) msg;
				Intent intent = new Intent("com.solronix.fineremocon.SendTargetResponseMessage");
				// Passes the transaction id and error code on to the app by broadcast.
				intent.putExtra("TRANS_ID",targetResponseMessage.getTransID());
				intent.putExtra("ERROR_CODE",targetResponseMessage.getErrorCode());
				sendBroadcast(intent);
			}else if(msg instanceof DeviceVersionMessage){
				// no action
			}else if( msg instanceof CaptureSaveRequestMessage){

				// The save runs on _saveParkHandler, which also sends the response.
				_saveParkHandler.obtainMessage(MSG_CAPTURE_SAVE, msg).sendToTarget();

			}else if(msg instanceof IRequestMessage){
				Log.d(TAG, "read IRequestMessage");
				if(_sendThread != null){
					IRequestMessage requestMessage = (IRequestMessage)msg;
					boolean bFileDumpData = requestMessage.isFileDumpData();
					// For file-dump data the send thread's file buffer is cleared before the new
					// responses are queued, so old dump data does not mix with the new.
					if(bFileDumpData == true){
						_sendThread.clearFileBuffer();
					}
					for (NetworkMessage nm : requestMessage.getResponseMessage()) {
						_sendThread.pushMessage(nm, bFileDumpData);
					} 				
				}
			}else if(msg instanceof AccStatusResponseMessage) {
					Log.i(TAG, "read AccStatusResponseMessage");
					
					mbAccRcv = true;

					// Power-off handling only happens when the auto-finish preference is on; newer
					// device versions get it at once, older ones after 20 seconds.
					Boolean isAutoFinishPrep = DataInstance.createInstance(getApplicationContext()).getAutoFinishPrep();
					
					if (isAutoFinishPrep == true) {
						if(MainActivity.getInstance().mQSRVDver.isSupport(QSRVDver.arSF3_2016_02_VER) ){
							_saveParkHandler.sendEmptyMessage(MSG_ACC_OFF);
						} else {
							_saveParkHandler.sendEmptyMessageDelayed(MSG_ACC_OFF, 20000);
						}
					} else {
						// do nothing
					}

				} else if(msg instanceof MacAddressReceiveMsg) {
				DataInstance.createInstance(getApplicationContext()).setMacAddress(((MacAddressReceiveMsg) msg).getMacAddress());
					Log.i(TAG, "[MacAddressReceiveMsg] MacAddress = " + ((MacAddressReceiveMsg) msg).getMacAddress());
			}
			else{
                // Any other message is answered through DataManager; a null result means no reply
                // is sent.
                NetworkMessage rmsg = DataManager.getInstance(getApplicationContext()).ResponseMessage(msg);
                if(rmsg != null){
					_sendThread.pushMessage(rmsg, false);
				}
			}	
		} catch (Exception e) {
			Log.e(TAG, "onConnected()", e);
		}
	}

	@Override
	public void onStateChanged(int state) {
		// Only posts the state; the broadcast happens on the main thread in _connectStateHandler.
		_connectStateHandler.obtainMessage(MSG_CHANGED_STATE, state, 0).sendToTarget();
	}

	private void stopSendThread(){
		if(_sendThread == null)
			return;
		try{
			// Interrupt then join waits until the thread has finished; finally clears the field
			// even when join throws, so later sends are dropped.
			_sendThread.interrupt();
			_sendThread.join();
		}catch (Exception e) {
			return;
		}finally{
			_sendThread = null;
		}
	}
	
	/**
	 * Starts one connection attempt: the agreed address when it is set and the 15 second window
	 * since _retryStartTime is still open, otherwise the next address in the list, advancing the
	 * index.
	 */
	private void startClientSrv_ConnectThread(){

		Log.i(TAG,"startClientSrv_ConnectThread. ");
		if(_networkSrv == null)
			Log.e(TAG,"## _networkSrv is null");
		else
			Log.e(TAG,"## _networkSrv.getState() : " + _networkSrv.getState() );	
		if(_agreedAddress == null)
			Log.e(TAG,"## _agreedAddress is null");
		else{
			Log.e(TAG,"## _retryStartTime : " + _retryStartTime );	
			Log.e(TAG,"## _arrayAddress.length : " + _arrayAddress.length);
			Log.e(TAG,"## _tryConnectIndex : " + _retryStartTime);	
		}
		try{
            if(_networkSrv == null || _networkSrv.getState() != NetworkClientSrv.STATE_NONE)
                Log.e(TAG, "## [connect()] mConnectErrState : " + mConnectErrState);
            
			if(_agreedAddress != null && System.currentTimeMillis() - _retryStartTime <= (15*1000)){
				Log.i(TAG, "## [connect()] connecting to " + _agreedAddress.toString());
				_networkSrv.startConnectThread(_agreedAddress);
			}else{
				// An empty or used-up list resets the index to 0 and returns without connecting;
				// nothing is reported from here.
				if(_arrayAddress.length <= 0 || _tryConnectIndex >= _arrayAddress.length){
					_tryConnectIndex = 0;
					if(_arrayAddress.length <= 0)
						Log.e(TAG, "## [connect()] error : _arrayAddress.length <= 0");
					if(_tryConnectIndex >= _arrayAddress.length)
						Log.e(TAG, "## [connect()] error : _tryConnectIndex >= _arrayAddress.length");
					return;
				}
				
				Log.i(TAG, "## [connect()] _arrayAddress size = " + _arrayAddress.length);
				Log.i(TAG, "## [connect()] _tryConnectIndex size = " + _tryConnectIndex);
				for(int i=0; i<=_tryConnectIndex; i++)
					Log.i(TAG, "## [connect()] _arrayAddress[" + i + "] = " + _arrayAddress[_tryConnectIndex].toString());
				// Post-increment: tries entry 0 first and leaves the index at 1 for the next
				// failure.
				_networkSrv.startConnectThread(_arrayAddress[_tryConnectIndex++]);
			}
		}catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	/**
	 * The first three characters of the TID select a model name that replaces the reported one,
	 * and an unknown prefix keeps the reported name; a TID shorter than three characters makes
	 * substring throw.
	 */
	@Override
	public void onDefaultDeviceCheck(String tid, String deviceName, String version, String macaddress) {
		
        if(tid.substring(0,3).equalsIgnoreCase("784")){
            deviceName = "BF500G";
        }
        else if(tid.substring(0,3).equalsIgnoreCase("788")){
            deviceName = "BF550";
        }else if(tid.substring(0,3).equalsIgnoreCase("795")){
            deviceName = "BF700";
        }
        else if(tid.substring(0,3).equalsIgnoreCase("794")){
            deviceName = "G 1.0";
        }else if(tid.substring(0,3).equalsIgnoreCase("785")){
            deviceName = "iQ 3D 7000v";
        }else if(tid.substring(0,3).equalsIgnoreCase("786")){
            deviceName = "iQ 3D 7000 BLACK";
        }else if(tid.substring(0,3).equalsIgnoreCase("787")){
            deviceName = "iQ 3D 7000";
        }else if(tid.substring(0,3).equalsIgnoreCase("789")){
            deviceName = "iQ 3D 9000V";
        }else if(tid.substring(0,3).equalsIgnoreCase("791")){
            deviceName = "iQ 3D 9000";
        }else if(tid.substring(0,3).equalsIgnoreCase("792")){
            deviceName = "iQ 3D 9000 BLACK";
        }else if(tid.substring(0,3).equalsIgnoreCase("793")){
            deviceName = "iQ 7000";
        }
        else if(tid.substring(0,3).equalsIgnoreCase("851")){
            deviceName = "iQ IoT 1.0v";
        }
        else if(tid.substring(0,3).equalsIgnoreCase("852")){
            deviceName = "iQ IoT 1.0 BLACK";
        }
        else if(tid.substring(0,3).equalsIgnoreCase("853")){
            deviceName = "iQ IoT 1.0";
        }
        else if(tid.substring(0,3).equalsIgnoreCase("865")){
            deviceName = "MON3";
        }
        else if(tid.substring(0,3).equalsIgnoreCase("867")){
            deviceName = "iQ 3";
        }
        else if(tid.substring(0,3).equalsIgnoreCase("868")){
            deviceName = "iQ 3S";
        }
        else if(tid.substring(0,3).equalsIgnoreCase("869")){
            deviceName = "iQ BLACK 3";
        }
        else if(tid.substring(0,3).equalsIgnoreCase("810")){
            deviceName = "TEST MODEL";
        }
        
        Log.d(TAG, "check defult connect device");

			// Stores the identity that onConnected will broadcast and save, stamps the retry
			// window, then lets the client start its connected thread.
			_deviceVersion  = version;
			_TID = tid;
			_deviceName = deviceName;
			_macAddress = macaddress;
			_retryStartTime = System.currentTimeMillis();
			_networkSrv.startConnectedThread(true);

	}


	@Override
	public void onConnected(InetAddress addr) {
		// Clearing it makes later attempts use the address list again.
		_agreedAddress = null;

		// The send thread must exist before putMessage is called further down, or the version
		// message would be dropped.
		_sendThread = new SendMessageThread(_networkSrv);
		_sendThread.start();			

		Intent intent = new Intent();
		intent.setAction(ACTION_CONNECTED);
		intent.putExtra(EXTRA_CONNECTED_DEVICE_NAME, _deviceName);
		intent.putExtra(EXTRA_CONNECTED_DEVICE_TID, _TID);
		intent.putExtra(EXTRA_CONNECTED_DEVICE_VERSION, _deviceVersion);
		intent.putExtra(EXTRA_CONNECTED_DEVICE_MACADDRESS, _macAddress);
		intent.putExtra(EXTRA_CONNECTED_DEVICE_IP, addr.getHostAddress());
		sendBroadcast(intent);

        Log.i(TAG, "## TID : " + _TID);
        Log.i(TAG, "## MAC Address : " + _macAddress);
        Log.i(TAG, "## Device Name : " + _deviceName);

        // The stored default device is read before it is overwritten so the new device can be
        // compared with the previous one.
        Environment environment = new Environment(getApplicationContext());
        String deviceTid_before = environment.getDefaultDeviceTID();
        String deviceName_before = environment.getDefaultDeviceNAME();
        String deviceVersion_before = environment.getDefaultDeviceVERSION();

        environment.putDefaultDeviceInfo(_TID, _deviceName, _deviceVersion, _macAddress);
        if(MainActivity.getInstance()!=null) {
			// An empty stored TID means no earlier device, which is handled like a device change.
			if (TextUtils.isEmpty(deviceTid_before)) {
				MainActivity.getInstance().onIntroActivityClosed(null);
			} else {
				// A change in any of TID, name or version, ignoring case, notifies MainActivity.
				if (!(deviceTid_before.equalsIgnoreCase(_TID)) || !(deviceName_before.equalsIgnoreCase(_deviceName)) || !(deviceVersion_before.equalsIgnoreCase(_deviceVersion))) {
					MainActivity.getInstance().onIntroActivityClosed(null);
				}
			}

			// Asks for the MAC 5 seconds later, checking again whether the activity still exists
			// at that time.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (MainActivity.getInstance() != null) MainActivity.getInstance().requestMac();
				}
			}, 5000);
		}

        try {
            PackageInfo packageInfo = FineRemoconApp.getApp().getPackageInfo();
            String model = Build.MODEL;
            Log.i(TAG, "## Smart FineDrive version : " + packageInfo.versionName);
            // Tells the device the phone model and this app's version name.
            putMessage(new VersionResponseMessage(model, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

	}

	@Override
	public void onError(int errcode) {
        mConnectErrState = 1;
		// A failed attempt lets the handler try the next address; a lost link stops the send
		// thread at once, and the handler then stops the client. Other codes only set the error
		// state.
		if(errcode == NetworkClientSrv.ERROR_CONNECT_FAIL){
			Log.e(TAG,"Connect Fail");
			_connectStateHandler.obtainMessage(MSG_CONNECT_FAIL, 0, 0).sendToTarget();
		}else if(errcode == NetworkClientSrv.ERROR_CONNECT_LOST){
            mConnectErrState = 2;
			Log.e(TAG,"Connect Lost");
			stopSendThread();
			_connectStateHandler.obtainMessage(MSG_CONNECT_LOST, 0, 0).sendToTarget();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returns the Binder described above, giving bound clients this instance.
		return _binder;
	}

	@Override
	public String getServiceName() {
		return SERVICENAME;
	}

	@Override
	public void onWriteCompleted(NetworkMessage msg) {        
	}

	@Override
	public InetAddress getServiceAddress() {
		// Delegates to the client; throws once onDestroy has cleared it.
		return _networkSrv.getConnectedAddress();        
	}

	public int getConnectState(){
		return _networkSrv.getState();
	}
	
	public String getDeviceVersion(){
		return _deviceVersion;
	}
	
	public String getTid(){
		return _TID;
	}
	
	public String getDeviceName(){
		return _deviceName;
	}
	
	public String getMacAddress(){
		return _macAddress;
	}
	
	public void disconnect(){
		Log.d(TAG, "disconnect");
		// Joins the send thread before stopping the client.
		stopSendThread();
		if(_networkSrv!=null){
			_networkSrv.stop();
		}
	}	
	
 // 소켓 연결을 시도할 IP 주소들을 받기위한 BroadcastReceiver
    private final BroadcastReceiver _ipReceiver = new BroadcastReceiver() {
    		@Override
        		public void onReceive(Context context, Intent intent) {
            		try{
	                		if("com.solronix.smartfinedrive.request_connect".equals(intent.getAction())){
						// A request received while connected is ignored, so an active connection
						// is kept.
						if(_networkSrv.getState() == NetworkClientSrv.STATE_CONNECTED) {
							Log.d(TAG, "[_ipReceiver] NetworkClientSrv state is STATE_CONNECTED. return!!");
							return;
						}
	                    			// TCP 소켓 연결을 시도 하는 부분..
	                    			int count = intent.getIntExtra("count", 0);
	    	                		InetAddress[] arrayAddr = new InetAddress[count];
	    	                		for(int i=0; i<count; i++){
	    	                			try {
	    	                				arrayAddr[i] = InetAddress.getByName(intent.getStringExtra("address" + i));
	    	                			} catch (UnknownHostException e) {
	    	                				// An unresolvable name leaves a null entry in the
	    	                				// array.
	    	                				Log.e(TAG, "", e);
	    	                			}
	    	                		}    	                		
	    	                		if(_callConnectActivity == true){
	    	                			Log.d(TAG, "is called connect activity");
	    	                		}else{
	    	                			Log.d(TAG, "try connect");
								// A new request replaces the list and starts again from its first
								// entry.
								_arrayAddress = arrayAddr;
								_tryConnectIndex = 0;
								startClientSrv_ConnectThread();
							}
						}
		                }catch (Exception e) {
		                		e.printStackTrace();
		                }
			}
    };
    
    /**
     * Stops the whole service when the hotspot connection is reported lost.
     */
    private final BroadcastReceiver _autoCloseReceiver = new BroadcastReceiver() {
    		@Override
        		public void onReceive(Context context, Intent intent) {
			if("com.fineditial.smartfinedrive.ap_connection_lost".equals(intent.getAction())){
				Log.d(TAG, "[_autoCloseReceiver] Wi-Fi HotSpot connection lost. stopSelf()");
				stopSelf();
			}
		}
	};

    // AP 핫스팟의 변경 상태를 알려주는 BroadcastReceiver
    private final BroadcastReceiver _apStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, action);
            if("com.solronix.smartfinedrive.ap_enabled".equals(action)){
                Log.d(TAG, "[_apStateReceiver] mobile ap enabled!");
            }else if("com.solronix.smartfinedrive.ap_enabling".equals(action)){
                Log.d(TAG, "[_apStateReceiver] mobile ap enabling!");
            }else if("com.solronix.smartfinedrive.ap_disabled".equals(action)){
                Log.d(TAG, "[_apStateReceiver] mobile ap disabled!");
                disconnect();
            }else if("com.solronix.smartfinedrive.ap_disabling".equals(action)){
                Log.d(TAG, "[_apStateReceiver] mobile ap disabling!");
            }else if("com.solronix.smartfinedrive.ap_fail".equals(action)){
                Log.d(TAG, "[_apStateReceiver] mobile ap failed!");
            }
        }
    };
}
