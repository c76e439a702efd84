package com.solronix.finemileagelog.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi 네트워크 설정 도우미.
 */
public class Wifi {

	/**
	 * 네트워크 설정에 새 비밀번호를 넣고 저장한 뒤 다시 연결한다. 설정이 없거나 저장하지 못하면 false.
	 * numOpenNetworksKept 는 저장해 두는 개방 네트워크 수 설정이며 암호가 있는 네트워크에는 쓰이지 않는다.
	 */
	public static boolean changePasswordAndConnect(Context ctx, WifiManager wifiMgr, WifiConfiguration config,
			String newPassword, int numOpenNetworksKept) {
		if (config == null || newPassword == null || newPassword.length() < 8) {
			return false;
		}
		config.preSharedKey = "\"" + newPassword + "\"";
		int networkId = config.networkId == -1 ? wifiMgr.addNetwork(config) : wifiMgr.updateNetwork(config);
		if (networkId == -1 || !wifiMgr.saveConfiguration()) {
			return false;
		}
		return wifiMgr.enableNetwork(networkId, true) && wifiMgr.reconnect();
	}
}
