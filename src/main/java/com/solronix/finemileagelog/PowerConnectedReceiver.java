/*
 * Starts MainActivity in a new task with AUTO_START set to 1 when the device is connected to
 * power. It does nothing if the power-connecting guide setting is off or if
 * MainActivity.mIsMainActivityRunning is already true. It also does nothing if the
 * finish-when-Wi-Fi setting is on and Wi-Fi is connected. Both settings are read through
 * DataInstance.createInstance(context).
 */
package com.solronix.finemileagelog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class PowerConnectedReceiver extends BroadcastReceiver {

    private static final String TAG = PowerConnectedReceiver.class.getCanonicalName();

    public static final String EXTRA_AUTO_START = "AUTO_START";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked before the action, so every broadcast is ignored while the guide setting is off.
        if (!DataInstance.createInstance(context).getPowerConnectingGuide()) {
            return;
        }

        String action = intent.getAction();

        Log.d(TAG, "received action : " + action);
        if(Intent.ACTION_POWER_CONNECTED.equals(action)) {
            Log.d(TAG, "try start activity");
            if (DataInstance.createInstance(context).getFinish_When_WiFi_Connected_Prep()) {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Only the Wi-Fi network's state matters here, not which network is currently
                // active.
                NetworkInfo active = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                boolean isWifi = active.isConnected();
                if (isWifi) {
                    return;
                }
            }

            if(!MainActivity.mIsMainActivityRunning) {
                Intent startIntent = new Intent(context, MainActivity.class);
                startIntent.putExtra(EXTRA_AUTO_START, 1);
                // The receiver's context is not an Activity, so starting an activity from it
                // requires FLAG_ACTIVITY_NEW_TASK.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
            }
        }
    }
}
