/*
 * Keeps the phone's Wi‑Fi hotspot under control as a bound service and watches whether a client
 * device on it answers. Hidden WifiManager and ConnectivityManager methods are called by
 * reflection to read and set the hotspot state and its SSID and password. A main-thread handler
 * runs a polling loop: each MSG_START_PING starts an IPManager task, which reads the ARP table,
 * probes every client, broadcasts the reachable addresses and schedules the next ping. After
 * MAX_RETRY_IP_REACHABLE failed rounds, MSG_END_SEARCH shows a disconnect screen, asks the app to
 * exit, or restarts the loop. Broadcast receivers and static flags shared with other classes
 * start, pause and reset this loop.
 */
package com.solronix.mobileap;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solronix.common.FineUtil;
import com.solronix.common.NetworkClientSrv;
import com.solronix.common.QSRVDver;
import com.solronix.finemileagelog.DataInstance;
import com.solronix.finemileagelog.DisconnectActivity;
import com.solronix.finemileagelog.ErrorAPActivity;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.finemileagelog.IntroActivity;
import com.solronix.finemileagelog.MainActivity;
import com.solronix.finemileagelog.R;
import com.solronix.fineremocon.receiver.ScreenReceiver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Clients bind and get the instance through Binder.getService. Because onStartCommand returns
 * START_NOT_STICKY, the system does not recreate the service on its own after killing it.
 */
public class MobileAPConnector extends Service {
    /**
     * The STATE_* values are the cached hotspot state held in mWiFiAP_State. onCreate,
     * setWifiApEnabled and handleWifiApStateChanged set it from the platform state.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_ENABLE = 1;
    public static final int STATE_DISABLE = 2;
    public static final int STATE_FAILED = 3;
    /**
     * The ACTION_AP_STATE_* broadcasts are sent from handleWifiApStateChanged, one for each
     * platform hotspot state change.
     */
    public static final String ACTION_AP_STATE_ENABLED = "com.solronix.smartfinedrive.ap_enabled";
    public static final String ACTION_AP_STATE_ENABLING = "com.solronix.smartfinedrive.ap_enabling";
    public static final String ACTION_AP_STATE_DISABLED = "com.solronix.smartfinedrive.ap_disabled";
    public static final String ACTION_AP_STATE_DISABLING = "com.solronix.smartfinedrive.ap_disabling";
    public static final String ACTION_AP_STATE_FAIL = "com.solronix.smartfinedrive.ap_fail";
    /**
     * These two actions use a different prefix from the ones above, so listeners must match these
     * exact strings.
     */
    public static final String ACTION_CONNECTED = "com.fineditial.smartfinedrive.ap_connected";
    public static final String ACTION_CONNECT_LOST = "com.fineditial.smartfinedrive.ap_connection_lost";

    /**
     * The SMARTFINE_* values are the return codes of isSmartFineStateChanged: idle, or an edge
     * where the main activity appeared or disappeared.
     */
    private static final int SMARTFINE_IDLE = 0;
    private static final int SMARTFINE_TURNON = 1;
    private static final int SMARTFINE_TURNOFF = 2;

    /**
     * _checkIPHandler handles this message by calling stopSelf. It shares that handler's code
     * space with MSG_START_PING and MSG_END_SEARCH, so it must stay distinct from 0 and 1.
     */
    public static final int MSG_STOP_SERVICE = 4;

    private static final String NETWORK_STATE_CHANGED_ACTION = "android.net.wifi.STATE_CHANGE";
    private static final String ACTION_TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED";
    /**
     * This is the hotspot state broadcast, written as a literal string. _apStateReceiver listens
     * for it.
     */
    private static final String ACTION_WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * IPManager broadcasts this action when at least one client answered. It carries one
     * EXTRA_ADDRESS+index extra for each client and EXTRA_ADDRESS_COUNT.
     */
    public static final String ACTION_CONNECT_DEVICE = "com.solronix.smartfinedrive.request_connect";

    public static final String EXTRA_ERROR_SET_AP_FAILE = "ERROR_CODE";
    /**
     * Address extras are keyed by this prefix plus a zero-based index, for example "address0" and
     * "address1" for two reachable clients.
     */
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_ADDRESS_COUNT = "count";

    /**
     * This flag is set when the old-device recovery at MAX_RETRY_IP_OLD_RECOVER starts, so the
     * recovery runs only once. It is cleared on socket connect or when a final reachability check
     * finds nobody.
     */
    public static Boolean mbOldDeviceRecovering = false;
    public static Boolean mbBtOffBySmartFine = false;

    /**
     * MSG_START_PING and MSG_END_SEARCH are message codes for _checkIPHandler: one starts a probe
     * round, the other handles a lost connection.
     */
    private static final int MSG_START_PING = 0;
    private static final int MSG_END_SEARCH = 1;

    public static final String TAG = "MobileAPConnector";

    /**
     * _retryIpCheckReceiver and _suspendIpCheckReceiver receive these two actions. Sending them
     * resumes or pauses the polling loop.
     */
    public static final String ACTION_CONNECT_RETRY = "com.solronix.smartfinedrive.check_ip_reset";
    public static final String ACTION_CONNECT_SUSPEND = "com.solronix.smartfinedrive.check_ip_suspend";

    /**
     * getClientList reads this kernel ARP table. After the header row, each row holds the IP, HW
     * type, flags, MAC, mask and device columns, separated by spaces.
     */
    public static String ARP_TABLE = "/proc/net/arp";

    /**
     * The field is static, so other classes can read it without binding. getState returns this
     * cache and does not query the platform.
     */
    public static int mWiFiAP_State = STATE_NONE;
    public static boolean mbWifiorgState = false;

    /**
     * This flag is set once DisconnectActivity has been launched, which keeps later end-of-search
     * messages from launching it again. Nothing in this class clears it.
     */
    public static boolean mbShowDiscon = false;
    /**
     * _retryIpCheckReceiver sets this flag. When it is true, MSG_END_SEARCH restarts the loop
     * instead of broadcasting a lost connection and exiting.
     */
    public static boolean mbUserFinishCntStop = false;
    /**
     * This counts the 5 s rechecks while the main activity is gone and the killed flag is set. It
     * stops after 31 posts (counts 0 to 30), about 155 s, and resets when the activity is found.
     */
    private static int mnRecoveryCnt = 0;
    /**
     * changeApState sets this flag. When it is true, end-of-search does not exit the app, and
     * recovery does not turn the hotspot back on.
     */
    public static boolean mbApOffByUser = false;

