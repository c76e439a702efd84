/*
 * Mirrors screen on and off broadcasts into the shared static FineRemoconApp.mbScreenOn flag;
 * other actions leave it unchanged.
 */
package com.solronix.fineremocon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solronix.finemileagelog.FineRemoconApp;

/**
 * 스크린 상태 Receiver
 * 
 */
public class ScreenReceiver extends BroadcastReceiver {

	private static final String TAG = ScreenReceiver.class.getSimpleName();

	/**
	 * The context argument is not kept.
	 */
	public ScreenReceiver(Context c) {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// An intent with no action makes getAction null here; the resulting exception is
			// caught and printed.
			if (intent.getAction().equals( Intent.ACTION_SCREEN_OFF )) {

				FineRemoconApp.mbScreenOn = false;
				Log.i( TAG, "##### ACTION_SCREEN_OFF #####" );

			} else if (intent.getAction().equals( Intent.ACTION_SCREEN_ON )) {

				FineRemoconApp.mbScreenOn = true;
				Log.i( TAG, "##### ACTION_SCREEN_ON #####" );

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
