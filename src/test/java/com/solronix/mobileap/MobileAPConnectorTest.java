/*
 * Exercises MobileAPConnector through a running main screen. The tests cover hotspot state
 * broadcasts, changing and restoring the hotspot name and key, and finding the navi through the
 * ARP table file named by ARP_TABLE. They also cover the two ways a search with no navi ends, and
 * the data-network notification. Hotspot states are fed in by setting the platform state and
 * sending WIFI_AP_STATE_CHANGED, as apState does. The app's answers are read back from the
 * broadcasts Robolectric records. setUp resets static state, and tearDown closes any main screen a
 * test started.
 */
package com.solronix.mobileap;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.broadcasts;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.solronix.finemileagelog.AppTestSupport;
import com.solronix.finemileagelog.DataInstance;
import com.solronix.finemileagelog.DisconnectActivity;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.finemileagelog.R;
import com.solronix.standin.NaviStandIn;
import com.solronix.standin.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MobileAPConnectorTest {

	/**
	 * Set by each test that starts the main screen, so tearDown can close it even when an
	 * assertion fails.
	 */
	private AppTestSupport.MainScreen screen;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetSingletons();
	}

	@After
	public void tearDown() {
		if (screen != null) screen.close();
	}

	/**
	 * The numbers are the platform's WIFI_AP_STATE values: 10 disabling, 11 disabled, 12 enabling,
	 * 13 enabled, 14 failed. The wait's condition is true at once, so it returns after its first
	 * check; it is there to let the broadcast be handled, as its label says.
	 */
	private void apState(int platformState) throws Exception {
		AppTestSupport.setPlatformApState(platformState);
		app().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
		waitUntil("the state handled", 2000, () -> true);
	}

	/**
	 * Scans every broadcast sent so far and keeps the last one whose action carries the app's ap_
	 * prefix, so each check sees the newest hotspot state; returns null if none was sent.
	 */
	private String lastApBroadcast() {
		String last = null;
		for (Intent i : org.robolectric.Shadows.shadowOf(app()).getBroadcastIntents()) {
			if (i.getAction().startsWith("com.solronix.smartfinedrive.ap_")) last = i.getAction();
		}
		return last;
	}

	/** The host has no tethering service to ask, and would wait for one forever: it reports no tethered interface. */
	@Implements(className = "android.net.TetheringManager", isInAndroidSdk = false)
	public static class ShadowNoTethering {
		@Implementation
		public String[] getTetheredIfaces() {
			return new String[0];
		}
	}

	@Test
	@Config(shadows = ShadowNoTethering.class)
	public void hotspotStatesAreBroadcastAndFollowed() throws Exception {
		// A path that does not exist, so no client is found and only the state broadcasts are
		// under test.
		MobileAPConnector.ARP_TABLE = new File("stubs/no-such-table").getPath();
		screen = AppTestSupport.startMain();

		apState(12);
		assertEquals(MobileAPConnector.ACTION_AP_STATE_ENABLING, lastApBroadcast());
		apState(13);
		assertEquals(MobileAPConnector.ACTION_AP_STATE_ENABLED, lastApBroadcast());
		// The enabled state also sets the app-wide isApEnabled flag, and the disabled state clears
		// it again.
		assertTrue(FineRemoconApp.isApEnabled);
		apState(10);
		assertEquals(MobileAPConnector.ACTION_AP_STATE_DISABLING, lastApBroadcast());
		apState(11);
		assertEquals(MobileAPConnector.ACTION_AP_STATE_DISABLED, lastApBroadcast());
		assertFalse(FineRemoconApp.isApEnabled);
		apState(14);
		assertEquals(MobileAPConnector.ACTION_AP_STATE_FAIL, lastApBroadcast());
	}

	@Test
	public void hotspotNameAndKeyAreChangedAndRestored() throws Exception {
		WifiConfiguration ap = new WifiConfiguration();
		ap.SSID = "MyPhone";
		ap.preSharedKey = "secret12";
		AppTestSupport.setApConfiguration(ap);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
		// Allows the name change; the hotspot starts as MyPhone with the key secret12.
		DataInstance.createInstance(app()).putSsidChange(true);
		screen = AppTestSupport.startMain();
		MobileAPConnector connector = screen.ap.get();

		// The new name is SmartFine plus the last four digits of the line number, so 01012345678
		// gives SmartFine5678. The new key has at least eight characters and does not contain
		// those digits. The user's own name is saved for the restore.
		assertTrue(MobileAPConnector.changeApNamePwd(app()));
		assertEquals("SmartFine5678", connector.getWifiApConfiguration().SSID);
		String key = connector.getWifiApConfiguration().preSharedKey;
		assertTrue("not made from the phone number: " + key, key.length() >= 8 && !key.contains("5678"));
		assertEquals("MyPhone", DataInstance.createInstance(app()).getUserSSID());

		// Restoring puts back both the saved name and the original key.
		assertTrue(connector.restoreApNamePwd());
		assertEquals("MyPhone", connector.getWifiApConfiguration().SSID);
		assertEquals("secret12", connector.getWifiApConfiguration().preSharedKey);
		// A second change yields the same key as the first, so the key is derived the same way
		// each time.
		assertTrue(MobileAPConnector.changeApNamePwd(app()));
		assertEquals("the same key again", key, connector.getWifiApConfiguration().preSharedKey);
	}

	@Test
	public void theNaviIsFoundInTheClientTableAndConnected() throws Exception {
		try (NaviStandIn navi = new NaviStandIn()) {
			screen = AppTestSupport.startMain();
			// Allows up to 30 s for the main screen's status text to show the connected label.
			apState(13);
			waitUntil("connected", 30000, () -> "연결됨".equals(
					((TextView) screen.activity().findViewById(R.id.tv_connecting)).getText().toString()));
			assertFalse(broadcasts(MobileAPConnector.ACTION_CONNECTED).isEmpty());
			// The first connect request lists one address, stored under EXTRA_ADDRESS with the
			// index 0 appended, and the navi side then reports itself linked.
			Intent request = broadcasts(MobileAPConnector.ACTION_CONNECT_DEVICE).get(0);
			assertEquals(1, request.getIntExtra(MobileAPConnector.EXTRA_ADDRESS_COUNT, 0));
			assertEquals("127.0.0.1", request.getStringExtra(MobileAPConnector.EXTRA_ADDRESS + 0));
			assertTrue(navi.isLinked());
		}
	}

	/**
	 * Starts the main screen with an empty ARP table file and then enables the hotspot, so the
	 * search for a navi finds no client.
	 */
	private void searchInVain() throws Exception {
		File empty = File.createTempFile("arp", "");
		MobileAPConnector.ARP_TABLE = empty.getPath();
		// Not the old-navi recovery: it switches the hotspot off and on from a thread that would outlive the test.
		DataInstance.createInstance(app()).putRecoveryDone(true);
		screen = AppTestSupport.startMain();
		apState(13);
	}

	@Test
	public void withNoNaviTheDisconnectScreenOpensInTheForeground() throws Exception {
		// A running task with MainActivity on top is the foreground case this test needs.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), "com.solronix.finemileagelog.MainActivity");
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		searchInVain();
		// Polled once a second for up to 60 s; peek leaves the intent in the queue so the check
		// below can take it.
		waitUntil("the disconnect screen", 60000, Duration.ofSeconds(1), () -> {
			Intent next = shadowOf(app()).peekNextStartedActivity();
			return next != null && DisconnectActivity.class.getName().equals(next.getComponent().getClassName());
		});
		// The disconnect screen must be started with bluetooth_state set to false.
		assertFalse(shadowOf(app()).getNextStartedActivity().getBooleanExtra("bluetooth_state", true));
	}

	@Test
	public void withNoNaviTheAppClosesInTheBackground() throws Exception {
		// A non-interactive screen is the background case: the main activity finishes instead of
		// opening a screen, and a connect-lost broadcast goes out.
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		searchInVain();
		waitUntil("the app closed", 60000, Duration.ofSeconds(1), () -> screen.activity().isFinishing());
		assertFalse(broadcasts(MobileAPConnector.ACTION_CONNECT_LOST).isEmpty());
	}

	@Test
	public void theDataNetworkWatchShowsAndHidesItsNotification() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected mobile data network, which the watch acts on when
		// NetworkMonitor.ACTION arrives.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		screen = AppTestSupport.startMain();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// No server is running yet; the notification, found by the message's string id, must
		// appear within 60 s.
		app().sendBroadcast(new Intent(NetworkMonitor.ACTION));
		waitUntil("the notification", 60000, Duration.ofSeconds(1),
				() -> shadowOf(nm).getNotification(R.string.msg_disconnect_data_network) != null);

		// Once the server answers, the next check must clear the notification, and the server must
		// have seen at least one request.
		try (ServerStandIn server = new ServerStandIn()) {
			app().sendBroadcast(new Intent(NetworkMonitor.ACTION));
			waitUntil("the notification gone", 60000, Duration.ofSeconds(1),
					() -> shadowOf(nm).getNotification(R.string.msg_disconnect_data_network) == null);
			assertFalse(server.requests.isEmpty());
		}
	}
}
