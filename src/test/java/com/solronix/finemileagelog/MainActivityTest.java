package com.solronix.finemileagelog;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.requestConnect;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solronix.fineremocon.receiver.CarLinkReceiver;
import com.solronix.fineremocon.view.RemoteAction;

import com.solronix.standin.NaviStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private NaviStandIn navi;
	private AppTestSupport.MainScreen screen;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetSingletons();
		navi = new NaviStandIn();
		screen = AppTestSupport.startMain();
	}

	@After
	public void tearDown() throws Exception {
		screen.close();
		navi.close();
	}

	private void connect() throws Exception {
		requestConnect();
		// The connected state is read from the status label's text, so this wait also checks what
		// the user sees.
		waitUntil("connected", 10000, () -> "연결됨".equals(text(R.id.tv_connecting)));
	}

	/** The first frame with this command, while the main looper runs. */
	private NaviStandIn.Frame frame(int cmd) throws Exception {
		// Polling with a zero wait inside waitUntil lets the main looper run, so queued sends can
		// go out while the frame is awaited.
		waitUntil("frame " + Integer.toHexString(cmd), 10000, () -> navi.awaitAny(cmd, 0) != null);
		return navi.awaitAny(cmd, 0);
	}

	private String text(int id) {
		return ((TextView) screen.activity().findViewById(id)).getText().toString();
	}

	@Test
	public void startBindsBothServicesStartsTheLinkAndShowsItsState() throws Exception {
		MainActivity main = screen.activity();
		// The main activity registers itself as the static instance, and both bound services are
		// stored on it.
		assertSame(main, MainActivity.getInstance());
		assertSame(screen.network.get(), main.msbNetworkService);
		assertSame(screen.ap.get(), main.mobileApConnectorService);
		Intent started = shadowOf(app()).getNextStartedService();
		// Starting the screen also starts the network service in the foreground.
		assertEquals(NetworkService.ACTION.STARTFOREGROUND_ACTION, started.getAction());

		connect();
		assertEquals("TEST MODEL (4.5.0)", text(R.id.tvTitle));
		navi.dropLink();
		// After the link drops, the label may already say reconnecting, so either text counts.
		waitUntil("lost", 10000, () -> "연결 끊김".equals(text(R.id.tv_connecting)) || "다시 연결하는 중".equals(text(R.id.tv_connecting)));
	}

	@Test
	public void aLongPressOnAModeKeyIsNotAlsoAClick() throws Exception {
		connect();
		View key = screen.activity().findViewById(R.id.remote_navi);
		long down = SystemClock.uptimeMillis();
		key.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Holding the key for a second makes the touch a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		key.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// A long press must not also send the key's click command; the check gives the navi a
		// second to receive one.
		assertNull(navi.awaitAny(RemoteAction.ACT_CURRENT_POSISION.getCode(), 1000));
	}

	/** Closes the main screen and starts it again, as a new start of the app does. */
	private void restart() throws Exception {
		screen.close();
		screen = AppTestSupport.startMain();
	}

	private WifiManager wifiWithHotspot(String ssid) throws Exception {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		// Writes the hotspot config, sets a phone number ending in 2049 and turns Wi-Fi on, so the
		// start-up step has something to change. It clears the static config, so tests can wait
		// for the step to set it again.
		config.preSharedKey = "blue-river-88";
		AppTestSupport.setApConfiguration(config);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01077132049");
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		MainActivity.mWifiConfig = null;
		return wifi;
	}

	@Test
	public void aFreshStartTurnsTheHotspotOnAndKeepsItsNameWhenTheChoiceIsOff() throws Exception {
		DataInstance.createInstance(app()).putSsidChange(false);
		WifiManager wifi = wifiWithHotspot("GalaxyNote-Lee");
		restart();
		// Switching the hotspot on begins by switching Wi-Fi off; the name step runs before it.
		waitUntil("the hotspot switched on", 5000, () -> !wifi.isWifiEnabled());
		// With the SSID-change choice off, the existing hotspot name is left as it was.
		assertEquals("GalaxyNote-Lee", screen.ap.get().getWifiApConfiguration().SSID);
	}

	@Test
	public void withHotspotAutoOnOffTheStartLeavesTheHotspotAlone() throws Exception {
		DataInstance.createInstance(app()).setHotSpotAutoOn(false);
		WifiManager wifi = wifiWithHotspot("GalaxyNote-Lee");
		restart();
		// The static config is set by the start-up step whether or not the hotspot is switched on.
		waitUntil("the start-up hotspot step", 5000, () -> MainActivity.mWifiConfig != null);
		// The pause gives a wrong Wi-Fi switch time to happen before the check.
		Thread.sleep(300);
		assertTrue(wifi.isWifiEnabled());
		// The name is still computed from the phone number's last four digits (01077132049 gives
		// SmartFine2049), even though the hotspot is not switched on.
		assertEquals("SmartFine2049", MainActivity.mWifiConfig.SSID);
	}

	@Test
	public void aFreshStartTakesTheStoredServerChoice() throws Exception {
		// The stored server choice is read on each start: "test" sets the static flag and "real"
		// clears it.
		DataInstance.createInstance(app()).putUseTestServer("test");
		restart();
		assertTrue(FineRemoconApp.BUILD_USE_TEST_SERVER);
		DataInstance.createInstance(app()).putUseTestServer("real");
		restart();
		assertFalse(FineRemoconApp.BUILD_USE_TEST_SERVER);
	}

	@Test
	public void aRemoteKeyAndANameSearchReachTheNavi() throws Exception {
		connect();
		screen.activity().findViewById(R.id.remote_mute).performClick();
		assertNotNull(frame(RemoteAction.ACT_MUTE.getCode()));

		screen.activity().sendRemoconDest("서울역");
		NaviStandIn.Frame name = frame(RemoteAction.ACT_SEARCH_FOR_NAME.getCode());
		// The search frame carries the destination name as UTF-16LE text.
		assertEquals("서울역", new String(name.data, StandardCharsets.UTF_16LE));
	}

	/** A GSM SMS-DELIVER PDU from a national number, with a UCS-2 body. */
	static byte[] smsPdu(String number, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The address length byte counts digits, not bytes; 11 for "01012345678".
		pdu.write(0x00);
		pdu.write(0x04);
		pdu.write(number.length());
		pdu.write(0x81);
		// Digits are packed two to a byte with each pair swapped, and an odd count is padded with
		// F: "01012345678F" gives 0x10, 0x10, 0x32, 0x54, 0x76, 0x F8.
		String digits = number.length() % 2 == 0 ? number : number + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x08);
		byte[] stamp = { 0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0x63 };
		pdu.write(stamp, 0, stamp.length);
		// The body length byte counts bytes of UTF-16BE text; the six characters of "곧 도착해요" give
		// 12.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	@Test
	public void anSmsWhileConnectedIsReadOutOnTheNavi() throws Exception {
		// SMS read-out needs the TTS setting on, and it only happens while the navi supports SMS.
		DataInstance.createInstance(app()).setTTSuseFlag(true);
		connect();
		assertTrue(MainActivity.mbSupportSMS_MMS);
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu("01012345678", "곧 도착해요") })
				.putExtra("format", "3gpp"));
		// The frame with command 0x88 carries the sender's number and then the text, read in that
		// order.
		NaviStandIn.Data d = frame(0x88).read();
		assertEquals("01012345678", d.str());
		assertEquals("곧 도착해요", d.str());
	}

	@Test
	public void accOffFromTheNaviClosesTheApp() throws Exception {
		connect();
		navi.sendAccOff();
		waitUntil("the app closed", 10000, () -> screen.activity().isFinishing());
	}

	@Test
	public void exitAppStopsTheLinkTheServicesAndTheNotifications() throws Exception {
		connect();
		// One notification is posted so the test can check that exit clears it.
		FineRemoconApp.getApp().notification(FineRemoconApp.NOTI_STATE, new android.app.Notification());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		screen.activity().exitApp();
		// exitApp is called a second time, and the checks below must still hold after the repeated
		// call.
		screen.activity().exitApp();
		assertTrue(screen.activity().isFinishing());
		assertEquals(0, shadowOf(nm).size());
		// After exit the link is torn down: the connect state is 0 and the navi sees the link go.
		assertEquals(0, screen.network.get().getConnectState());
		waitUntil("the navi sees the link go", 5000, () -> !navi.isLinked());
		Intent stop = null;
		// Drains the started-service queue and keeps only the last entry, which must be the
		// foreground-stop request.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) stop = i;
		assertEquals(NetworkService.ACTION.STOPFOREGROUND_ACTION, stop.getAction());
		assertFalse(shadowOf(app()).getBoundServiceConnections().size() > 0);
	}

	@Test
	public void aCarLinkStatusReachesTheNavi() throws Exception {
		connect();
		app().sendBroadcast(new Intent(CarLinkReceiver.BR_CL_STATUS_CHANGED).putExtra("status", 1));
		// A car-link status of 1 reaches the navi as a 0xAE frame whose first int is 5.
		assertEquals(5, frame(0xAE).read().i32());
		// After the status is passed on, the app opens the home screen.
		waitUntil("the home screen", 5000, () -> {
			Intent home = shadowOf(app()).peekNextStartedActivity();
			return home != null && home.hasCategory(Intent.CATEGORY_HOME);
		});
	}
}
