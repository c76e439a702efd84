/*
 * Drives the app's dialog screens in Robolectric: the disconnect countdown, the hotspot error
 * prompt, the new-device connect prompt and the server notice page. Each test builds the activity,
 * presses its buttons or sends the broadcasts it listens for, and then checks three things: which
 * broadcasts went out, which notifications remain, and which activity was started. Broadcast
 * counts from AppTestSupport are checked as running totals within one test, so later checks in the
 * same test expect higher numbers. setUp resets the app singletons and reads the notification
 * manager before every test.
 */
package com.solronix.finemileagelog;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.broadcasts;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.solronix.finemileagelog.model.NoticeData;
import com.solronix.finemileagelog.model.NoticeFacade;
import com.solronix.standin.ServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedList;

/** The connection dialogs and the server notice page. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * Shadowed by Robolectric, so tests can ask whether a notification with a given id is still
	 * posted.
	 */
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// Singletons are cleared first so no link state or stored device leaks in from an earlier
		// test.
		AppTestSupport.resetSingletons();
		// The dialogs go through the app to reach the main activity, so one is registered before
		// any dialog is built.
		FineRemoconApp.getApp().setMainActivity(app());
		notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Lets the system finish what the screen asked to finish. */
	private static void closed(ActivityController<? extends Activity> c) {
		assertTrue(c.get().isFinishing());
		// Driving the screen through pause, stop and destroy lets its teardown run before the
		// caller checks broadcasts and notifications.
		c.pause().stop().destroy();
	}

	@Test
	public void disconnectCountsDownThenClosesAndLetsTheLinkGo() throws Exception {
		ActivityController<DisconnectActivity> c = Robolectric.buildActivity(DisconnectActivity.class).setup();
		// While the countdown runs, the state notification must be posted.
		assertNotNull(shadowOf(notifications).getNotification(FineRemoconApp.NOTI_STATE));
		TextView message = (TextView) c.get().findViewById(R.id.dialog_message);
		// Seeing 58 shows the count has begun and has already stepped down at least once from its
		// start.
		waitUntil("the count", 3000, Duration.ofSeconds(1), () -> message.getText().toString().contains("58"));
		assertTrue(message.getText().toString().startsWith(app().getString(R.string.dialog_message_auto_close_head)));
		// Pausing and resuming checks that the countdown keeps going at its normal rate after the
		// screen comes back.
		c.pause().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// All non-digits are stripped from the message, leaving only the remaining seconds, e.g.
		// "...55..." gives 55.
		int shown = Integer.parseInt(message.getText().toString().replaceAll("\\D", ""));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three seconds of looper time must take exactly three off the count, e.g. 55 becomes 52.
		assertEquals("one second a step after coming back", shown - 3, Integer.parseInt(message.getText().toString().replaceAll("\\D", "")));
		waitUntil("the end of the count", 5000, Duration.ofSeconds(10), () -> c.get().isFinishing());
		closed(c);
		// Only one connection-lost broadcast may go out, even though the count ran out and the
		// screen was then destroyed.
		assertEquals(1, broadcasts("com.fineditial.smartfinedrive.ap_connection_lost").size());
		// Once the dialog is gone, the state notification must have been cancelled.
		assertNull(shadowOf(notifications).getNotification(FineRemoconApp.NOTI_STATE));
	}

	@Test
	public void disconnectClosesWhenTheNaviComesBackOrItsButtonsArePressed() throws Exception {
		ActivityController<DisconnectActivity> c = Robolectric.buildActivity(DisconnectActivity.class).setup();
		// A reconnect from the navi alone must close the dialog without any button being pressed.
		app().sendBroadcast(new Intent("com.fineditial.smartfinedrive.ap_connected"));
		waitUntil("closed", 3000, Duration.ofSeconds(1), () -> c.get().isFinishing());
		closed(c);
		// Closing because the link came back asks for an IP reset instead of reporting a lost
		// connection.
		assertEquals(1, broadcasts("com.solronix.smartfinedrive.check_ip_reset").size());

		ActivityController<DisconnectActivity> retry = Robolectric.buildActivity(DisconnectActivity.class).setup();
		// The positive button behaves like a reconnect: it also sends the IP reset, which makes
		// the running total 2.
		click(retry.get(), R.id.dialog_positive);
		closed(retry);
		assertEquals(2, broadcasts("com.solronix.smartfinedrive.check_ip_reset").size());

		ActivityController<DisconnectActivity> close = Robolectric.buildActivity(DisconnectActivity.class).setup();
		// The negative button gives up on the link, which is reported by the one connection-lost
		// broadcast.
		click(close.get(), R.id.dialog_negative);
		closed(close);
		assertEquals(1, broadcasts("com.fineditial.smartfinedrive.ap_connection_lost").size());
	}

	@Test
	public void hotspotErrorOpensTheWirelessSettingsOrJustGivesUp() {
		ActivityController<ErrorAPActivity> ok = Robolectric.buildActivity(ErrorAPActivity.class).setup();
		// The error notification's content intent must lead back to this same dialog, so tapping
		// it reopens the prompt.
		assertNotNull(shadowOf(notifications).getNotification(FineRemoconApp.NOTI_ERROR_MSG));
		assertEquals(ErrorAPActivity.class.getName(), shadowOf(shadowOf(notifications).getNotification(FineRemoconApp.NOTI_ERROR_MSG)
				.contentIntent).getSavedIntent().getComponent().getClassName());
		click(ok.get(), R.id.dialog_positive);
		// OK sends the user to the system wireless settings page.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
		assertTrue(ok.get().isFinishing());
		// Both buttons report the lost connection, so the cancel case below brings the total to 2.
		assertEquals(1, broadcasts("com.fineditial.smartfinedrive.ap_connection_lost").size());

		ActivityController<ErrorAPActivity> cancel = Robolectric.buildActivity(ErrorAPActivity.class).setup();
		click(cancel.get(), R.id.dialog_negative);
		assertTrue(cancel.get().isFinishing());
		// Cancel starts nothing.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(2, broadcasts("com.fineditial.smartfinedrive.ap_connection_lost").size());
	}

	private ActivityController<ConnectActivity> connectDialog() {
		// The device is stored as the default before the dialog opens, so the tests can later
		// check whether it was kept or forgotten.
		new Environment(app()).putDefaultDeviceInfo("810000001", "TEST MODEL", "4.5.0", "0011223344AA");
		Intent intent = new Intent(app(), ConnectActivity.class).putExtra(ConnectActivity.EXTRA_DEVICE_NAME, "TEST MODEL")
				.putExtra(ConnectActivity.EXTRA_TID, "810000001").putExtra(ConnectActivity.EXTRA_MESSAGE, "새 내비게이션에 연결할까요?");
		return Robolectric.buildActivity(ConnectActivity.class, intent).setup();
	}

	@Test
	public void acceptingANewDeviceWaitsForTheLinkThenOpensTheMainScreen() {
		ActivityController<ConnectActivity> c = connectDialog();
		assertEquals("새 내비게이션에 연결할까요?", ((TextView) c.get().findViewById(R.id.dialog_message)).getText().toString());
		// The new-device notification uses the string resource id as its notification id.
		assertNotNull(shadowOf(notifications).getNotification(R.string.noti_new_device_title));
		click(c.get(), R.id.dialog_positive);
		// Accepting broadcasts a result that carries true and the offered device's TID.
		Intent result = broadcasts(ConnectActivity.ACTION_CONNECT_RESULT).get(0);
		assertTrue(result.getBooleanExtra(ConnectActivity.EXTRA_RESULT, false));
		assertEquals("810000001", result.getStringExtra(ConnectActivity.EXTRA_TID));

		// The main screen opens only after the network service reports the link as connected;
		// accepting alone does not open it.
		app().sendBroadcast(new Intent(NetworkService.ACTION_CONNECTED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		closed(c);
		// After the link is made, the new-device notification is gone and the default TID is kept.
		assertNull(shadowOf(notifications).getNotification(R.string.noti_new_device_title));
		assertEquals("810000001", new Environment(app()).getDefaultDeviceTID());
	}

	@Test
	public void decliningOrNoLinkWithinThirtySecondsForgetsTheDevice() throws Exception {
		ActivityController<ConnectActivity> no = connectDialog();
		click(no.get(), R.id.dialog_negative);
		// Declining broadcasts a false result; true is passed as the default so that a missing
		// extra would fail the check.
		assertFalse(broadcasts(ConnectActivity.ACTION_CONNECT_RESULT).get(0).getBooleanExtra(ConnectActivity.EXTRA_RESULT, true));

		ActivityController<ConnectActivity> yes = connectDialog();
		click(yes.get(), R.id.dialog_positive);
		// This time no link is reported after accepting, so the dialog has to close on its own
		// timeout.
		waitUntil("the timeout", 5000, Duration.ofSeconds(5), () -> yes.get().isFinishing());
		// On timeout the stored default device is cleared to an empty TID, and a connect-failed
		// toast is shown.
		assertEquals("", new Environment(app()).getDefaultDeviceTID());
		assertEquals(app().getString(R.string.err_connect_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverNoticeLoadsItsPageAndOkClosesTheApp() throws Exception {
		LinkedList<NoticeData> notices;
		try (ServerStandIn server = new ServerStandIn()) {
			notices = com.solronix.network.ServerCallsTest.value(() -> NoticeFacade.getInstance().get(new NoticeFacade.Parameter()));
		}
		Intent intent = new Intent(app(), ServerStopActivity.class).putExtra(ServerStopActivity.EXTRA_LINK, notices.get(0).link);
		ActivityController<ServerStopActivity> alone = Robolectric.buildActivity(ServerStopActivity.class, intent).setup();
		// The WebView must load exactly the link of the first notice passed in the intent.
		assertEquals(notices.get(0).link, shadowOf((WebView) alone.get().findViewById(R.id.webview_notice)).getLastLoadedUrl());
		click(alone.get(), R.id.btnOk);
		assertTrue(alone.get().isFinishing());

		// In the second case a main screen is running, and OK on the notice must finish it too.
		AppTestSupport.MainScreen screen = AppTestSupport.startMain();
		ActivityController<ServerStopActivity> withMain = Robolectric.buildActivity(ServerStopActivity.class, intent).setup();
		click(withMain.get(), R.id.btnOk);
		assertTrue(screen.activity().isFinishing());
		screen.close();
	}
}
