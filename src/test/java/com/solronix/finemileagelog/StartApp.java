package com.solronix.finemileagelog;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solronix.mobileap.MobileAPConnector;
import com.solronix.network.AtlanAPI;
import com.solronix.standin.NaviStandIn;
import com.solronix.standin.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user does, in its host: the launcher activity from the manifest, under
 * FineRemoconApp, with the stand-in navi and server running and the settings pointing at them.
 * It walks the intro to the main screen, which finds and connects the navi, and prints what each
 * screen shows. Run with: mvn -B test -Dtest=StartApp (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static void show(String title, Activity activity) {
		System.out.println("==== " + title + " (" + activity.getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}

	@Test
	public void run() throws Exception {
		AppTestSupport.resetSingletons();
		MobileAPConnector.ARP_TABLE = "stubs/arp";
		AtlanAPI.HOST = "127.0.0.1:" + ServerStandIn.HTTPS_PORT + "/maps/";
		try (NaviStandIn navi = new NaviStandIn(); ServerStandIn server = new ServerStandIn()) {
			// The phone: permissions granted, a Google account, its hotspot and its number.
			shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
					Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
					Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
					Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.DISABLE_KEYGUARD,
					Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.GET_ACCOUNTS);
			shadowOf(AccountManager.get(app())).addAccount(new Account("driver@example.com", "com.google"));
			WifiConfiguration ap = new WifiConfiguration();
			ap.SSID = "MyPhone";
			ap.preSharedKey = "secret12";
			AppTestSupport.setApConfiguration(ap);
			shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");

			Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			final Activity intro = Robolectric.buildActivity(launcher, launch).setup().get();
			waitUntil("the welcome page", 5000, () -> intro.findViewById(R.id.intro_welcome1).getVisibility() == View.VISIBLE);
			show("start", intro);
			intro.findViewById(R.id.intro_welcome1_btn_next).performClick();
			intro.findViewById(R.id.check_allow_all).performClick();
			intro.findViewById(R.id.intro_agreement_btn_yes).performClick();
			intro.findViewById(R.id.intro_welcome1_1_btn_use).performClick();
			intro.findViewById(R.id.intro_welcome2_btn_select).performClick();
			shadowOf((ListView) intro.findViewById(R.id.intro_welcome3_list)).performItemClick(0);
			intro.findViewById(R.id.intro_welcome2_btn_next).performClick();
			show("hotspot preview", intro);
			intro.findViewById(R.id.intro_welcome4_btn_done).performClick();
			waitUntil("the main screen", 5000, intro::isFinishing);

			AppTestSupport.MainScreen screen = AppTestSupport.startMain();
			show("main screen", screen.activity());
			waitUntil("the hotspot name", 5000, () -> MainActivity.mWifiConfig != null);
			System.out.println("==== hotspot " + MainActivity.mWifiConfig.SSID + " / " + MainActivity.mWifiConfig.preSharedKey);
			// The main screen asks for the hotspot, but SDK 35 has no call to switch it on; it comes on
			// as the user switches it: the app finds the navi among its clients and connects.
			AppTestSupport.setPlatformApState(13);
			app().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
			final TextView state = (TextView) screen.activity().findViewById(R.id.tv_connecting);
			waitUntil("the navi", 30000, () -> "연결됨".equals(state.getText().toString()));
			show("connected to the navi", screen.activity());
			screen.activity().findViewById(R.id.remote_mute).performClick();
			waitUntil("the key at the navi", 5000, () -> navi.awaitAny(0x06, 0) != null);
			System.out.println("==== the navi received the mute key");
			screen.close();
		}
	}
}
