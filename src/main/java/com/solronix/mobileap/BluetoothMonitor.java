/*
 * Tracks whether the device's Bluetooth adapter is on. It checks once at construction and, between
 * startMonitorBluetoothStateChanged and stopMonitorBluetoothStateChanged, receives adapter state
 * broadcasts that are routed to onBluetooth or offBluetooth. Every method returns early when the
 * device has no adapter.
 */
package com.solronix.mobileap;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class BluetoothMonitor {
	private final static String Tag = "BluetoothMonitor";

	private BluetoothAdapter _adapter = null;
	private Notification _noti = null;
	private Context _context;
	/**
	 * Set in the constructor. When it is false, _adapter is null, and every method returns before
	 * touching it.
	 */
	private Boolean mbSupportBT = false;
	
	public BluetoothMonitor(Context context){
		try {
			_context = context;
			// getDefaultAdapter returns null on devices without Bluetooth; that case returns
			// before mbSupportBT is set to true.
			_adapter = BluetoothAdapter.getDefaultAdapter();
			
			if(_adapter == null){
				mbSupportBT = false;
				Log.e(Tag, "Not support bluetooth");
				return;
			}
			
			mbSupportBT = true;
			
			// If the adapter is already on, the on path runs immediately, because the receiver
			// only hears changes made after it is registered.
			if(isEnabled()){
				onBluetooth();
			}
	
		}
		catch (Exception e) {
		}
		
	}
	
	public boolean isEnabled(){
		if(!mbSupportBT)
			return false;
		
		return _adapter.isEnabled();
	}
	
	public void startMonitorBluetoothStateChanged(){
		
		if(!mbSupportBT)
			return;
		
		Log.d(Tag, "registerReceiver");			
		IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Each call registers the same receiver, so pair it with exactly one stop call. Android
		// throws IllegalArgumentException when unregistering a receiver that is not registered.
		_context.registerReceiver(_br, intentFilter);
	}
	
	public void stopMonitorBluetoothStateChanged(){
		
		if(!mbSupportBT)
			return;

		Log.d(Tag, "unregisterReceiver");
		_context.unregisterReceiver(_br);
		// Runs the off path when monitoring stops, whatever the adapter's actual state.
		offBluetooth();
	}
	
	private final BroadcastReceiver _br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String stateText = "";
			
			String action = intent.getAction();
			Log.d(Tag, "action : " + action);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A broadcast without the state extra is treated as STATE_OFF. Transitional states
				// count as their target: TURNING_OFF takes the off path and TURNING_ON the on
				// path, so each path can run twice during one change.
				final int curState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				switch (curState) {
					case BluetoothAdapter.STATE_TURNING_OFF:
					case BluetoothAdapter.STATE_OFF:
						offBluetooth();
						stateText = "bluetooth state off";
						Log.d(Tag, stateText);
						break;
					case BluetoothAdapter.STATE_ON:
					case BluetoothAdapter.STATE_TURNING_ON:
						onBluetooth();
						stateText = "bluetooth state on";
						Log.d(Tag, stateText);
						break;
				}
			}
		}
	};
	
	private void onBluetooth() {
		if(!mbSupportBT)
			return;
	}

	private void offBluetooth() {
		if(!mbSupportBT)
			return;
	}
}
