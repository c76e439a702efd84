/*
 * Closes the app when the device powers down, accepting both the standard shutdown action and the
 * QUICKBOOT_POWEROFF action.
 */
package com.solronix.fineremocon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solronix.finemileagelog.MainActivity;

/**
 * 안드로이드 종료 코드 리시버
 * 
 */
public class ShutDownReceiver extends BroadcastReceiver {
	
	private static final String TAG = ShutDownReceiver.class.getSimpleName();
	
	//안드로이드 디바이스 종료
	public static final String BR_DEVICE_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
	public static final String BR_DEVICE_SHUTDOWN_OTHER = "android.intent.action.QUICKBOOT_POWEROFF";
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			
			if (BR_DEVICE_SHUTDOWN.equals(action) || BR_DEVICE_SHUTDOWN_OTHER.equals(action) ) {
				
				// If the main activity is not running there is nothing to close and the broadcast
				// is ignored.
				if (MainActivity.getInstance() != null) {
					Log.i(TAG, "System shutdown detected.");
					//종료
					MainActivity.getInstance().exitApp();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