    private final IBinder _binder = new Binder();
    private WifiManager _wifiManager;
    /**
     * This partial wake lock is acquired while the hotspot is on, so the polling loop keeps
     * running with the screen off. It is released on hotspot disable and in onDestroy.
     */
    private PowerManager.WakeLock _wakeLock = null;
    private PowerManager _powerManager = null;
    /**
     * This is the current probe round. At most one runs at a time, because MSG_START_PING waits
     * while it is unfinished. A finished one is replaced, since an AsyncTask executes only once.
     */
    private IPManager _manager = null;
    private ScreenReceiver mScreenReceiver;

    /**
     * After this many rounds, old-device recovery restores the user's SSID. Each round takes about
     * 5 s or more, so this is roughly 45 s.
     */
    private final int MAX_RETRY_IP_OLD_RECOVER = 9;
    /**
     * After this many rounds without a client, the search ends. At about 5 s or more per round, 24
     * rounds take at least two minutes.
     */
    private final int MAX_RETRY_IP_REACHABLE = 24;
    private final int MAX_RETRY_IP_REACHABLE_NON_CONNECTED = 60;
    private final int MAX_RETRY_IP_REACHABLE_ON_BLUETOOTH = 60;
    /**
     * This value serves as the reachability timeout for each address, the minimum time spent on
     * each address, and the delay between rounds and between data-network rechecks, all in
     * milliseconds.
     */
    private final int CHECK_WAIT_TIME = 5000;
    /**
     * This counts completed probe rounds without success. IPManager increments it on its
     * background thread. Socket connect, a retry broadcast, resetIp, a bind and MSG_END_SEARCH's
     * restart reset it.
     */
    private int _countRechable = 0;
    private NetworkMonitor _networkMonitor = null;
    /**
     * This counts consecutive "disconnected" results from NetworkMonitor. Up to five rechecks are
     * made before the notification is shown.
     */
    private int _networkMonitorCount = 0;

    /**
     * While this flag is true, MSG_START_PING messages are dropped, so the loop stops after the
     * round in flight.
     */
    private boolean _suspendRetryConnect = false;
    private boolean mIsFirstConnect = true;

    private boolean mbTurnOffDone = true;
    /**
     * This tracks whether the main activity was last seen alive, for isSmartFineStateChanged's
     * edge detection. Binder.getService resets it.
     */
    private boolean mbSmartFineRun = false;

    @Override
    public void onCreate() {

        // The screen receiver is registered first and is unregistered in onDestroy.
        mScreenReceiver = new ScreenReceiver(this);
        final IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, screenFilter);
        _powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is created here but not acquired. It is held only once the hotspot is
        // known to be enabled.
        _wakeLock = _powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        _networkMonitor = NetworkMonitor.loadInstance(getApplicationContext());
        _networkMonitor.setOnResultListener(new NetworkMonitor.ResultListener() {
            @Override
            public void onResult(boolean connected) {
                // Results are ignored while the main activity is absent, so no data-network
                // notification appears when the app UI is not running.
                if(MainActivity.getInstance() == null) return;
                if (connected) {
                    Log.d(TAG, "data network connected");
                    hideNoti(R.string.msg_disconnect_data_network);
                    _networkMonitorCount = 0;
                } else {
                    // While checkSetting holds, the check is rerun up to five times, 5 s apart, so
                    // the notification appears after about 25 s. If checkSetting is false, the
                    // notification appears at once.
                    if (_networkMonitorCount < 5 && _networkMonitor.checkSetting()) {
                        Log.d(TAG, "retry check connected state");
                        _networkMonitorCount++;
                        _changeDataNetworkHandler.sendEmptyMessageDelayed(0, CHECK_WAIT_TIME);
                    } else {
                        Log.d(TAG, "data network disconnected");
                        // The notification opens the wireless settings screen.
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                        showNoti(R.string.msg_disconnect_data_network,
                                getString(R.string.msg_comment_check_setting), pendingIntent);
                        // The count is reset so that a later disconnect again gets its five
                        // rechecks.
                        _networkMonitorCount = 0;
                    }
                }
            }
        });

        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .detectAll()
                .permitAll()
                .penaltyLog()
                .build();
        // This policy applies to the main thread, which also runs the reflection calls and some
        // probe code through the handlers. onDestroy replaces it with StrictMode.enableDefaults.
        StrictMode.setThreadPolicy(threadPolicy);
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // This must be set before getWifiApState, which calls its hidden methods by reflection.
        _wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WIFI_AP_STATE state = getWifiApState();
        // Enabling counts as enabled and disabling as disabled. Anything else, including a failed
        // reflection call, leaves the cache at STATE_FAILED.
        if (WIFI_AP_STATE.WIFI_AP_STATE_ENABLED.equals(state) ||
                WIFI_AP_STATE.WIFI_AP_STATE_ENABLING.equals(state)) {
            mWiFiAP_State = STATE_ENABLE;
        } else {
            if (WIFI_AP_STATE.WIFI_AP_STATE_DISABLED.equals(state) ||
                    WIFI_AP_STATE.WIFI_AP_STATE_DISABLING.equals(state)) {
                mWiFiAP_State = STATE_DISABLE;
            } else {
                mWiFiAP_State = STATE_FAILED;
            }

        }

