/*
 * Tests for SettingActivity built as a child of the running main screen. setUp stores a default
 * device and a hotspot configuration before either screen starts, so the settings screen shows
 * them. Many tests click a row layout, check the stored value in DataInstance, then destroy and
 * rebuild the screen to see the value loaded again. Dialog buttons and broadcasts are followed by
 * idling the main looper before checking. Every test ends with the settings screen torn down
 * before the main screen is closed.
 */
package com.solronix.finemileagelog;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The settings screen, as the main screen hosts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private AppTestSupport.MainScreen screen;
	/**
	 * Replaced on each reopen, so s() always returns the screen currently alive.
	 */
	private ActivityController<SettingActivity> settings;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetSingletons();
		new Environment(app()).putDefaultDeviceInfo("810000001", "TEST MODEL", "4.5.0", "0011223344AA");
		WifiConfiguration ap = new WifiConfiguration();
		ap.SSID = "MyPhone";
		ap.preSharedKey = "secret12";
		AppTestSupport.setApConfiguration(ap);
		screen = AppTestSupport.startMain();
		open();
	}

	@After
	public void tearDown() {
		settings.pause().stop().destroy();
		screen.close();
	}

	private void open() {
		settings = Robolectric.buildActivity(SettingActivity.class);
		// The parent has to be set before setup runs, so the screen is created already attached to
		// the main screen.
		shadowOf(settings.get()).setParent(screen.activity());
		settings.setup();
	}

	private void reopen() {
		// Destroying and rebuilding the screen shows that a value was stored, not just kept in the
		// view.
		settings.pause().stop().destroy();
		open();
	}

	private SettingActivity s() {
		return settings.get();
	}

	private boolean checked(int id) {
		return ((CheckBox) s().findViewById(id)).isChecked();
	}

	private String text(int id) {
		return ((TextView) s().findViewById(id)).getText().toString();
	}

	@Test
	public void eachCheckBoxStoresItsSettingAndShowsItAgain() {
		final DataInstance d = DataInstance.createInstance(app());
		// Each key holds a row layout id and its checkbox id; the linked map keeps the test order
		// fixed.
		Map<int[], Callable<Boolean>> boxes = new LinkedHashMap<int[], Callable<Boolean>>();
		boxes.put(new int[] { R.id.layout_check_driving_history_reverse_enable, R.id.check_driving_history_reverse_enable }, d::getReverseHistoryPrep);
		boxes.put(new int[] { R.id.layout_check_hotspot_auto_on, R.id.check_hotspot_auto_on }, d::getHotSpotAutoOnPrep);
		boxes.put(new int[] { R.id.layout_check_auto_finish_enable, R.id.check_auto_finish_enable }, d::getAutoFinishPrep);
		boxes.put(new int[] { R.id.layout_check_bt_off, R.id.check_bt_off }, d::getBtOffPrep);
		boxes.put(new int[] { R.id.layout_check_navi_mute_enable, R.id.check_navi_mute_enable }, d::getAutoMutePrep);
		boxes.put(new int[] { R.id.layout_check_num_lock_enable, R.id.check_num_lock_enable }, d::getNumLockPrep);
		boxes.put(new int[] { R.id.layout_check_screen_off_lock_enable, R.id.check_screen_off_lock_enable }, d::getScreenOffLockPrep);
		for (Map.Entry<int[], Callable<Boolean>> box : boxes.entrySet()) {
			boolean before = checked(box.getKey()[1]);
			// The click goes to the row layout, not the box; the box is expected to follow it.
			s().findViewById(box.getKey()[0]).performClick();
			try {
				assertEquals(!before, box.getValue().call());
			} catch (Exception e) {
				// Callable.call declares Exception, so a failing getter is rethrown as a test
				// failure.
				throw new AssertionError(e);
			}
			reopen();
			assertEquals(!before, checked(box.getKey()[1]));
		}
	}

	@Test
	public void coupledCheckBoxesFollowEachOther() {
		DataInstance d = DataInstance.createInstance(app());
		s().findViewById(R.id.layout_check_block_autostart_wifi).performClick();
		// Checking the Wi-Fi block also turns on the power-connect start, because the block only
		// matters when that start is on.
		assertTrue(checked(R.id.check_power_connect));
		assertTrue(d.getPowerConnectingGuide());
		s().findViewById(R.id.layout_check_power_connect).performClick();
		// Turning power-connect off also clears the Wi-Fi block, both on screen and in storage.
		assertFalse(checked(R.id.check_block_autostart_wifi));
		assertFalse(d.getFinish_When_WiFi_Connected_Prep());

		// Starts with text-to-speech off, so the phonebook click below has to turn it on.
		if (checked(R.id.check_tts_use)) s().findViewById(R.id.layout_check_tts_use).performClick();
		s().findViewById(R.id.layout_check_tts_phonebook).performClick();
		assertTrue(d.getTTSusePrep());
		s().findViewById(R.id.layout_check_tts_use).performClick();
		// Turning text-to-speech off also clears the phonebook-only option.
		assertFalse(checked(R.id.check_tts_phonebook));
		assertFalse(d.getTTS_SpeakOnlyInPhoneBookPrep());

		boolean lock = d.getScreenOffLockPrep();
		s().findViewById(R.id.layout_check_screen_off_lock_enable).performClick();
		int flags = s().getWindow().getAttributes().flags;
		// The keep-screen-on window flag must match the new screen-off-lock value straight away.
		assertEquals(!lock, (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void removingTheDefaultDeviceClearsItAndTellsTheMainScreen() {
		assertTrue(text(R.id.tv_name_title).contains("TEST MODEL"));
		s().findViewById(R.id.btn_remove_defult_device).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Removal stores an empty TID.
		assertEquals("", new Environment(app()).getDefaultDeviceTID());
		assertEquals(app().getString(R.string.setting_connected_device_is_null), text(R.id.tv_name_title));
		// The main screen's title shows the no-device text as well.
		assertEquals(app().getString(R.string.setting_connected_device_is_null),
				((TextView) screen.activity().findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void theHotspotsNameAndKeyAreShownMaskedOrNot() throws Exception {
		assertEquals("MyPhone", text(R.id.check_mobile_ap));
		// The eight-character key is shown as eight asterisks until the show box is checked.
		assertEquals("********", text(R.id.check_mobile_ap_pass));
		((CheckBox) s().findViewById(R.id.check_mobile_ap_pass_show)).setChecked(true);
		assertEquals("secret12", text(R.id.check_mobile_ap_pass));

		AppTestSupport.setApConfiguration(null);
		reopen();
		// Without a hotspot configuration, the name row shows the no-configuration text.
		assertEquals(app().getString(R.string.setting_mobile_ap_config_null), text(R.id.check_mobile_ap));
	}

	@Test
	public void theSsidBoxChangesOrRestoresTheHotspotName() throws Exception {
		shadowOf((android.telephony.TelephonyManager) app().getSystemService(android.content.Context.TELEPHONY_SERVICE))
				.setLine1Number("01012345678");
		boolean on = checked(R.id.check_ssid_change);
		// If the option is already on, it is switched off first, so the toggle below always starts
		// from the stored hotspot name.
		if (on) {
			s().findViewById(R.id.layout_check_ssid_change).performClick();
			waitUntil("restored", 15000, () -> "MyPhone".equals(screen.ap.get().getWifiApConfiguration().SSID));
		}
		s().findViewById(R.id.layout_check_ssid_change).performClick();
		waitUntil("changed", 15000, () -> "SmartFine5678".equals(screen.ap.get().getWifiApConfiguration().SSID));
		assertTrue(DataInstance.createInstance(app()).getSsidChange());
		s().findViewById(R.id.layout_check_ssid_change).performClick();
		// Switching the option off restores the stored name "MyPhone" and shows it again in the
		// name row.
		waitUntil("restored", 15000, () -> "MyPhone".equals(screen.ap.get().getWifiApConfiguration().SSID));
		waitUntil("shown", 15000, () -> "MyPhone".equals(text(R.id.check_mobile_ap)));
	}

	@Test
	public void aNewPasswordGoesThroughWifiAndTheToastTells() {
		((EditText) s().findViewById(R.id.editPasswd)).setText("newkey123");
		s().findViewById(R.id.btnPasswd).performClick();
		assertEquals("비밀번호 변경됨", ShadowToast.getTextOfLatestToast());
		// The new key is saved in quotes inside the shared Wi-Fi configuration.
		assertEquals("\"newkey123\"", MainActivity.mWifiConfig.preSharedKey);

		MainActivity.mWifiConfig = null;
		// With no configuration to change, the same button shows the failure toast.
		s().findViewById(R.id.btnPasswd).performClick();
		assertEquals("비밀번호 변경 실패", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothConnectPicksABondedDeviceOrSaysThereIsNone() {
		if (checked(R.id.check_bt_device_connect)) s().findViewById(R.id.layout_check_bt_device_connect).performClick();
		// With no bonded devices, the option stays off and the stored device name becomes the
		// none-paired text.
		s().findViewById(R.id.layout_check_bt_device_connect).performClick();
		assertFalse(DataInstance.createInstance(app()).getBTDeviceConnectingGuide());
		assertEquals(app().getString(R.string.none_paired), DataInstance.createInstance(app()).getBTConDeviceName());
		s().findViewById(R.id.layout_check_bt_device_connect).performClick();

		BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(car).setName("MY CAR");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(car));
		s().findViewById(R.id.layout_check_bt_device_connect).performClick();
		// With one bonded device, the click opens the device list instead.
		Intent list = shadowOf(app()).getNextStartedActivity();
		assertEquals(BTDeviceListActivity.class.getName(), list.getComponent().getClassName());

		BTDeviceListActivity picker = Robolectric.buildActivity(BTDeviceListActivity.class, list).setup().get();
		shadowOf((ListView) picker.findViewById(R.id.paired_devices)).performItemClick(0);
		assertTrue(picker.isFinishing());
		assertEquals("MY CAR", DataInstance.createInstance(app()).getBTConDeviceName());
		// Pausing and resuming makes the screen read the stored device name again.
		settings.pause().resume();
		assertEquals("MY CAR", text(R.id.tv_comment_bt_device_connect_target));
	}

	@Test
	public void theAutoRunGuideOpensTheDeviceListAndRemembersNotToShow() {
		s().findViewById(R.id.btn_bt_info_msg).performClick();
		Intent guide = shadowOf(app()).getNextStartedActivity();
		assertEquals(BTConnectAutoRunInfoActivity.class.getName(), guide.getComponent().getClassName());
		BTConnectAutoRunInfoActivity info = Robolectric.buildActivity(BTConnectAutoRunInfoActivity.class, guide).setup().get();
		info.findViewById(R.id.btn_popup_check).performClick();
		// Checking the don't-show box stores that the guide should not be shown again.
		assertTrue(DataInstance.createInstance(app()).getBTDeviceConnectingGuideMsgShow());

		BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(car));
		info.findViewById(R.id.btnYes).performClick();
		// Answering yes with a bonded device opens the device list and closes the guide.
		assertEquals(BTDeviceListActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(info.isFinishing());
	}

	@Test
	public void theLicencesOpen() {
		s().findViewById(R.id.btnOpenSrcLicense).performClick();
		Intent licence = shadowOf(app()).getNextStartedActivity();
		OpenSourceLicenseActivity page = Robolectric.buildActivity(OpenSourceLicenseActivity.class, licence).setup().get();
		assertTrue(((TextView) page.findViewById(R.id.textLicense)).getText().toString().contains("Apache POI"));
	}

	@Test
	public void theTtsRowsShowOnlyForADeviceWithTts() {
		assertEquals(View.VISIBLE, s().findViewById(R.id.layoutTTS).getVisibility());
		new Environment(app()).putDefaultDeviceInfo("777000009", "iQ 3D 5000", "3.0.0", "0011223344EE");
		// After a different model is stored, the connection-complete broadcast makes the screen
		// load the new device's details.
		app().sendBroadcast(new Intent(MainActivity.BR_COMMON).putExtra("BR_COMMON_CMD", "BR_COMMON_CONNECTION_COMPLETE"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(text(R.id.tv_name_title).contains("iQ 3D 5000"));
		// For this device the text-to-speech registration row is hidden.
		assertEquals(View.GONE, s().findViewById(R.id.layoutTTS_Reg).getVisibility());
	}

	@Test
	public void backGoesToTheMainScreen() {
		s().onBackPressed();
		// Back on settings finishes the main screen that hosts it.
		assertTrue(screen.activity().isFinishing());
	}
}
