/*
 * Tests that send a system broadcast, or call a receiver directly, then check through Robolectric
 * shadows whether MainActivity was started and with which auto-start extra, or which listener
 * callbacks fired. Every test starts from reset singletons. Activity starts are read from the
 * application shadow's queue, one per check. The screen field is set only by the shutdown test,
 * and tearDown closes it when present.
 */
package com.solronix.finemileagelog;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.solronix.fineremocon.receiver.RecoveryReceiver;
import com.solronix.standin.MmsProviderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The system's broadcasts that start, restore or close the app, and the phone events it reads out. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	/**
	 * Set only while the shutdown test holds a main screen open; null otherwise, so tearDown has
	 * nothing to close.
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

	private Intent startedMain() {
		// Takes the next recorded activity start off the queue, so each call sees a start only
		// once. Starts of any other activity count as no start.
		Intent next = shadowOf(app()).getNextStartedActivity();
		return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
	}

	private void aclConnected(String name) {
		// Creates the device by address and gives it the name the receiver compares against the
		// saved name.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Runs the main looper so the receiver has handled the broadcast before the test checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void theSavedBluetoothDeviceStartsTheApp() {
		DataInstance.createInstance(app()).setBTConDeviceName("MY CAR");
		aclConnected("OTHER CAR");
		// A device whose name differs from the saved one starts nothing.
		assertNull(startedMain());
		aclConnected("MY CAR");
		// The Bluetooth route marks the start with auto-start value 2; the charging route uses 1.
		assertEquals(2, startedMain().getIntExtra(BTDeviceConnectedReceiver.EXTRA_AUTO_START, 0));
	}

	private void powerConnected() {
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void chargingStartsTheAppUnlessItRunsOrWifiSaysNo() {
		DataInstance settings = DataInstance.createInstance(app());
		settings.putPowerConnectingGuide(true);
		// With finish-when-Wi-Fi set, a connected Wi-Fi network must block the start even though
		// the charging guide is on.
		settings.setFinish_When_WiFi_Connected_Flag(true);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		powerConnected();
		assertNull(startedMain());

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		powerConnected();
		assertEquals(1, startedMain().getIntExtra(PowerConnectedReceiver.EXTRA_AUTO_START, 0));

		// Once the main screen counts as running, charging starts nothing more.
		MainActivity.mIsMainActivityRunning = true;
		powerConnected();
		assertNull(startedMain());
	}

	@Test
	public void recoveryRestartsAKilledAppAndArmsItsAlarmAgain() {
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Called directly, as the alarm would call it. With no killed flag, nothing is started but
		// an alarm is scheduled again.
		new RecoveryReceiver().onReceive(app(), new Intent(app(), RecoveryReceiver.class));
		assertNull(startedMain());
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		// With the killed flag stored, the receiver starts the main screen and marks the app as
		// recovering.
		DataInstance.createInstance(app()).putKilled(true);
		new RecoveryReceiver().onReceive(app(), new Intent(app(), RecoveryReceiver.class));
		assertNotNull(startedMain());
		assertTrue(FineRemoconApp.mbRecovery);
	}

	@Test
	public void shutdownClosesTheApp() throws Exception {
		for (String action : new String[] { "android.intent.action.ACTION_SHUTDOWN", "android.intent.action.QUICKBOOT_POWEROFF" }) {
			// Each action gets a fresh main screen, so the second shutdown cannot pass just
			// because the first one finished it.
			screen = AppTestSupport.startMain();
			app().sendBroadcast(new Intent(action));
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(action, screen.activity().isFinishing());
			screen.close();
		}
		// Both screens were already closed in the loop, so clearing the field keeps tearDown from
		// closing one twice.
		screen = null;
	}

	@Test
	public void callStatesAreReportedWithTheNumber() {
		final List<String> calls = new ArrayList<String>();
		PhoneCallListener listener = PhoneCallListener.createInstance(app());
		// Each callback is recorded as "state number".
		listener.setPhoneActionListener((idx, number) -> calls.add(idx + " " + number));
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		// Throws away anything delivered when listening started, so only the three state changes
		// below are counted.
		calls.clear();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "01011112222");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "01011112222");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "01011112222");
		assertEquals(3, calls.size());
		assertEquals(TelephonyManager.CALL_STATE_RINGING + " 01011112222", calls.get(0));
		// Only the ringing entry must carry the number; off-hook and idle entries are checked just
		// for their state.
		assertTrue(calls.get(1).startsWith(TelephonyManager.CALL_STATE_OFFHOOK + " "));
		assertTrue(calls.get(2).startsWith(TelephonyManager.CALL_STATE_IDLE + " "));
	}

	@Test
	public void smsAndMmsAreHandedOnOnlyWhileReadOutIsSupported() throws Exception {
		final List<String> got = new ArrayList<String>();
		new PhoneSMSListener().setPhoneActionListener((number, text) -> got.add("sms " + number + " " + text));
		new PhoneMMSListener().setPhoneActionListener((number, text) -> got.add("mms " + number + " " + text));
		Robolectric.setupContentProvider(MmsProviderStandIn.class, "mms");
		MmsProviderStandIn.clear();
		// This older message exists before any MMS push; the test checks that it is never reported
		// as the new message.
		MmsProviderStandIn.addMessage("010-1111-2222", "지난 메시지");

		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { MainActivityTest.smsPdu("01012345678", "어디야?") })
				.putExtra("format", "3gpp");
		// Robolectric does not deliver a broadcast to a manifest receiver that filters on a MIME type,
		// so the MMS receiver is called as the system calls it.
		Intent mms = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
				.setType("application/vnd.wap.mms-message").putExtra("data", new byte[] { 1 });

		app().sendBroadcast(sms);
		new PhoneMMSListener().onReceive(app(), mms);
		// The condition is always true, so the call is used only for the six-second Duration it is
		// given. That lets the MMS listener's wait end before the check.
		waitUntil("both broadcasts and the MMS wait", 10000, Duration.ofSeconds(6), () -> true);
		// While SMS and MMS support is off, neither message is handed on.
		assertTrue(got.isEmpty());

		MainActivity.mbSupportSMS_MMS = true;
		app().sendBroadcast(sms);
		new PhoneMMSListener().onReceive(app(), mms);
		waitUntil("an MMS still downloading", 10000, Duration.ofSeconds(6), () -> true);
		// The SMS is handed on, but the MMS is not, because the provider only holds the older
		// message.
		assertEquals("the older message is not taken for it", List.of("sms 01012345678 어디야?"), got);

		new PhoneMMSListener().onReceive(app(), mms);
		// A newer message added after the push is the one reported. Its number comes through with
		// the dashes removed.
		MmsProviderStandIn.addMessage("010-9876-5432", "사진 보냈어요");
		waitUntil("both handed on", 10000, Duration.ofSeconds(1), () -> got.size() == 2);
		assertEquals(List.of("sms 01012345678 어디야?", "mms 01098765432 사진 보냈어요"), got);
	}
}
