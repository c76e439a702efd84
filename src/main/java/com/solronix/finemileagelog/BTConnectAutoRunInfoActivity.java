/*
 * Explains automatic start on a Bluetooth connection and lets the user opt in. The Yes button
 * opens BTDeviceListActivity to pick a device. When nothing is paired, it also turns the
 * connecting guide off in DataInstance and stores the "none paired" text as the device name; No
 * just closes. A check box records whether this message should keep showing, and the "NotShow"
 * extra decides whether that box is visible. Another button opens an explanatory video in whatever
 * app handles the link.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.Set;

public class BTConnectAutoRunInfoActivity extends Activity {
    private final static String TAG = "BTConnectAutoRunInfoActivity";

    private Button mbtnOk = null;
    private Button mbtnNo = null;
    private Button mbtnVideoShow = null;
    private CheckBox mbtnCheck = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.btconnect_autorun_info);

        mbtnVideoShow = (Button) findViewById(R.id.btn_video_show);
        mbtnVideoShow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/Gwfpk0kAbNo"));
                startActivity(intent);
            }
        });

        mbtnOk = (Button) findViewById(R.id.btnYes);
        mbtnOk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                // Read before the list activity starts; only its size is used here.
                Set<BluetoothDevice> lstBondedDevices = bt.getBondedDevices();

                Intent connIntent = new Intent(getApplicationContext(), BTDeviceListActivity.class);
                // SINGLE_TOP reuses a list activity already on top instead of stacking a second
                // one.
                connIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(connIntent);
                // With no bonded devices the guide is switched off, and BTDeviceConnectedReceiver
                // returns early while it is off.
                if (lstBondedDevices.size() == 0) {
                    DataInstance.createInstance(getApplicationContext()).putBTDeviceConnectingGuide(false);
                    DataInstance.createInstance(getApplicationContext()).setBTConDeviceName(
                            getResources().getText(R.string.none_paired).toString());
                }

                finish();
            }
        });
        mbtnNo = (Button) findViewById(R.id.btnNo);
        mbtnNo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mbtnCheck = (CheckBox) findViewById(R.id.btn_popup_check);
        mbtnCheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mbtnCheck.isChecked())
                    DataInstance.createInstance(getApplicationContext()).putBTDeviceConnectingGuideMsgShow(true);
                else
                    DataInstance.createInstance(getApplicationContext()).putBTDeviceConnectingGuideMsgShow(false);
            }
        });
        // The extra defaults to true, so the box is shown unless the caller passes false.
        boolean bShowCheckBtn = getIntent().getBooleanExtra("NotShow", true);
        if (!bShowCheckBtn)
            mbtnCheck.setVisibility(View.GONE);
        else
            mbtnCheck.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
