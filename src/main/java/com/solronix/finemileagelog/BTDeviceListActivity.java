/*
 * Lists the names of the phone's bonded Bluetooth devices. Tapping a row stores that name as the
 * connection device, turns on the connecting-guide flag and closes the screen. The same names list
 * backs the adapter and the click handler, so the tapped position indexes straight into it.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * 페어링된 블루투스 기기 목록. 고른 기기가 연결되면 앱이 자동으로 실행된다 (BTDeviceConnectedReceiver).
 */
public class BTDeviceListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_device_list);

		final ArrayList<String> names = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth adapter the list stays empty instead of failing.
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				names.add(device.getName());
			}
		}

		ListView list = (ListView) findViewById(R.id.paired_devices);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DataInstance dataInstance = DataInstance.createInstance(getApplicationContext());
				dataInstance.setBTConDeviceName(names.get(position));
				dataInstance.putBTDeviceConnectingGuide(true);
				finish();
			}
		});
	}
}
