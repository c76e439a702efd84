/*
 * Launches MainActivity when the Bluetooth device the user chose connects. It acts only on
 * ACL_CONNECTED broadcasts, only while the connecting guide is on, and only when the device's name
 * equals the stored name. It then sets FineRemoconApp.mbIsBtDetectStart and starts MainActivity
 * with AUTO_START set to 2.
 */
package com.solronix.finemileagelog;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BTDeviceConnectedReceiver extends BroadcastReceiver {
    private final static String TAG = BTDeviceConnectedReceiver.class.getCanonicalName();

    public final static String EXTRA_AUTO_START = "AUTO_START";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean bValue = DataInstance.createInstance(context).getBTDeviceConnectingGuide();
        if (!bValue)
            return;

        boolean bStart = false;
        String action = intent.getAction();
        Log.d(TAG, "received action : " + action);

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            if (DataInstance.createInstance(context).getBTConDeviceName().equals(device.getName())) {
                bStart = true;
                Log.i(TAG, "android.bluetooth.device.action.ACL_CONNECTED : " + device.getName());
            }
        }

        if (bStart) {
            Log.d(TAG, "try start activity");
            FineRemoconApp.mbIsBtDetectStart = true;

            Intent startIntent = new Intent(context, MainActivity.class);
            startIntent.putExtra(EXTRA_AUTO_START, 2);
            // A receiver's context is not an activity, so a new task is required to start one from
            // here.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    }
}
