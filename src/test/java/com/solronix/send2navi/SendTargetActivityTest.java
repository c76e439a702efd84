package com.solronix.send2navi;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.requestConnect;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.solronix.finemileagelog.AppTestSupport;
import com.solronix.finemileagelog.NetworkService;
import com.solronix.finemileagelog.R;
import com.solronix.finemileagelog.database.HistoryProvider;
import com.solronix.send2navi.poi.POI;
import com.solronix.standin.NaviStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SendTargetActivityTest {

	/**
	 * Binds loopback port 8000, so each test's instance is closed in tearDown before the next one
	 * binds.
	 */
	private NaviStandIn navi;
	private ServiceController<NetworkService> network;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetSingletons();
		navi = new NaviStandIn();
		network = AppTestSupport.bindable(NetworkService.class);
	}

	@After
	public void tearDown() throws Exception {
		network.destroy();
		navi.close();
	}

	private void connect() throws Exception {
		requestConnect();
		waitUntil("connected", 10000, () -> network.get().getConnectState() == 3);
	}

	private SendTargetActivity open(String name) throws Exception {
		Intent intent = new Intent(app(), SendTargetActivity.class)
				.putExtra(SendTargetActivity.EXTRA_POI, new POI(name, "서울 중구 세종대로 110", 126.9779, 37.5663));
		final SendTargetActivity screen = Robolectric.buildActivity(SendTargetActivity.class, intent).setup().get();
		// The send button is polled for up to 5 s after setup(). The no-link tests show this wait
		// does not depend on connect().
		waitUntil("the send button", 5000, () -> screen.findViewById(R.id.btn_send_target).isEnabled());
		return screen;
	}

	private SendTargetActivity send(String edited) throws Exception {
		// Every send starts from the same POI, but the edited text goes out: send("시청 정문") puts
		// "시청 정문" in the 0x84 frame.
		SendTargetActivity screen = open("서울시청");
		((EditText) screen.findViewById(R.id.et_destination_input)).setText(edited);
		screen.findViewById(R.id.btn_send_target).performClick();
		return screen;
	}

	/** NAME to SUCC_FLAG of the sent destinations. */
	private static Map<String, String> sent() {
		// Every failed-history row maps its NAME to "false". A name absent from the map has no
		// failed row, and a name stored twice keeps one key.
		Map<String, String> rows = new LinkedHashMap<String, String>();
		Cursor c = HistoryProvider.getInstance(app()).querySendHistoryFailed();
		while (c.moveToNext()) rows.put(c.getString(c.getColumnIndex("NAME")), "false");
		c.close();
		return rows;
	}

	private String dialogMessage(int id) {
		return app().getString(id);
	}

	private void waitForDialog(int messageId) throws Exception {
		// Polls every 200 ms for up to 20 s and matches the message text, so an older dialog with
		// other text never satisfies the wait.
		waitUntil("dialog " + app().getString(messageId), 20000, Duration.ofMillis(200), () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && dialogMessage(messageId).equals(String.valueOf(shadowOf(d).getMessage()));
		});
	}

	@Test
	public void theEditedNameIsSentAndASuccessClosesTheScreen() throws Exception {
		connect();
		SendTargetActivity screen = send("시청 정문");
		NaviStandIn.Data request = navi.awaitAny(0x84, 5000).read();
		// The first string of a 0x84 frame is the transaction id, which is skipped here. The
		// second string is the name.
		request.str();
		assertEquals("시청 정문", request.str());
		waitUntil("closed", 5000, screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(app().getString(R.string.msg_succ_send_target), ShadowToast.getTextOfLatestToast());
		assertTrue(sent().isEmpty());
		assertFalse(HistoryProvider.getInstance(app()).insertSendHistory(new POI("시청 정문", "", 0, 0), true));
	}

	@Test
	public void errorRepliesShowTheirDialogsAndKeepTheDestinationUnsent() throws Exception {
		connect();
		int[][] cases = { { 3, R.string.err_send_target_over_register }, { 4, R.string.err_send_target_duplicate },
				{ 7, R.string.err_send_target_etc } };
		for (int[] c : cases) {
			SendTargetActivity screen = send("목적지#" + c[0]);
			waitForDialog(c[1]);
			// After OK, only code 4 leaves the screen open. Each loop opens a new screen, so a
			// screen left open does not block the next send.
			assertEquals(c[0] != 4, isExitDialog(screen));
		}
		assertEquals(3, sent().size());
	}

	/** Presses OK on the open dialog; true when that closes the screen. */
	private boolean isExitDialog(SendTargetActivity screen) {
		pressOk();
		return screen.isFinishing();
	}

	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click only posts work. Idling the main looper runs that work, so finish and the
		// toast are in place before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void noReplyWithinFifteenSecondsIsATimeout() throws Exception {
		connect();
		// A bare trailing '#' gets no reply, so the app's own timer must raise this dialog.
		send("대답 없음#");
		waitForDialog(R.string.err_send_target_timeout);
		assertEquals(1, sent().size());
	}

	@Test
	public void withNoLinkTheDestinationIsSavedForLater() throws Exception {
		SendTargetActivity screen = send("나중에");
		waitForDialog(R.string.err_send_target_save_later);
		pressOk();
		assertEquals(app().getString(R.string.msg_succ_send_target_save), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals("false", sent().get("나중에"));

		// The same name a second time gives the already-exists toast instead of a save
		// confirmation.
		send("나중에");
		waitForDialog(R.string.err_send_target_save_later);
		pressOk();
		assertEquals(app().getString(R.string.msg_exist_target_name), ShadowToast.getTextOfLatestToast());

		// Sent once the link is up and answered with success, the saved name counts as sent.
		connect();
		// The method reference evaluates send once, at this point. waitUntil then only polls that
		// one screen.
		waitUntil("sent", 5000, send("나중에")::isFinishing);
		assertNull(sent().get("나중에"));
	}

	@Test
	public void theLostHotspotClosesTheScreen() throws Exception {
		SendTargetActivity screen = open("서울시청");
		app().sendBroadcast(new Intent("com.fineditial.smartfinedrive.ap_connection_lost"));
		waitUntil("closed", 5000, screen::isFinishing);

		// Lost while a send waits for its answer: once the screen is gone, no timeout follows it.
		connect();
		Intent intent = new Intent(app(), SendTargetActivity.class).putExtra(SendTargetActivity.EXTRA_POI, new POI("대답 없음#", "", 127.0, 37.5));
		// The controller is kept so the screen can be paused, stopped and destroyed after it
		// finishes.
		ActivityController<SendTargetActivity> waiting = Robolectric.buildActivity(SendTargetActivity.class, intent).setup();
		waitUntil("the send button", 5000, () -> waiting.get().findViewById(R.id.btn_send_target).isEnabled());
		waiting.get().findViewById(R.id.btn_send_target).performClick();
		app().sendBroadcast(new Intent("com.fineditial.smartfinedrive.ap_connection_lost"));
		waitUntil("closed", 5000, waiting.get()::isFinishing);
		waiting.pause().stop().destroy();
		// Advances the main looper's clock by 20 s, past the timeout, running any delayed task due
		// in that span.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(dialogMessage(R.string.err_send_target_timeout).equals(String.valueOf(shadowOf(last).getMessage())));
	}

	@Test
	public void doneBeforeTheLinkServiceIsBoundSendsNothing() throws Exception {
		Intent intent = new Intent(app(), SendTargetActivity.class).putExtra(SendTargetActivity.EXTRA_POI, new POI("서울시청", "", 127.0, 37.5));
		// Only create() runs, with no start or resume, before Done is pressed.
		SendTargetActivity screen = Robolectric.buildActivity(SendTargetActivity.class, intent).create().get();
		((EditText) screen.findViewById(R.id.et_destination_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(screen.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
