/*
 * Keeps the app's settings and small pieces of saved state in one private SharedPreferences file:
 * feature toggles, Bluetooth and car identifiers, hotspot details, an account and a region.
 * Callers get the one process-wide object from createInstance, and every accessor reaches storage
 * through the context stored at that first call. Each value has a get/set pair over one key.
 * Setters open an editor, put a single value and commit it. Getters read with a default that
 * applies while the key has never been written. Nothing is cached in fields, so every read sees
 * the latest committed value from any caller.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public class DataInstance {

    /**
     * getName gives the fully qualified name, so log lines are tagged
     * "com.solronix.finemileagelog.DataInstance" rather than just "DataInstance".
     */
    private static final String TAG = DataInstance.class.getName();

    /**
     * Assigned by the first createInstance call and never reset, so the same object serves the
     * rest of the process.
     */
    private static DataInstance _instance;
    /**
     * This is the context from the first createInstance call. Contexts passed to later calls are
     * ignored, so every accessor reads and writes through this one.
     */
    private Context _context;

    /**
     * Every key below lives in this single file. Renaming it starts from an empty file, and each
     * getter then returns its default until values are written again.
     */
    private static final String PREF_NAME_SETTING = "FINEDRIVE.SETTING.CALENDAR";

    /**
     * The string values are the stored keys, not the constant names, and several differ. For
     * example, KEY_BTCON_DEVICE_NAME is stored as "KEY_AUTOCON_BT_DEVICE". Editing a string orphans
     * any value already saved under it.
     */
    private static final String KEY_MACADDRESS = "KEY_MACADDRESS";
    private static final String KEY_BT_AUTO_RUN_INFO_MSG = "KEY_BT_AUTO_RUN_INFO_MSG";
    private static final String KEY_BTCON_DEVICE_NAME = "KEY_AUTOCON_BT_DEVICE";

    private static final String KEY_HOTSPOT_AUTO_ON = "KEY_HOTSPOT_AUTO_ON";
    private static final String KEY_AUTORUN_APP = "KEY_AUTORUN_APP";
    private static final String KEY_SSID_CHANGE = "KEY_SSID_CHANGE";
    private static final String KEY_BT_AUTO_OFF = "KEY_BT_AUTO_OFF";

    private static final String KEY_REVERSE_HISTORY = "KEY_REVERSE_HISTORY";
    private static final String KEY_AUTO_MUTE_SAVE = "AUTO_MUTE_SAVE";
    private static final String KEY_NUM_LOCK_SAVE = "NUM_LOCK_SAVE";
    private static final String KEY_SCREEN_OFF_LOCK_SAVE = "SCREEN_OFF_LOCK_SAVE";
    /**
     * KEY_AUTO_FINISH and KEY_DISCONNECT_AUTO_FINISH are separate entries. The first backs the
     * user-disable flag and the second backs getAutoFinishPrep, so writing one leaves the other
     * unchanged.
     */
    private static final String KEY_AUTO_FINISH = "KEY_AUTO_FINISH";
    private static final String KEY_DISCONNECT_AUTO_FINISH = "KEY_DISCONNECT_AUTO_FINISH";
    private static final String KEY_TTS_USE = "KEY_TTS_USE";
    private static final String KEY_TTS_PHONEBOOK = "KEY_TTS_PHONEBOOK";

    private static final String KEY_AGREEMENT_1602 = "KEY_AGREEMENT_1602";
    private static final String KEY_PREVENT_AUTOSTART_WIFI = "KEY_PREVENT_AUTOSTART_WIFI";

    private static final String KEY_USE_TEST_SERVER = "KEY_USE_TEST_SERVER";

    private static final String KEY_WILL_SEND_DEST = "KEY_WILL_SEND_DEST";
    private static final String KEY_USER_WIFI_STATE = "KEY_USER_WIFI_STATE";

    private static final String KEY_USER_SSID = "KEY_USER_SSID";
    private static final String KEY_USER_PWD = "KEY_USER_PWD";
    private static final String KEY_AP_KEY = "KEY_AP_KEY";
    private static final String KEY_KILLED = "KEY_KILLED";
    private static final String KEY_VISIBLE = "KEY_VISIBLE";

    private static final String KEY_RECOVERY_DONE = "KEY_RECOVERY_DONE";

    private static final String KEY_LAST_REGION = "KEY_LAST_REGION";
    private static final String KEY_ACCOUNT = "KEY_ACCOUNT";

    private static final String KEY_CARID = "KEY_CARID";
    private static final String KEY_CAR_RESNAME = "KEY_CAR_RESNAME";

    private static final String KEY_NEW_SAFECOIN = "KEY_NEW_SAFECOIN";
    private static final String KEY_COIN_SNS_POPUP_DISABLE = "KEY_COIN_SNS_POPUP_DISABLE";

    private static final String KEY_NOMORE_HOTSPOT_INFO = "KEY_NOMORE_HOTSPOT_INFO";
    private static final String KEY_NOMORE_INTRO = "KEY_NOMORE_INTRO";

    /**
     * Only "TURN_ON_POWER" is what sits in the file.
     */
    private static final String KEY_DATA_TURN_ON_POWER_CONNECTED = "TURN_ON_POWER";
    private static final String KEY_DATA_BT_DEVICE_CONNECTED = "BT_DEVICE_CONNECTED";


    /**
     * Private so that instances come only from createInstance.
     */
    private DataInstance(Context context) {
        _context = context;
    }

    public static DataInstance createInstance(Context context) {
        if( _instance == null ) {
            // This runs at error level but only on the call that actually creates the instance.
            Log.e(TAG, "[createInstance] _instance = null");
            _instance = new DataInstance(context);
        }
        return _instance;
    }

    public void putPowerConnectingGuide(boolean bConnected) {
        // Context.getSharedPreferences hands back the same object for a given name, so fetching it
        // on every call does not reread the file.
        SharedPreferences.Editor editor = _context.getSharedPreferences(
                PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_DATA_TURN_ON_POWER_CONNECTED, bConnected);
        // commit writes synchronously on the calling thread before returning. Its boolean result
        // is ignored here and in every other setter.
        editor.commit();
    }

    public boolean getPowerConnectingGuide() {
        boolean data = _context.getSharedPreferences(
                PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_DATA_TURN_ON_POWER_CONNECTED, false);
        // This is false until putPowerConnectingGuide stores a value.
        return data;
    }

    public void putBTDeviceConnectingGuide(boolean bConnected) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(
                PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_DATA_BT_DEVICE_CONNECTED, bConnected);
        editor.commit();
    }

    public boolean getBTDeviceConnectingGuide() {
        boolean data = _context.getSharedPreferences(
                PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_DATA_BT_DEVICE_CONNECTED, true);
        // Unlike the power guide, this defaults to true, so it reads true until
        // putBTDeviceConnectingGuide(false) is committed.
        return data;
    }


    // 최근 주행 기록을 역순으로 표시할지 유무
    public boolean getReverseHistoryPrep(){
       boolean data = _context.getSharedPreferences(
                PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_REVERSE_HISTORY, false);
        // This is false on a fresh install, until setReverseHistory(true) is committed.
        return data;
    }

    public void setReverseHistory(boolean reverseFlag){
        SharedPreferences.Editor editor = _context.
                getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_REVERSE_HISTORY, reverseFlag);
        editor.commit();
    }

    // 핫스팟 자동 실행
    public boolean getHotSpotAutoOnPrep(){
        boolean data = _context.getSharedPreferences(
                PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_HOTSPOT_AUTO_ON, true);
        // Defaults to true, so hotspot auto-on reads as enabled before the user changes it.
        return data;
    }

    public void setHotSpotAutoOn(boolean bOn){
        SharedPreferences.Editor editor = _context.
                getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_HOTSPOT_AUTO_ON, bOn);
        editor.commit();
    }
    // 자동 기록 종료
    public boolean getAutoFinishPrep(){
        boolean data = _context.getSharedPreferences(
                PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_DISCONNECT_AUTO_FINISH, true);
        // This reads KEY_DISCONNECT_AUTO_FINISH, not KEY_AUTO_FINISH, with a default of true.
        return data;
    }

    public void setAutoFinish(boolean bOn){
        SharedPreferences.Editor editor = _context.
                getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_DISCONNECT_AUTO_FINISH, bOn);
        editor.commit();
    }

    // Bluetooth 자동 off
    public boolean getBtOffPrep(){
        boolean data = _context.getSharedPreferences(
                PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_BT_AUTO_OFF, false);
        // This is false until setBtOff(true) is committed.
        return data;
    }

    public void setBtOff(boolean bOnBluetoothOff){
        SharedPreferences.Editor editor = _context.
                getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_BT_AUTO_OFF, bOnBluetoothOff);
        editor.commit();
    }

    // 기록 중 자동 Mute 기능 사용 여부
    public boolean getAutoMutePrep(){
        boolean data = _context.getSharedPreferences(
                PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_AUTO_MUTE_SAVE, true);
        // Defaults to true, like the NumLock and screen-off-lock flags below, so all three read
        // enabled on a fresh install.
        return data;
    }

    public void setAutoMuteSave(boolean bAutoMuteSave){
        SharedPreferences.Editor editor = _context.
                getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_AUTO_MUTE_SAVE, bAutoMuteSave);
        editor.commit();
    }

    // 기록 중 NumLock 자동 Up 여부
    public boolean getNumLockPrep(){
        boolean data = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_NUM_LOCK_SAVE, true);
        return data;
    }

    public void setNumLockSave(boolean bNumLockSave){
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_NUM_LOCK_SAVE, bNumLockSave);
        editor.commit();
    }

    // 기록 중 화면 OffLock 사용 여부
    public boolean getScreenOffLockPrep(){
        boolean data = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_SCREEN_OFF_LOCK_SAVE, true);
        return data;
    }

    public void setScreenOffLockFlag(boolean bScreenOffLock){
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_SCREEN_OFF_LOCK_SAVE, bScreenOffLock);
        editor.commit();
    }

    public boolean getAutoFinishUserDisable(){
        // Backed by KEY_AUTO_FINISH and independent of getAutoFinishPrep. It reads false until
        // setAutoFinishUserDisable(true) is committed.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_AUTO_FINISH, false);
    }

    public void setAutoFinishUserDisable(boolean bFlag){
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_AUTO_FINISH, bFlag);
        editor.commit();
    }

    //TTS 에서 기본 기능 사용
    public boolean getTTSusePrep(){
        // This is false until setTTSuseFlag(true) is committed.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_TTS_USE, false);
    }

    public void setTTSuseFlag(boolean bUseTTS){
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_TTS_USE, bUseTTS);
        editor.commit();
    }

    //TTS 에서 전화번호부 등록된 연락처에 대해서만 음성지원
    public boolean getTTS_SpeakOnlyInPhoneBookPrep(){
        // Reads false by default, independently of the KEY_TTS_USE flag.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_TTS_PHONEBOOK, false);
    }

    public void setTTS_SpeakOnlyInPhoneBookFlag(boolean bFlag){
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_TTS_PHONEBOOK, bFlag);
        editor.commit();
    }

    public boolean getAgreement1602(){
        // This is false until setAgreement1602(true) is committed.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_AGREEMENT_1602, false);
    }

    public void setAgreement1602 (boolean flag) {
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_AGREEMENT_1602, flag);
        editor.commit();
    }

    public boolean getFinish_When_WiFi_Connected_Prep(){
        // This is stored under KEY_PREVENT_AUTOSTART_WIFI and defaults to false.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_PREVENT_AUTOSTART_WIFI, false);
    }

    public void setFinish_When_WiFi_Connected_Flag (boolean flag) {
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_PREVENT_AUTOSTART_WIFI, flag);
        editor.commit();
    }

    // 자동 연결한 MacAddress 를 Save
    public String getMacAddress_Prep() {
        // An empty string, not null, means nothing is saved, so callers can test isEmpty().
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getString(KEY_MACADDRESS,"");
    }

    public void setMacAddress(String macAddress){
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        // Passing null makes putString remove the entry, after which getMacAddress_Prep returns ""
        // again. The same holds for every string setter in this class.
        editor.putString(KEY_MACADDRESS, macAddress);
        editor.commit();
    }

    // 자동 설정에 성공한 CarId 를 Save
    public String getCarID_Prep() {
        // This returns an empty string until setCarID stores one.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getString(KEY_CARID,"");
    }

    public void setCarID(String sCarID){
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putString(KEY_CARID, sCarID);
        editor.commit();
    }

    // 자동 설정에 성공한 CarResName 를 Save
    public String getCarResName(){
       // This reads the KEY_CAR_RESNAME entry that setCarResNamePrep writes. It returns an empty
       // string until that runs.
       return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getString(KEY_CAR_RESNAME,"");
    }

    public void setCarResNamePrep(String sResName) {
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putString(KEY_CAR_RESNAME, sResName);
        editor.commit();
    }

    // 자동 연결한 Bluetooth Device Name을 Shared Pref에 Save
    public void setBTConDeviceName(String sName){
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putString(KEY_BTCON_DEVICE_NAME, sName);
        editor.commit();
    }

    // 자동 연결한 Bluetooth Device Name을 Shared Pref에서 Load
    public String getBTConDeviceName(){
        // This returns an empty string until setBTConDeviceName stores a name.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getString(KEY_BTCON_DEVICE_NAME, "");
    }



    // 세이프코인 안내 팝업 표시 유무
    public boolean getCoinSharePopupDisablePrep() {
        // This is false until setCoinSharePopupDisable(true) is committed.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_COIN_SNS_POPUP_DISABLE, false);
    }

    /**
     * The parameter is a boxed Boolean. putBoolean unboxes it, so a null argument throws
     * NullPointerException before anything is written.
     */
    public void setCoinSharePopupDisable( Boolean bFlag ) {
        SharedPreferences.Editor editor = _context
                .getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_COIN_SNS_POPUP_DISABLE, bFlag);
        editor.commit();
    }

    // BT AutoRun 자동 기록 안내
    public void putBTDeviceConnectingGuideMsgShow(boolean bEnable) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(
                PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_BT_AUTO_RUN_INFO_MSG, bEnable);
        editor.commit();
    }

    /**
     * Uses KEY_BT_AUTO_RUN_INFO_MSG, separate from the BT_DEVICE_CONNECTED flag above, and
     * defaults to false, unlike that flag.
     */
    public boolean getBTDeviceConnectingGuideMsgShow() {
        boolean data = _context.getSharedPreferences(
                PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_BT_AUTO_RUN_INFO_MSG, false);
        return data;
    }

    public void putUserSSID(String ssid) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_SSID, ssid);
        editor.commit();
    }

    public String getUserSSID()  {
       // This returns an empty string until putUserSSID stores one.
       return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getString(KEY_USER_SSID, "");
    }

    public void putUserPWD(String pwd) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_PWD, pwd);
        editor.commit();
    }

    public String getUserPWD() {
       // This returns an empty string until putUserPWD stores one.
       return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getString(KEY_USER_PWD, "");
    }

    /** The key the app gives the hotspot: ten random letters and digits, made once and kept. */
    public String getApKey() {
        SharedPreferences pref = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE);
        // An empty result means no key exists yet. Once one is stored, it is returned unchanged on
        // every later call.
        String key = pref.getString(KEY_AP_KEY, "");
        if (key.isEmpty()) {
            // SecureRandom draws the characters, since the result is used as a key rather than an
            // arbitrary label.
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            // The alphabet holds 32 characters, so nextInt(32) yields indices 0 to 31 and each
            // character is equally likely. Ten draws give 32^10 = 2^50 possible keys.
            for (int i = 0; i < 10; i++) sb.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
            key = sb.toString();
            // Committed at once so that later calls, including after a restart, return this key
            // instead of generating another. No other method in this class writes KEY_AP_KEY.
            pref.edit().putString(KEY_AP_KEY, key).commit();
        }
        return key;
    }

    public void putKilled(boolean killed) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_KILLED, killed);
        editor.commit();
    }

    public boolean getKilled() {
        // This is false until putKilled(true) is committed.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_KILLED, false);
    }

    public void putVisibility(boolean visibility) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_VISIBLE, visibility);
        editor.commit();
    }

    public boolean getVisibility() {
        // Defaults to true, so it reads visible until putVisibility(false) is committed.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_VISIBLE, true);
    }

    public void putDest(String dest) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putString(KEY_WILL_SEND_DEST, dest);
        editor.commit();
    }

    public String getDest() {
        // This returns an empty string until putDest stores a destination.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getString(KEY_WILL_SEND_DEST, "");
    }

    public void putUserWiFiState(boolean state) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_USER_WIFI_STATE, state);
        editor.commit();
    }

    public boolean getUseWiFiState() {
        // This reads the entry that putUserWiFiState writes. It is false until a value is stored.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_USER_WIFI_STATE, false);
    }

    public void putAutoRunApp(String runningApp) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putString(KEY_AUTORUN_APP, runningApp);
        editor.commit();
    }

    public String getAutoRunApp() {
        // The default is the four-character string "null", not a null reference or "". A caller
        // checking isEmpty() or comparing with null will not detect that nothing was saved.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getString(KEY_AUTORUN_APP, "null");
    }

    public void putSsidChange(boolean isSsidChange) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_SSID_CHANGE, isSsidChange);
        editor.commit();
    }

    public boolean getSsidChange() {
        // Defaults to true, so it reads true until putSsidChange(false) is committed.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_SSID_CHANGE, true);
    }

    public void putUseTestServer(String isUseTestServer) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        // The value is stored as a string, not a boolean, so callers must interpret whatever text
        // they put here.
        editor.putString(KEY_USE_TEST_SERVER, isUseTestServer);
        editor.commit();
    }

    public String getUseTestServer() {
        // This returns an empty string when nothing has been stored.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getString(KEY_USE_TEST_SERVER, "");
    }

    public void putNomoreHotspotInfo(boolean nomore) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_NOMORE_HOTSPOT_INFO, nomore);
        editor.commit();
    }

    public boolean getNomoreHotspotInfo() {
        // This is false until putNomoreHotspotInfo(true) is committed.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_NOMORE_HOTSPOT_INFO, false);
    }

    public void putNomoreIntro(boolean nomore) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_NOMORE_INTRO, nomore);
        editor.commit();
    }

    public boolean getNomoreIntro() {
        // This is false until putNomoreIntro(true) is committed.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_NOMORE_INTRO, false);
    }

    public void putRecoveryDone(boolean done) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_RECOVERY_DONE, done);
        editor.commit();
    }

    public boolean getRecoveryDone() {
        // This is false until putRecoveryDone(true) is committed.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
                .getBoolean(KEY_RECOVERY_DONE, false);
    }

    public void putLastRegion(String region) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putString(KEY_LAST_REGION, region);
        editor.commit();
    }

    public String getLastRegion(){
        // This returns an empty string until putLastRegion stores a region.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
         .getString(KEY_LAST_REGION, "");
    }

    public void putAccount(String account) {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE).edit();
        editor.putString(KEY_ACCOUNT, account);
        editor.commit();
    }

    public String getAccount() {
        // This returns an empty string until putAccount stores an account.
        return _context.getSharedPreferences(PREF_NAME_SETTING, Activity.MODE_PRIVATE)
         .getString(KEY_ACCOUNT, "");
    }


}