        // These are the custom actions from the socket client: connect failure, connect loss and
        // socket state change with a "STATE" extra.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solronix.smartfinedrive.connect_fail");
        intentFilter.addAction("com.solronix.smartfinedrive.connect_lost");
        intentFilter.addAction("com.solronix.smartfinedrive.state_changed");
        registerReceiver(_networkStateReceiver, intentFilter);
        intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_WIFI_AP_STATE_CHANGED);
        registerReceiver(_apStateReceiver, intentFilter);
        intentFilter = new IntentFilter(ACTION_CONNECT_RETRY);
        registerReceiver(_retryIpCheckReceiver, intentFilter);
        intentFilter = new IntentFilter(ACTION_CONNECT_SUSPEND);
        registerReceiver(_suspendIpCheckReceiver, intentFilter);

        // Connectivity changes trigger the delayed data-network check through
        // _changeDataNetworkHandler.
        intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(_changeDataNetworkReceiver, intentFilter);
        // If the hotspot is already on when the service starts, polling begins at once with the
        // wake lock held. Otherwise it waits for the hotspot-enabled broadcast.
        if(getState() == STATE_ENABLE){
            _checkIPHandler.removeMessages(MSG_START_PING);
            _checkIPHandler.sendEmptyMessage(MSG_START_PING);
            _wakeLock.acquire();

        }
    }

    /**
     * This calls the hidden pingSupplicant method by reflection. It returns false when the method
     * is missing or throws.
     */
    public boolean pingSupplicant() {
        boolean isConnected = false;
        try {
            Method method = _wifiManager.getClass().getMethod("pingSupplicant");
            isConnected = (Boolean) method.invoke(_wifiManager);
        } catch (Exception e) {
        }
        return isConnected;
    }

    public void resetCountRechable() {
        _countRechable = 0;
    }

    /**
     * This probes each ARP client for up to 5 s in turn and returns true on the first one that
     * answers, or false for an empty table. It blocks the caller, so three silent clients take
     * about 15 s.
     */
    private boolean isHotSpotConnected() {
        ArrayList<ClientScanResult> mlistAddress = getClientList(false);
        for (int i = 0; i < mlistAddress.size(); i++) {
            try {
                InetAddress address = InetAddress.getByName(mlistAddress.get(i).getIpAddr());
                if (address.isReachable(CHECK_WAIT_TIME)) {
                    Log.i(TAG, "Connected IP detacted");
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        StrictMode.enableDefaults();
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That case is caught and ignored below.
        try {
            Log.d(TAG, "onDestroy()");

            if (mScreenReceiver != null)
                unregisterReceiver(mScreenReceiver);
            if (_retryIpCheckReceiver != null)
                unregisterReceiver(_retryIpCheckReceiver);
            if(_suspendIpCheckReceiver != null)
                unregisterReceiver(_suspendIpCheckReceiver);
            if (_networkStateReceiver != null)
                unregisterReceiver(_networkStateReceiver);
            if (_apStateReceiver != null)
                unregisterReceiver(_apStateReceiver);
            if (_changeDataNetworkReceiver != null)
                unregisterReceiver(_changeDataNetworkReceiver);
            // A round that has already finished is left alone. A running one is stopped and
            // cancelled.
            if (_manager != null) {
                if (!(_manager.getStatus() == AsyncTask.Status.FINISHED)) {
                    _manager.stopMonitor();
                    _manager = null;
                }
            }
            // This drops queued probe requests so no round starts after teardown.
            _checkIPHandler.removeMessages(MSG_START_PING);
        } catch (IllegalArgumentException iae) {

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // The finally block releases the wake lock and clears the data-network notification
            // even if unregistering failed.
            if (_wakeLock != null) {
                if (_wakeLock.isHeld()) {
                    _wakeLock.release();
                }
            }
            hideNoti(R.string.msg_disconnect_data_network);
        }
    }

    /**
     * This replaces the hotspot SSID and password with a generated pair. It returns true without
     * changes when SSID change is disabled, and false on any failure. For a line number ending in
     * 5678, the SSID becomes the fixed prefix followed by "5678", and the key comes from
     * DataInstance.getApKey. The previous user SSID and password are saved first, so
     * restoreApNamePwd can write them back.
     */
    public static boolean changeApNamePwd(Context context) {
        try {
            DataInstance _instance = DataInstance.createInstance(context);
            if(!_instance.getSsidChange()) return true;

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Getting the existing configuration
            WifiConfiguration config = null;
            try {
                Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
                config = (WifiConfiguration) method.invoke(wifiManager);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String phone = telephonyManager.getLine1Number();
            // A number shorter than five characters is rejected before the last four digits are
            // taken.
            if (phone.length() < 5) {
                Log.e(TAG, "Phone number is incorrect : " + phone);
                return false;
            }
            //Get the last 4 digit
            phone = phone.substring(phone.length() - 4, phone.length());
            Log.i(TAG, "## user ssid : " + config.SSID);
            // The prefix check keeps a second run from saving the generated SSID over the user's
            // own one. An empty SSID is not saved either.
            if (config.SSID.length() > 0 && !config.SSID.contains("SmartFine")) {
                // keep the user's own SSID and password so they can be restored later
                _instance.putUserSSID(config.SSID);
                _instance.putUserPWD(config.preSharedKey);
                Log.i(TAG, "## save ssid : " + _instance.getUserSSID());
            }
            config.SSID = "SmartFine" + phone;
            String password = _instance.getApKey();
            config.preSharedKey = password;
            Log.e(TAG, "+_+_ Changing to config.SSID : " + config.SSID);

            try {
                Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                // setWifiApConfiguration only stores the configuration. Callers must restart the
                // hotspot for the new name to take effect.
                return (Boolean) method.invoke(wifiManager, config);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This writes the saved user SSID and password back into the hotspot configuration. It returns
     * false when nothing was saved (empty SSID) or when any step throws, for example a null
     * configuration. It does not restart the hotspot; recoverApNamePwd does that afterwards.
     */
    public boolean restoreApNamePwd() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration config = null;
            boolean result = false;
            config = getWifiApConfiguration();
            String ssid = DataInstance.createInstance(getApplicationContext()).getUserSSID();
            String pwd = DataInstance.createInstance(getApplicationContext()).getUserPWD();
            if (ssid.length() < 1) return false;
            config.SSID = ssid;
            config.preSharedKey = pwd;
            Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);

            result = (Boolean) method.invoke(wifiManager, config);

            Log.e(TAG, "Restore default ssid : " + DataInstance.createInstance(getApplicationContext()).getUserSSID());
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This turns the hotspot on or off through the hidden setWifiApEnabled method and retries on
     * failure. On success it updates mWiFiAP_State. A failed enable opens ErrorAPActivity. It
     * sleeps between retries and blocks the caller for up to about 7.5 s.
     */
    public boolean setWifiApEnabled(boolean enabled) {
        Log.i(TAG, "## setWifiApEnabled : " + enabled);
        try {
            boolean result = false;
            {
                int state = _wifiManager.getWifiState();

                // The Wi‑Fi client is switched off before enabling the hotspot, with up to 10
                // retries 250 ms apart.
                if (enabled && (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_ENABLED)) {
                    if (_wifiManager.setWifiEnabled(false)) {
                        Log.i(TAG, "## Wi-Fi off : success");
                    } else {
                        int c = 0;
                        Log.i(TAG, "## Wi-Fi off : fail");
                        for (c = 0; c < 10; c++) {
                            Log.i(TAG, "## Wi-Fi off : retry " + c);
                            boolean _result = _wifiManager.setWifiEnabled(false);
                            FineUtil.sleep(250);
                            if (_result) {
                                Log.i(TAG, "## Wi-Fi off : success");
                                break;
                            }
                        }
                    }
                }
            }

            {
                Method method = _wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                WifiConfiguration config = getWifiApConfiguration();
                // With an empty SSID the hidden call is skipped and the result stays false, so an
                // enable request ends on the error screen.
                if (config != null && (config.SSID == null || config.SSID.isEmpty())) {
                    Log.e(TAG, "config.SSID = null || config.SSID.isEmpty()");
                } else {
                    // Passing null instead of a configuration makes the platform use the stored
                    // hotspot configuration.
                    result = (Boolean) method.invoke(_wifiManager, null, enabled);
                    if (enabled) {
                        if (result) {
                            Log.i(TAG, "## Hospot Turn on : success");
                        } else {
                            Log.i(TAG, "## Hospot Turn on : fail");
                            int c = 0;
                            // There are up to 20 retries 250 ms apart, about 5 s in total, before
                            // the request counts as failed.
                            for (c = 0; c < 20; c++) {
                                Log.i(TAG, "## Hospot Turn on : retry " + c);
                                result = (Boolean) method.invoke(_wifiManager, null, true);
                                FineUtil.sleep(250);
                                if (result) {
                                    Log.i(TAG, "## Hospot Turn on : success");
                                    break;
                                }
                            }
                        }
                    } else {
                        if (result) {
                            Log.i(TAG, "## Hospot Turn off : success");
                        } else {
                            int c = 0;
                            Log.i(TAG, "## Hospot Turn off : fail");
                            for (c = 0; c < 20; c++) {
                                Log.i(TAG, "## Hospot Turn off : retry " + c);
                                result = (Boolean) method.invoke(_wifiManager, null, false);
                                FineUtil.sleep(250);
                                if (result) {
                                    Log.i(TAG, "## Hospot Turn off : success");
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (result) {
                if (enabled) {
                    mWiFiAP_State = STATE_ENABLE;
                } else {
                    mWiFiAP_State = STATE_DISABLE;
                }
            } else {
                if (enabled) {
                    Intent intent = new Intent(this, ErrorAPActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
    }

    /**
     * This makes a single attempt to switch the hotspot off. It does not touch mWiFiAP_State and
     * returns false when reflection throws.
     */
    public boolean setWifiApForcedOFF() {
        Boolean result = false;
        {
            try {
                Method method = _wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                result = (Boolean) method.invoke(_wifiManager, null, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * This reads the hidden integer hotspot state and maps it onto WIFI_AP_STATE by ordinal. Some
     * platforms report 10–14 instead of 0–4, so the value is reduced by 10: a reading of 13
     * becomes index 3. The enum's declaration order must match the platform's numbering.
     * Out-of-range values and reflection failures give WIFI_AP_STATE_FAILED.
     */
    public WIFI_AP_STATE getWifiApState() {

        try {
            Method method = _wifiManager.getClass().getMethod("getWifiApState");
            int tmp = ((Integer) method.invoke(_wifiManager));
            if (tmp >= 10) {
                tmp = tmp - 10;
            }
            if (tmp >= 0 && tmp < WIFI_AP_STATE.values().length)
                return WIFI_AP_STATE.values()[tmp];
            else return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        } catch (Exception e) {
            Log.e(this.getClass().toString(), "", e);
            return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    public int getState() {
        return mWiFiAP_State;
    }

    /**
     * This returns null when the hidden getter is missing or throws. getApName and
     * restoreApNamePwd then fail through their catch blocks.
     */
    public WifiConfiguration getWifiApConfiguration() {
        try {
            Method method = _wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(_wifiManager);
        } catch (Exception e) {
            Log.e(TAG, "getWifiAPConfiguration error : ", e);
            return null;
        }
    }

    /**
     * This is an edge detector on the main activity. It returns TURNOFF once when the activity has
     * disappeared since the last call, TURNON once when it has appeared, and IDLE otherwise. For
     * example, the sequence alive, alive, gone gives TURNON, IDLE, TURNOFF.
     */
    private int isSmartFineStateChanged() {
        if (MainActivity.getInstance() == null) {
            //앱이 죽었는데 아직 스마트파인 ON상태인 경우
            if (mbSmartFineRun) {
                mbSmartFineRun = false;
                Log.e(TAG, "[isSmartFineStateChanged] SMARTFINE_TURNOFF");
                return SMARTFINE_TURNOFF;
            }
        } else if(!mbSmartFineRun){
            //스마트파인 OFF 상태인데 앱이 켜진경우 처음 시작할때
            mbSmartFineRun = true;
            Log.e(TAG, "[isSmartFineStateChanged] SMARTFINE_TURNON");
            return SMARTFINE_TURNON;
        }
        return SMARTFINE_IDLE;
    }

    /**
     * This maps a platform hotspot state onto the cached state, broadcasts it, and starts or stops
     * the wake lock and the polling loop.
     */
    private void handleWifiApStateChanged(WIFI_AP_STATE state) {
        if (WIFI_AP_STATE.WIFI_AP_STATE_DISABLED.equals(state)) {
            FineRemoconApp.isApEnabled = false;
            mWiFiAP_State = STATE_DISABLE;
            Log.d(TAG, "mobile ap disabled!");
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
            if (_wakeLock != null) {
                if (_wakeLock.isHeld()) {
                    _wakeLock.release();
                }
            }

            // The wake lock is released first, so the disabled broadcast is sent with polling no
            // longer kept awake.
            sendBroadcast(new Intent(ACTION_AP_STATE_DISABLED));
            return;
        }
        if (WIFI_AP_STATE.WIFI_AP_STATE_DISABLING.equals(state)) {
            mWiFiAP_State = STATE_DISABLE;
            Log.d(TAG, "mobile ap disabling!");
            sendBroadcast(new Intent(ACTION_AP_STATE_DISABLING));
            return;
        }
        if (WIFI_AP_STATE.WIFI_AP_STATE_ENABLED.equals(state)) {
            FineRemoconApp.isApEnabled = true;
            Log.i(TAG, "###################### mobile ap enabled! #######################");
            // In this case the hotspot was enabled outside the app. The method returns without
            // updating mWiFiAP_State, taking the wake lock or starting polling, so that hotspot is
            // not monitored.
            if(MainActivity.getInstance() == null){
                //유저가 hotspot을 켠경우
                Log.i(TAG, "User turned on hotspot");
                return;
            }
            mWiFiAP_State = STATE_ENABLE;
            sendBroadcast(new Intent(ACTION_AP_STATE_ENABLED));

            if (_wakeLock != null) {
                if (!_wakeLock.isHeld()) {
                    _wakeLock.acquire();
                }
            }
            // Removing before sending keeps exactly one MSG_START_PING queued.
            _checkIPHandler.removeMessages(MSG_START_PING);
            _checkIPHandler.sendEmptyMessage(MSG_START_PING);
            return;
        }
        if (WIFI_AP_STATE.WIFI_AP_STATE_ENABLING.equals(state)) {
            mWiFiAP_State = STATE_ENABLE;
            Log.d(TAG, "mobile ap enabling!");
            sendBroadcast(new Intent(ACTION_AP_STATE_ENABLING));
            return;
        }
        if (WIFI_AP_STATE.WIFI_AP_STATE_FAILED.equals(state)) {
            mWiFiAP_State = STATE_FAILED;
            Log.d(TAG, "mobile ap failed!");
            Intent bIntent = new Intent(ACTION_AP_STATE_FAIL);
            // This is the largest tether error over the tethered interfaces, or 0 if none can be
            // read. It is sent as EXTRA_ERROR_SET_AP_FAILE.
            int lastTetherState = getTetheringState();
            bIntent.putExtra(EXTRA_ERROR_SET_AP_FAILE, lastTetherState);
            sendBroadcast(bIntent);

            // values returned by ConnectivityManager.getLastTetherError
            switch (lastTetherState) {
                case 0:
                    Log.d(TAG, "getLastTetherError " + "TETHER_ERROR_NO_ERROR");
                    break;
                case 1:
                    Log.d(TAG, "getLastTetherError " + "TETHER_ERROR_UNKNOWN_IFACE");
                    break;
                case 2:
                    Log.d(TAG, "getLastTetherError " + "TETHER_ERROR_SERVICE_UNAVAIL");
                    break;
                case 3:
                    Log.d(TAG, "getLastTetherError " + "TETHER_ERROR_UNSUPPORTED");
                    break;
                case 4:
                    Log.d(TAG, "getLastTetherError " + "TETHER_ERROR_UNAVAIL_IFACE");
                    break;
                case 5:
                    Log.d(TAG, "getLastTetherError " + "TETHER_ERROR_MASTER_ERROR");
                    break;
                case 6:
                    Log.d(TAG, "getLastTetherError " + "TETHER_ERROR_TETHER_IFACE_ERROR");
                    break;
                case 7:
                    Log.d(TAG, "getLastTetherError " + "TETHER_ERROR_UNTETHER_IFACE_ERROR");
                    break;
                case 8:
                    Log.d(TAG, "getLastTetherError " + "TETHER_ERROR_ENABLE_NAT_ERROR");
                    break;
                case 9:
                    Log.d(TAG, "getLastTetherError " + "TETHER_ERROR_DISABLE_NAT_ERROR");
                    break;
                case 10:
                    Log.d(TAG, "getLastTetherError " + "TETHER_ERROR_IFACE_CFG_ERROR");
                    break;
            }
            // The error screen opens only for a nonzero tether error. A failure with code 0 is
            // just broadcast.
            if (lastTetherState > 0) {
                Intent intent = new Intent(this, ErrorAPActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return;
        }
    }

    /**
     * This handler has no explicit looper, so it runs on the thread that creates the service, the
     * main thread. Message handlers here must not block for long.
     */
    private final Handler _checkIPHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            Log.e(TAG, "MSG : " + msg.what + "_suspendRetryConnect : " + _suspendRetryConnect);
            // While the loop is suspended, MSG_START_PING matches neither branch below and is
            // dropped, so the loop stops until something clears the flag and posts again.
            if (msg.what == MSG_START_PING && !_suspendRetryConnect) {
                Log.d(TAG, "msg.what = " + msg.what + "_suspendRetryConnect = " + String.valueOf(_suspendRetryConnect) + ", countRechable = " + _countRechable);
                // With no main activity, the loop ends. It is rescheduled every 5 s only while the
                // killed flag is set, up to the mnRecoveryCnt cap.
                if (MainActivity.getInstance() == null ) {

                    Log.e(TAG, "[MSG_START_PING] mMainActivity is null");
                    if(DataInstance.createInstance(getApplicationContext()).getKilled()) {
                        // retry for app recover
                        _checkIPHandler.removeMessages(MSG_START_PING);
                        if(mnRecoveryCnt > 30) {
                            Log.i(TAG, "## mnRecoveryCnt max");
                            return;
                        }
                        _checkIPHandler.sendEmptyMessageDelayed(MSG_START_PING, 5000);
                        mnRecoveryCnt++;
                        Log.e(TAG, "## Task kill recovery count : " + mnRecoveryCnt);
                    }
                    return;
                }
                mnRecoveryCnt = 0;
                // Old-device recovery runs only when recovery is not done, not on the new navi,
                // not already recovering, and SSID change is on. The device must also not support
                // arSF3_2016_02_VER according to mQSRVDver. The countdown starts on the first
                // round, and the user SSID is restored from round 9 on.
                if (!DataInstance.createInstance(getApplicationContext()).getRecoveryDone() && !IntroActivity.mbNewNavi && !mbOldDeviceRecovering &&
                        DataInstance.createInstance(getApplicationContext()).getSsidChange()) {
                    if (!MainActivity.getInstance().mQSRVDver.isSupport(QSRVDver.arSF3_2016_02_VER)) {

                        if (_countRechable == 0) {
                            MainActivity.getInstance().startCountDown();
                        }
                        //9회이상 연결이 안될경우
                        if (_countRechable >= MAX_RETRY_IP_OLD_RECOVER) {
                            mbOldDeviceRecovering = true;
                            recoverApNamePwd();
                        }
                    }
                }
                // When a client does answer this final check, no message is posted. The loop then
                // stays stopped until a broadcast or resetIp restarts it.
                if (_countRechable >= MAX_RETRY_IP_REACHABLE) {
                    // the reachability probes take up to 5 s a client: off the main thread
                    new Thread(new Runnable() {
                        public void run() {
                            if(!isHotSpotConnected()){
                                mbOldDeviceRecovering = false;
                                _checkIPHandler.sendEmptyMessage(MSG_END_SEARCH);
                            }
                        }
                    }).start();
                    Log.e(TAG, "MAX_RETRY_IP_REACHABLE return");
                    _checkIPHandler.removeMessages(MSG_START_PING);
                    return;
                }
                // A round still running is checked again in 500 ms instead of starting a second
                // task. A finished task gets a new instance, since an AsyncTask runs once.
                if (_manager == null) {
                    _manager = new IPManager(_checkIPHandler);
                } else {
                    if (!(_manager.getStatus() == AsyncTask.Status.FINISHED)) {
                        _checkIPHandler.sendEmptyMessageDelayed(MSG_START_PING, 500);
                        return;
                    }
                    Log.d(TAG, "_manager.getStatus() = " + _manager.getStatus());
                    _manager = new IPManager(_checkIPHandler);
                }
                _checkIPHandler.removeMessages(MSG_START_PING);
                _manager.execute();
            } else if (msg.what == MSG_END_SEARCH) {
                if(MainActivity.getInstance() == null){
                    //앱이 죽은 상태
                    Log.e(TAG, "## MainActivity.mMainActivity = null");
                    hotspotStickyOff();
                    return;
                }
                try {
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // The first in the list of RunningTasks is always the
                    // foreground task.
                    ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
                    String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
                    Log.e(TAG, "## name : " + foregroundTaskPackageName);
                    Log.e(TAG, "## getApplicationContext().getPackageName() : " + getApplicationContext().getPackageName());
                    Log.e(TAG, "## mbShowDiscon : " + mbShowDiscon);
                    Log.e(TAG, "## mbApOffByUser : " + mbApOffByUser);
                    Log.e(TAG, "## NetworkClientSrv.PING_STATE : " + NetworkClientSrv.PING_STATE);
                    Log.e(TAG, "## DataInstance.createInstance(getApplicationContext()).getAutoFinishPrep() : " + DataInstance.createInstance(getApplicationContext()).getAutoFinishPrep());

                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    boolean isScreenOn = false;
                    // isInteractive exists from API 20 (KITKAT_WATCH). Older versions fall back to
                    // isScreenOn.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

                        if (powerManager.isInteractive()) { // if screen is on
                            isScreenOn = true;
                        }
                    } else {
                        if (powerManager.isScreenOn()) { // if screen is on
                            isScreenOn = true;
                        }
                    }
                    if (isScreenOn) {
                        // The disconnect screen opens only when this app is in the foreground, has
                        // not already shown it, the user did not turn the hotspot off, the socket
                        // is not connected and auto-finish is on. The return skips the manager
                        // cleanup below.
                        if (foregroundTaskPackageName.equals(getApplicationContext().getPackageName()) && !mbShowDiscon &&
                                !mbApOffByUser && NetworkClientSrv.PING_STATE != NetworkClientSrv.STATE_CONNECTED
                                && DataInstance.createInstance(getApplicationContext()).getAutoFinishPrep()) {
                            Intent intent = new Intent(MobileAPConnector.this, DisconnectActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            //handled bluetooth connection true false
                            intent.putExtra("bluetooth_state", false);
                            startActivity(intent);
                            mbShowDiscon = true;
                            return;
                        }
                    } else {
                        // With the screen off, the loss is broadcast, and the app exits 1 s later
                        // unless the disconnect screen was shown or the user turned the hotspot
                        // off.
                        sendBroadcast(new Intent(ACTION_CONNECT_LOST));
                        if (DataInstance.createInstance(getApplicationContext()).getAutoFinishPrep()) {
                            Handler delayHandler = new Handler();
                            delayHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (MainActivity.getInstance() != null) {
                                        if (!mbShowDiscon && !mbApOffByUser) {
                                            MainActivity.getInstance().exitApp();
                                        }
                                    }
                                }
                            }, 1000);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Unless the user stopped the countdown or turned the hotspot off, the loss is
                // broadcast and, with auto-finish on, the app exits after 1 s. Otherwise counting
                // starts over with a fresh round.
                if (!mbUserFinishCntStop && !mbApOffByUser) {
                    sendBroadcast(new Intent(ACTION_CONNECT_LOST));
                    if (DataInstance.createInstance(getApplicationContext()).getAutoFinishPrep()) {

                        Handler delayHandler = new Handler();
                        delayHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (MainActivity.getInstance() != null) {
                                    Log.e(TAG, "## exitApp");
                                    MainActivity.getInstance().exitApp();

                                }
                            }
                        }, 1000);
                    }
                } else {
                    _suspendRetryConnect = false;
                    _countRechable = 0;
                    _checkIPHandler.sendEmptyMessage(MSG_START_PING);
                }
                Log.e(TAG, "##################### MSG_END_SEARCH - ACTION_CONNECT_LOST #######################");
                // The reference is dropped so the next MSG_START_PING creates a new task.
                if (_manager != null && !(_manager.getStatus() == AsyncTask.Status.FINISHED)) {
                    _manager.stopMonitor();
                }
                _manager = null;
            }else if(msg.what == MSG_STOP_SERVICE){
                stopSelf();
            }
        }
    };
    /**
     * This receiver resumes polling from zero. It also sets mbUserFinishCntStop, so the next end
     * of search restarts the loop instead of exiting.
     */
    private final BroadcastReceiver _retryIpCheckReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_CONNECT_RETRY.equals(action)) {
                mbUserFinishCntStop = true;
                _suspendRetryConnect = false;
                _countRechable = 0;
                _checkIPHandler.sendEmptyMessage(MSG_START_PING);
            }
        }
    };
    /**
     * This pauses polling. A round already running finishes, but the MSG_START_PING its
     * onPostExecute posts is dropped while the flag is set.
     */
    private final BroadcastReceiver _suspendIpCheckReceiver = new BroadcastReceiver(){
      @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (ACTION_CONNECT_SUSPEND.equals(action)) {
              _suspendRetryConnect = true;
              _checkIPHandler.removeMessages(MSG_START_PING);
          }

      }
    };
    /**
     * This feeds socket states into the loop. "None" restarts probing, searching and connecting
     * remove only queued pings, and "connected" also resets the count and clears old-device
     * recovery. Connect failure or loss restarts probing at once.
     */
    private final BroadcastReceiver _networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solronix.smartfinedrive.state_changed".equals(action)) {
                int state = intent.getIntExtra("STATE", 0);
                switch (state) {
                    case NetworkClientSrv.STATE_NONE:
                        Log.i(TAG, "## Socket None!!");
                        _checkIPHandler.removeMessages(MSG_START_PING);
                        _checkIPHandler.sendEmptyMessage(MSG_START_PING);
                        break;
                    case NetworkClientSrv.STATE_SEARCH:
                    case NetworkClientSrv.STATE_CONNECTING:
                        Log.i(TAG, "## Socket connecting..");
                        _checkIPHandler.removeMessages(MSG_START_PING);
                        break;
                    case NetworkClientSrv.STATE_CONNECTED:
                        Log.i(TAG, "## Socket Connected!");
                        // A connected socket clears the auto-finish user-disable setting.
                        DataInstance.createInstance(getApplicationContext()).setAutoFinishUserDisable(false);
                        _checkIPHandler.removeMessages(MSG_START_PING);
                        mIsFirstConnect = false;
                        _countRechable = 0;
                        if (mbOldDeviceRecovering) {
                            mbOldDeviceRecovering = false;
                        }
                        break;
                }
            } else if ("com.solronix.smartfinedrive.connect_fail".equals(action)) {
                Log.e(TAG, "## ACTION_CONNECT_FAIL");
                _checkIPHandler.removeMessages(MSG_START_PING);
                _checkIPHandler.sendEmptyMessage(MSG_START_PING);
            } else if ("com.solronix.smartfinedrive.connect_lost".equals(action)) {
                Log.e(TAG, "## ACTION_CONNECT_LOST ##");
                _checkIPHandler.removeMessages(MSG_START_PING);
                _checkIPHandler.sendEmptyMessage(MSG_START_PING);
            }

        }
    };
    private final BroadcastReceiver _apStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_WIFI_AP_STATE_CHANGED.equals(action)) {
                // The state is read again through reflection instead of from the intent extras.
                WIFI_AP_STATE state = getWifiApState();
                handleWifiApStateChanged(state);
            }
        }
    };
    private final BroadcastReceiver _changeDataNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "receive action : " + intent.getAction());
            // This debounces the check. A burst of broadcasts at 0, 1 and 2 s queues checks at 5,
            // 6 and 7 s. The first check removes the other two.
            _changeDataNetworkHandler.sendEmptyMessageDelayed(0, CHECK_WAIT_TIME);
        }
    };
    /**
     * A NetworkMonitor still pending is executed. A finished one cannot run again, so its check
     * methods are called directly on this thread and the result is passed to onPostExecute. A
     * running one gets a quick checkSetting result.
     */
    private final Handler _changeDataNetworkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            _changeDataNetworkHandler.removeMessages(0);
            AsyncTask.Status status = _networkMonitor.getStatus();
            if (status == AsyncTask.Status.PENDING) {
                Log.i(TAG, "[NetworkMonitor] state pending");
                _networkMonitor.execute(false);
            } else if (status == AsyncTask.Status.FINISHED) {
                Log.i(TAG, "[NetworkMonitor] state finished");
                _networkMonitor.onPostExecute(_networkMonitor.doInBackground(true));
            } else {
                Log.i(TAG, "[NetworkMonitor] state running");
                _networkMonitor.onPostExecute(_networkMonitor.checkSetting());
            }
        }
    };

    /**
     * This runs on a new thread because every step sleeps. The service is reached through
     * MainActivity, and the order is fixed: hotspot off, restore the user SSID, then enable again
     * unless the user turned the hotspot off. A missing main activity throws and the exception is
     * only printed.
     */
    private void recoverApNamePwd() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.getInstance().mobileApConnectorService.hotspotStickyOff();
                    MainActivity.getInstance().mobileApConnectorService.restoreApNamePwd();
                    //ap가 꺼져있는 상태에서는 불필요
                    if (!mbApOffByUser)
                        MainActivity.getInstance().mobileApConnectorService.setWifiApEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * This cancels any round in flight and starts a fresh one at once. It bypasses the 500 ms wait
     * and clears the suspend flag.
     */
    public void resetIp() {
        _suspendRetryConnect = false;
        _countRechable = 0;
        _checkIPHandler.removeMessages(MSG_START_PING);
        if (_manager != null) {
            _manager.stopMonitor();
            _manager.cancel(true);
            _manager = null;
        }
        _manager = new IPManager(_checkIPHandler);
        _manager.execute();
    }

    /**
     * This asks for the hotspot to turn off, then polls up to 20 times at 250 ms intervals, about
     * 5 s, repeating the request until the state reads disabled. It blocks the calling thread.
     */
    public void hotspotStickyOff() {

        Log.e(TAG, "##### hotspotStickyOff");
        FineUtil.turnOnOffWifiAP(getApplicationContext(), false);
        for (int c = 0; c < 20; c++) {
            WIFI_AP_STATE _state = getWifiApState();
            if (WIFI_AP_STATE.WIFI_AP_STATE_DISABLED.equals(_state)) {
                Log.i(TAG, "WiFi AP disabled");
                break;
            } else {
                if (c < 20) {
                    Log.i(TAG, "Wait for AP off.." + c);
                    FineUtil.sleep(250);
                    FineUtil.turnOnOffWifiAP(getApplicationContext(), false);
                } else {
                    Log.e(TAG, "Wait for AP off fail");
                }
            }
        }
    }


    private ArrayList<ClientScanResult> getClientList(boolean onlyReachables) {
        return getClientList(onlyReachables, 500);
    }

    private ArrayList<ClientScanResult> getClientList(boolean onlyReachables, int reachableTimeout) {
        BufferedReader br = null;
        ArrayList<ClientScanResult> result = null;
        try {
            result = new ArrayList<ClientScanResult>();
            br = new BufferedReader(new FileReader(ARP_TABLE));
            String line;
            while ((line = br.readLine()) != null) {
                Log.d(TAG, "line : " + line);
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {
                    // Basic sanity check
                    String mac = splitted[3];

                    if (mac.matches("..:..:..:..:..:..")) {
                        if (!onlyReachables) {
                            // A matching row with fewer than six fields throws here. The catch
                            // ends reading, and the rows collected so far are returned.
                            result.add(new ClientScanResult(splitted[0], splitted[3], splitted[5], false));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getClientError : ", e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "reader close getClientError : ", e);
            }
        }
        return result;
    }

    /**
     * This is one probe round on AsyncTask's background thread. Its result chooses the delay
     * before the next MSG_START_PING.
     */
    private class IPManager extends AsyncTask<Void, Void, Boolean> {
        private Handler mRetryHandler = null;

        private ArrayList<InetAddress> mlistAddress = new ArrayList<InetAddress>();

        private IPManager(Handler handler) {
            mRetryHandler = handler;
        }

        /**
         * The ARP entries are literal IPs, so getByName parses them without a name lookup. Entries
         * that fail are logged and skipped.
         */
        private void updateIP(ArrayList<ClientScanResult> listIP) {
            int i = 0;
            if (mlistAddress == null) {
                mlistAddress = new ArrayList<InetAddress>();
            }
            mlistAddress.clear();
            Log.d(TAG, "publish IP size : " + listIP.size());
            for (i = 0; i < listIP.size(); i++) {
                try {
                    mlistAddress.add(InetAddress.getByName(listIP.get(i).getIpAddr()));
                } catch (UnknownHostException e) {
                    Log.d(TAG, "error change hostname : " + listIP.get(i).getIpAddr(), e);
                }
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        /**
         * Each address gets at least about 5 s. A reachable address broadcasts ACTION_CONNECTED
         * and is added to the request intent. An unreachable one is probed again, and the time is
         * padded up to 5 s. Two failed 5 s probes take about 10 s with no extra sleep. The round
         * counter rises once per round, whatever the client count.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            int i = 0;
            int connected_client = 0;
            Boolean _ret = false;
            boolean is_client_exist = true;

            Intent intent = new Intent(ACTION_CONNECT_DEVICE);

            updateIP(getClientList(false));

            if (!mlistAddress.isEmpty()) {
                Log.i(TAG, "## Number of connected IP : " + mlistAddress.size());
                for (i = 0; i < mlistAddress.size(); i++) {
                    try {
                        long _startTime = System.currentTimeMillis();
                        Boolean _reachable;
                        long _waitTime = CHECK_WAIT_TIME;
                        if (getState() == STATE_ENABLE && mlistAddress.get(i).isReachable(CHECK_WAIT_TIME)) {
                            Log.i(TAG, "## Wi-Fi HotSpot Connected : " + i);
                            Log.i(TAG, "## connected client ip : " + mlistAddress.get(i).getHostAddress());
                            sendBroadcast(new Intent(ACTION_CONNECTED));
                            // Clients are indexed in the order they answer, so the keys stay
                            // contiguous from "address0" up to count minus one.
                            intent.putExtra(EXTRA_ADDRESS + connected_client, mlistAddress.get(i).getHostAddress());
                            connected_client++;
                        } else {
                            _reachable = mlistAddress.get(i).isReachable(CHECK_WAIT_TIME);
                            long _consumeTime = (System.currentTimeMillis() - _startTime);
                            _waitTime = CHECK_WAIT_TIME - _consumeTime;
                            Log.i(TAG, "## Connecting ip : " + mlistAddress.get(i).getHostAddress());
                            Log.i(TAG, "## wait time : " + _waitTime + ", State : " + getState() + ", Reachable : " + _reachable.toString());
                            if (_waitTime > 0) {
                                Thread.sleep(_waitTime);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "IP check exception : ", e);
                    }
                }
                _countRechable++;
            } else {
                _countRechable++;
                Log.d(TAG, "list is empty");
                is_client_exist = false;
            }

            // a check that stopMonitor stopped reports nothing
            if (isCancelled()) return false;
            if (connected_client > 0) {
                Log.d(TAG, "connecting...(" + connected_client + ")");
                intent.putExtra(EXTRA_ADDRESS_COUNT, connected_client);
                sendBroadcast(intent);
                _ret = true;
            } else {
                // Below the limit, an empty table returns true (next round in 5 s). Silent clients
                // return false (next round at once, since probing already took time).
                if (_countRechable < MAX_RETRY_IP_REACHABLE) {
                    if (!is_client_exist) {
                        Log.d(TAG, "count reachable failed 1 : " + _countRechable);
                        _ret = true;
                    } else {
                        Log.d(TAG, "count reachable failed 2 : " + _countRechable);
                        _ret = false;
                    }
                } else {
                    // At the limit with auto-finish off, the count resets to zero and the round
                    // returns false, so polling simply continues.
                    if (!DataInstance.createInstance(getApplicationContext()).getAutoFinishPrep()) {
                        _countRechable = 0;
                    } else {
                        if (mRetryHandler != null) {
                            Log.d(TAG, "ip disconnected");
                            mRetryHandler.sendEmptyMessage(MSG_END_SEARCH);
                            mRetryHandler.removeMessages(MSG_START_PING);
                            // The handler is dropped so that onPostExecute schedules nothing after
                            // MSG_END_SEARCH. stopMonitor and updateIP both handle the null list.
                            mlistAddress = null;
                            mRetryHandler = null;
                        }
                        _ret = true;
                    }
                }
            }
            return _ret;
        }

        /**
         * cancel(true) may interrupt the background thread. An interrupted sleep or probe is
         * caught for each address, and the cancelled check then returns false.
         */
        public void stopMonitor() {
            Log.d(TAG, "stop monitor");
            if (mlistAddress != null) {
                if (!mlistAddress.isEmpty()) {
                    mlistAddress.clear();
                }
                // empty, not null: the background check may still be looping over it
                mlistAddress = new ArrayList<InetAddress>();
            }
            cancel(true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }

        /**
         * This runs on the main thread only for rounds that were not cancelled. A true result
         * waits 5 s before the next round; false starts one at once.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "IP search result : " + result);
            if (mRetryHandler == null) return;
            mRetryHandler.removeMessages(MSG_START_PING);
            if (result) {
                mRetryHandler.sendEmptyMessageDelayed(MSG_START_PING, CHECK_WAIT_TIME);
            } else {
                mRetryHandler.sendEmptyMessage(MSG_START_PING);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {

            Log.d(TAG, "monitor is onCancelled");
            super.onCancelled();
        }

    }

    /**
     * This returns null when the configuration cannot be read or is null.
     */
    public String getApName() {
        try {
            WifiConfiguration config = getWifiApConfiguration();
            String ap_name = config.SSID;
            Log.d(TAG, "ap_name : " + ap_name);
            return ap_name;
        } catch (Exception e) {
            Log.e(this.getClass().toString(), "", e);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public class Binder extends android.os.Binder {
        /**
         * Each bind resets the activity edge detector and the round counter.
         */
        public MobileAPConnector getService() {
            Log.d(TAG, "bindService");
            mbSmartFineRun = false;
            _countRechable = 0;
            return MobileAPConnector.this;
        }
    }

    /**
     * This returns the largest getLastTetherError code over the currently tethered interfaces. It
     * returns 0 when none are tethered or reflection fails.
     */
    private int getTetheringState() {
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        int tethered_error = 0;

        try {
            String[] tethered = (String[]) cManager.getClass()
                    .getMethod("getTetheredIfaces").invoke(cManager);
            if (tethered != null) {

                for (int i = 0; i < tethered.length; i++) {
                    Integer tethered_num = (Integer) cManager
                            .getClass()
                            .getMethod("getLastTetherError", String.class)
                            .invoke(cManager, tethered[i]);
                    if (tethered_error < tethered_num)
                        tethered_error = tethered_num;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getTetheringState error", e);
        }

        return tethered_error;
    }

    /**
     * The string resource id doubles as the notification id, so hideNoti with the same id cancels
     * it. The notification stays after being tapped.
     */
    private void showNoti(int type, String text, PendingIntent pendingIntent) {
        try {
            Log.d(TAG,"show notification id : " + type);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(getString(type))
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setWhen(System.currentTimeMillis());
            Notification notification = mBuilder.build();
            FineRemoconApp.getApp().notification(type, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideNoti(int type) {
        FineRemoconApp.getApp().cancelNotification(type);
    }

    /**
     * This toggles the hotspot from the cached state. mbApOffByUser is set before switching, so
     * end-of-search and recovery see it. It blocks through setWifiApEnabled's retries.
     */
    public void changeApState(){
        if (mWiFiAP_State == STATE_ENABLE) {
            mbApOffByUser = true;
            setWifiApEnabled(false);
            if(MainActivity.getInstance() != null){
                MainActivity.getInstance().hideNoti(FineRemoconApp.NOTI_STATE);
            }
        } else {
            mbApOffByUser = false;
            setWifiApEnabled(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent is ignored. The service does its work through binding and its
        // registered receivers.
        return Service.START_NOT_STICKY;
    }
}
