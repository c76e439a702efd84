/*
 * Reacts to car-link broadcasts and package installs: status and failure broadcasts are mapped to
 * CarLinkResponseMessage codes and queued on the main activity's network service, while installing
 * one of the listed car-link packages calls startCarLink. startCarLink either opens the store
 * listing when the car-link app is absent or starts its control service. The Context given to the
 * constructor, not the one passed to onReceive, is used to start activities and services.
 */
package com.solronix.fineremocon.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.solronix.common.NetworkMessage;
import com.solronix.finemileagelog.MainActivity;
import com.solronix.fineremocon.message.CarLinkResponseMessage;

public class CarLinkReceiver extends BroadcastReceiver {

	private static final String TAG = CarLinkReceiver.class.getSimpleName();

	//카 링크 상태변경
	public static final String BR_CL_STATUS_CHANGED = "carlink.intent.action.STATUS_CHANGED";
	//카 링크 실행 오류
	public static final String BR_CL_CONTROL_FAILED = "carlink.intent.action.CONTROL_FAILED";

	//카 링크 프로세스명
	private static final String CARLINK_NAME1 = "com.ubridge.uvsservice.fss";
	private static final String CARLINK_NAME2 = "com.ubridge.uvsservice.flg";
	private static final String CARLINK_NAME3 = "com.ubridge.uvsservice.fpq";
	private static final String CARLINK_NAME4 = "com.ubridge.uvsservice.fpqkk";
	private static final String CARLINK_NAME5 = "com.ubridge.uvs.carlink";
	private static final String CARLINK_NAME6 = "com.ubridge.uvs.proxy";

	//카 링크 실행 오류 코드
	private static final int FAILE_CODE_NEED_EXTRA_APP = 1;
	private static final int FAILE_CODE_NEED_UPDATE = 2;
	private static final int FAILE_CODE_LOW_BATTERY = 3;
	private static final int FAILE_CODE_HOTSPOT_OFF = 4;

	private Context mContext = null;

	public CarLinkReceiver(Context context) {
		super();
		mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();

			if (BR_CL_STATUS_CHANGED.equals(action)) {
				// Only status 1 sends anything: it queues code 5 and shows the home launcher if
				// the main activity exists; 0 only logs and other values are ignored.
				int actionType = intent.getIntExtra("status", 0);
				switch (actionType) {
				case 0:
					Log.e(TAG, "BR_CL_STATUS_CHANGED : 0");
					break;

				case 1:
					Log.e(TAG, "BR_CL_STATUS_CHANGED : 1");
					sendRemoconMessage(new CarLinkResponseMessage(5));
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().showHomeLauncher();
					}
					break;
				}
			} else if (BR_CL_CONTROL_FAILED.equals(action)) {
				int actionType = intent.getIntExtra("fail_reason", 0);
				// Missing extra app and needed update both map to code 3, low battery to code 4;
				// hotspot off only logs and other reasons are ignored.
				switch (actionType) {
				case FAILE_CODE_NEED_EXTRA_APP:
					Log.e(TAG, "FAILE_CODE_NEED_EXTRA_APP");
					sendRemoconMessage(new CarLinkResponseMessage(3));
					break;

				case FAILE_CODE_NEED_UPDATE:
					Log.e(TAG, "FAILE_CODE_NEED_UPDATE");
					sendRemoconMessage(new CarLinkResponseMessage(3));
					break;

				case FAILE_CODE_LOW_BATTERY:
					Log.e(TAG, "FAILE_CODE_LOW_BATTERY");
					sendRemoconMessage(new CarLinkResponseMessage(4));
					break;

				case FAILE_CODE_HOTSPOT_OFF:
					Log.e(TAG, "FAILE_CODE_HOTSPOT_OFF");
					break;
				}
			} else if(Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				// A package-added intent without data gives a null name, whose equals call throws
				// and is swallowed by the catch below.
				String packageName = getPackageName(intent);

				if(packageName.equals(CARLINK_NAME1) || packageName.equals(CARLINK_NAME2) ||
						packageName.equals(CARLINK_NAME3)|| packageName.equals(CARLINK_NAME4) || packageName.equals(CARLINK_NAME5) ||
						packageName.equals(CARLINK_NAME6)) {
					startCarLink();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void startCarLink() {
		Log.e(TAG, "startCarLink");
		try {
			PackageInfo info = null;
			try {
				// Only the package named in CARLINK_NAME5 is checked; NameNotFoundException means
				// it is not installed.
				info = mContext.getPackageManager().getPackageInfo("com.ubridge.uvs.carlink", 0);
			} catch (PackageManager.NameNotFoundException e) {
				// 미설치 상태
				info = null;
			}
			if(info == null){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("market://details?id=com.ubridge.uvs.carlink"));
				// NEW_TASK lets the activity start from a context that is not an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			} else{
				Intent i = new Intent("carlink.service.CONTROL");
				i.setPackage("com.ubridge.uvs.carlink");
				// Starts the control service with command 0; startService returns null when no
				// matching service is found, so only a success is logged.
				i.putExtra("command", 0);
				ComponentName componentName = mContext.startService(i);

				if (componentName != null) {
					Log.i(TAG, " CarLink start : " + componentName.getPackageName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String getPackageName(Intent intent) {
		Uri uri = intent.getData();
		String packageName = uri != null ? uri.getSchemeSpecificPart() : null;
		return packageName;
	}

	private void sendRemoconMessage(NetworkMessage msg) {
		try {
			// If the main activity is gone the lookup throws, the exception is printed and the
			// message is dropped.
			MainActivity.getInstance().msbNetworkService.putMessage(msg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
