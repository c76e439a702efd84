/*
 * Checks in the background whether mobile data is connected and whether an outside website
 * actually answers, then reports the result to a listener on the main thread. execute starts
 * doInBackground, which first asks ConnectivityManager about the mobile network and only then
 * tries the two sites in turn. onPostExecute passes the resulting boolean to the listener set
 * through setOnResultListener. loadInstance keeps one shared instance for the process, while the
 * public constructor creates independent ones.
 */
package com.solronix.mobileap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * 모바일 데이터 연결과 외부 사이트 접속 가능 여부를 백그라운드에서 확인
 */
public class NetworkMonitor extends AsyncTask<Boolean, Void, Boolean> {
	public static final String ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	
	private static final String TAG = "NetworkMonitor";
	private static final String TARGET_GOOGLE = "http://www.google.co.kr";
	private static final String TARGET_NAVER = "http://m.naver.com";

	/**
	 * Created on the first loadInstance call and returned from every later one; the context passed
	 * in later calls is ignored.
	 */
	private static NetworkMonitor _instance = null;
	private ConnectivityManager _manager = null;
	private ResultListener _listener = null;

	public static NetworkMonitor loadInstance(Context context) {
		if (_instance == null) {
			_instance = new NetworkMonitor(context);
		}

		return _instance;
	}

	public NetworkMonitor(Context context) {
		_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void setOnResultListener(ResultListener listener) {
		_listener = listener;
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		boolean isEnable = false;
		// The do/while(false) block lets a failed setting check break out before any HTTP request
		// is made. The second site is tried only when the first one fails.
		do {
			if (checkSetting() == false)
				break;

			if (checkNetwork(TARGET_GOOGLE) == true)
				isEnable = true;

			else if (checkNetwork(TARGET_NAVER) == true)
				isEnable = true;
		} while (false);

		return isEnable;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread after the background work; if no listener is set, the result is
		// dropped.
		if (_listener != null)
			_listener.onResult(result);

		super.onPostExecute(result);
	}

	public boolean checkSetting() {
		boolean check = false;
		// Only the mobile network type is checked, so a device on Wi-Fi alone, with mobile data
		// disconnected, reports false before any site is contacted.
		NetworkInfo info = _manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		check = (info != null) && (info.isConnected());
		Log.d(TAG, "info is " + info);
		return check;
	}

	private boolean checkNetwork(String targetUrl) {
		boolean check = false;

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) (new URL(targetUrl)).openConnection();
			try (InputStream ins = conn.getInputStream()) {
				// Success needs a first body byte greater than zero: read returns -1 at end of
				// stream, and a first byte of 0 also counts as unreachable. An IOException,
				// including one raised by getInputStream for an HTTP error status, is logged and
				// yields false.
				if (ins.read() > 0)
					check = true;
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "check Network", e);
		} catch (IOException e) {
			Log.e(TAG, "check Network", e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return check;
	}

	public interface ResultListener {
		void onResult(boolean result);
	}
}
