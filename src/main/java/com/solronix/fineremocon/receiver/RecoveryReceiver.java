/*
 * On each broadcast, restarts MainActivity in recovery mode when it is not running and
 * DataInstance records a forced kill, then sets the task-kill check alarm again.
 */
package com.solronix.fineremocon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solronix.finemileagelog.DataInstance;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.finemileagelog.MainActivity;
import com.solronix.utils.RecoveryAlarm;

public class RecoveryReceiver extends BroadcastReceiver {

	private static final String TAG = RecoveryReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		if (MainActivity.getInstance() == null) {
			DataInstance db = DataInstance.createInstance( context );
			if(db.getKilled()){ //강제 종료를 한게 있다면

				// Recovery
				FineRemoconApp.mbRecovery = true;

				// NEW_TASK is needed to start an activity from a receiver's context.
				Intent main = new Intent( context, MainActivity.class );
				main.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				context.startActivity( main );
				Log.i( TAG, "## [RecoveryReceiver] start MainActivity" );
			}
		}

		// Runs whether or not recovery happened.
		RecoveryAlarm.setTaskKillCheckAlarm(context);
	}
}
