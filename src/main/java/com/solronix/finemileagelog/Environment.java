/*
 * Stores device identity, a test-TID override and two help flags in one private SharedPreferences
 * file named PREF_NAME. Every method opens that file again through the stored context. Writes use
 * a synchronous commit, and reads fall back to fixed defaults when a key is absent.
 * getDefaultDeviceNAME returns the test name instead of the stored device name whenever the test
 * flag is on. setTestTid turns that flag on together with a name, while setTestTidEnable only
 * toggles the flag.
 */
package com.solronix.finemileagelog;

import android.content.Context;
import android.content.SharedPreferences;

import com.solronix.common.DeviceFunctionTable;
import com.solronix.common.QSRVDver;

public class Environment {
	/**
	 * Keys for the device record written together by putDefaultDeviceInfo.
	 */
	private static final String PREF_DATA_DEVICE_NAME = "DEVICE_NAME";
	private static final String PREF_DATA_DEVICE_TID = "DEVICE_TID";
	private static final String PREF_DATA_DEVICE_VERSION = "DEVICE_VERSION";
	private static final String PREF_DATA_DEVICE_MACADDRESS = "DEVICE_MACADDRESS";

	/**
	 * The flag key decides whether getDefaultDeviceNAME reads the test name key or the normal name
	 * key.
	 */
	private static final String DEVICE_TEST_TID_SET_NAME = "DEVICE_TEST_TID_SET_NAME";
	private static final String DEVICE_TEST_TID_ENABLE = "DEVICE_TEST_TID_ENABLE";

	private static final String PREF_DATA_HELP_MAIN = "HELP_MAIN";
	private static final String PREF_DATA_HELP_SEND2NAVI = "SEND2NAVI";
	private static final String PREF_DATA_USE_NEWSAFECOIN = "PREF_DATA_USE_NEWSAFECOIN";
	
	/**
	 * Public so other code can open the same preferences file.
	 */
	public static final String PREF_NAME = "FINEDRIVE.SMART_FINEDRIVE";

	private Context mContext;
	private QSRVDver mQSRVDver;
	private DeviceFunctionTable mDeviceFunctionTable;

	public Environment(Context context) {
		mContext = context;
	}

	/**
	 * A null argument throws NullPointerException when it is unboxed for putBoolean.
	 */
	public void setTestTidEnable(Boolean testTidEnable) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(DEVICE_TEST_TID_ENABLE, testTidEnable);
		// commit writes to disk synchronously on the calling thread, and its boolean result is
		// ignored.
		edit.commit();
	}

	/**
	 * All four values are written in one commit. A null value removes its key, and the matching
	 * getter then returns "".
	 */
	public void putDefaultDeviceInfo(String DeviceTID, String DeviceName,
			String DeviceVersion, String DeviceMacAddress) {

		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(PREF_DATA_DEVICE_TID, DeviceTID);
		edit.putString(PREF_DATA_DEVICE_NAME, DeviceName);
		edit.putString(PREF_DATA_DEVICE_VERSION, DeviceVersion);
		edit.putString(PREF_DATA_DEVICE_MACADDRESS, DeviceMacAddress);
		edit.commit();
	}
	

	public String getDefaultDeviceMacaddress() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		// Returns "" when no address has been stored.
		return pref.getString(PREF_DATA_DEVICE_MACADDRESS, "");
	}

	/**
	 * Replaces only the version and leaves the TID, name and MAC untouched.
	 */
	public void putDefaultDeviceVERSION(String DeviceVersion) {

		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();

		edit.putString(PREF_DATA_DEVICE_VERSION, DeviceVersion);
		edit.commit();
	}

	public String getDefaultDeviceVERSION() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return pref.getString(PREF_DATA_DEVICE_VERSION, "");
	}

	public String getDefaultDeviceTID() {

		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return pref.getString(PREF_DATA_DEVICE_TID, "");
	}

	/**
	 * Example: with the flag on and no test name stored, this returns "LOAD FAIL". With the flag
	 * off and no name stored, it returns "".
	 */
	public String getDefaultDeviceNAME() {
		String DeviceName;

		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		Boolean TestEnable = pref.getBoolean(DEVICE_TEST_TID_ENABLE, false);
		if (TestEnable == false) {
			DeviceName = pref.getString(PREF_DATA_DEVICE_NAME, "");
		} else {
			DeviceName = pref.getString(DEVICE_TEST_TID_SET_NAME, "LOAD FAIL");
		}

		return DeviceName;
	}

	/**
	 * Reads the same flag that getDefaultDeviceNAME checks, defaulting to false.
	 */
	public Boolean getTestTidEnablePrep() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return pref.getBoolean(DEVICE_TEST_TID_ENABLE, false);
	}

	/**
	 * Sets the flag and the name in one commit. Enabling only through setTestTidEnable(true) can
	 * leave the name missing.
	 */
	public void setTestTid(String TestTidName) {

		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(DEVICE_TEST_TID_ENABLE, true);
		edit.putString(DEVICE_TEST_TID_SET_NAME, TestTidName);
		edit.commit();

	}

	/**
	 * Help flags default to false until stored.
	 */
	public void putHelpSend2Navi(boolean val) {

		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PREF_DATA_HELP_SEND2NAVI, val);
		edit.commit();
	}

	public boolean getHelpSend2Navi() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return pref.getBoolean(PREF_DATA_HELP_SEND2NAVI, false);
	}

	public void putHelpMain(boolean val) {

		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PREF_DATA_HELP_MAIN, val);
		edit.commit();
	}

	public boolean getHelpMain() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return pref.getBoolean(PREF_DATA_HELP_MAIN, false);
	}
}
