/*
 * Walks the first-run intro screens, clicking the page buttons one by one. The tests cover the
 * agreement, the model choice, the hotspot rename preview and the permission reminder. setUp
 * grants every permission the intro asks for and adds an account, so each test starts on the first
 * welcome page. The main test follows the intro into the main screen, which checks that the
 * previewed hotspot name and key are what get applied.
 */
package com.solronix.finemileagelog;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	private IntroActivity intro;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetSingletons();
		// Every permission is granted up front, so the intro does not stop at a permission prompt;
		// the reminder test revokes one on purpose.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
				Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
				Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.DISABLE_KEYGUARD,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.GET_ACCOUNTS);
		// The intro reads this account and stores it, as the main test checks.
		shadowOf(AccountManager.get(app())).addAccount(new Account("driver@example.com", "com.google"));
		intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		waitUntil("the welcome page", 5000, () -> shown(R.id.intro_welcome1));
	}

	private boolean shown(int id) {
		return intro.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		intro.findViewById(id).performClick();
	}

	/**
	 * Follows the full path to the model list, picks the row at the given position, and confirms
	 * the choice; the row decides whether the hotspot page or the sorry page follows.
	 */
	private void pickModel(int position) {
		click(R.id.intro_welcome1_btn_next);
		click(R.id.check_allow_all);
		click(R.id.intro_agreement_btn_yes);
		click(R.id.intro_welcome1_1_btn_use);
		click(R.id.intro_welcome2_btn_select);
		ListView list = (ListView) intro.findViewById(R.id.intro_welcome3_list);
		shadowOf(list).performItemClick(position);
		click(R.id.intro_welcome2_btn_next);
	}

	@Test
	public void theWalkEndsOnTheMainScreenWithTheAccount() throws Exception {
		WifiConfiguration ap = new WifiConfiguration();
		ap.SSID = "MyPhone";
		ap.preSharedKey = "secret12";
		AppTestSupport.setApConfiguration(ap);
		// The new hotspot name is built from this number's last four digits: 01012345678 gives
		// SmartFine5678.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");

		pickModel(0);
		assertTrue(shown(R.id.intro_welcome4));
		String key = DataInstance.createInstance(app()).getApKey();
		// The generated hotspot key is ten lowercase letters or digits; the key is used as the
		// message so a mismatch shows its value.
		assertTrue(key, key.matches("[a-z0-9]{10}"));
		// The hotspot page previews the current name and key against the ones that will replace
		// them.
		assertEquals("기존 : MyPhone / secret12\n변경 : SmartFine5678 / " + key,
				((TextView) intro.findViewById(R.id.intro_welcome4_ssid)).getText().toString());
		click(R.id.intro_welcome4_btn_done);
		waitUntil("the main screen", 5000, () -> intro.isFinishing());

		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		DataInstance di = DataInstance.createInstance(app());
		assertEquals("driver@example.com", di.getAccount());
		// Finishing the intro stores the account, the agreement, the SSID-change choice and the
		// flag that skips the intro next time.
		assertTrue(di.getAgreement1602());
		assertTrue(di.getSsidChange());
		assertTrue(di.getNomoreIntro());

		AppTestSupport.MainScreen main = AppTestSupport.startMain();
		// The main screen applies the previewed name and key to the hotspot, so the preview and
		// the result must match.
		waitUntil("the previewed hotspot name", 5000, () -> "SmartFine5678".equals(main.ap.get().getWifiApConfiguration().SSID));
		assertEquals("the previewed key", key, main.ap.get().getWifiApConfiguration().preSharedKey);
		main.close();
	}

	@Test
	public void aPermissionGrantedAfterTheReminderLetsTheIntroGoOn() throws Exception {
		shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
		// With the rationale flag set, the intro shows its own notice before asking the system for
		// the camera permission.
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
		waitUntil("the permission notice", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The permissions from the first request are reused as the arguments of both simulated
		// answers below.
		String[] asked = shadowOf(again).getLastRequestedPermission().requestedPermissions;
		// Request code 101 is the one the intro's result handler checks; a denial must bring the
		// notice back instead of going on.
		again.onRequestPermissionsResult(101, asked, new int[] { PackageManager.PERMISSION_DENIED });

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second request asks for the camera permission alone, since it is the only one still
		// missing.
		assertEquals(List.of(Manifest.permission.CAMERA), Arrays.asList(shadowOf(again).getLastRequestedPermission().requestedPermissions));
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		again.onRequestPermissionsResult(101, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		// Once the permission is granted, the intro goes on to the welcome page.
		waitUntil("the welcome page", 5000, () -> again.findViewById(R.id.intro_welcome1).getVisibility() == View.VISIBLE);
	}

	@Test
	public void decliningTheAgreementEndsTheApp() {
		click(R.id.intro_welcome1_btn_next);
		// Turning down the agreement finishes the intro without opening any other screen.
		click(R.id.intro_agreement_btn_no);
		assertTrue(intro.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void anUnsupportedModelGetsTheSorryPage() {
		// Position 9 in the model list is an unsupported model.
		pickModel(9);
		assertTrue(shown(R.id.intro_welcome_sorry));
		click(R.id.intro_welcome_sorry_btn_done);
		assertTrue(intro.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
