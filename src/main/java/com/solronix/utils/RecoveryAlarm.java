/*
 * Schedules and cancels a one-shot broadcast to RecoveryReceiver. setTaskKillCheckAlarm fires it
 * 10 seconds of elapsed realtime from now and wakes the device if it is asleep. releaseAlarm
 * cancels by building a PendingIntent with the same request code 0 and the same target, which
 * AlarmManager matches to the scheduled one.
 */
package com.solronix.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.solronix.fineremocon.receiver.RecoveryReceiver;

public class RecoveryAlarm {
	private static final String TAG = RecoveryAlarm.class.getSimpleName();

	public static void setTaskKillCheckAlarm(Context context) {
		Log.i(TAG, "setAlarm()");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, RecoveryReceiver.class), 0);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10000, sender);
	}

	public static void releaseAlarm(Context context) {
		Log.i(TAG, "releaseAlarm()");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, RecoveryReceiver.class), 0));
	}
}
