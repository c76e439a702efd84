/*
 * Tests for destination search by name, its stored keywords and the history editor. Each test
 * resets the singletons, opens a NaviStandIn peer and the main screen, and takes the
 * HistoryProvider instance. Search screens are built with an EXTRA_VOICE_RET text, and the keyword
 * list is read back through the adapter's cursors. Keywords typed in or tapped are sent to the
 * navi as a name-search frame. The last tests cover the test-server switch phrase and the size
 * limit of the push-message history.
 */
package com.solronix.finemileagelog;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.requestConnect;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solronix.finemileagelog.database.HistoryProvider;
import com.solronix.finemileagelog.database.PushMsgHistoryProvider;
import com.solronix.fineremocon.view.RemoteAction;
import com.solronix.standin.NaviStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Destination search by name, its keyword history and the history editor. */
@RunWith(RobolectricTestRunner.class)
public class SearchAtlanActivityTest {

	private NaviStandIn navi;
	private AppTestSupport.MainScreen screen;
	/**
	 * Shared keyword store, filled directly by tests to set up the list before a screen opens.
	 */
	private HistoryProvider history;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetSingletons();
		navi = new NaviStandIn();
		screen = AppTestSupport.startMain();
		history = HistoryProvider.getInstance(app());
	}

	@After
	public void tearDown() throws Exception {
		screen.close();
		navi.close();
	}

	private SearchAtlanActivity open(String voiceText) {
		// The voice text arrives as an extra; an empty string opens the screen with no text, as if
		// typed.
		Intent intent = new Intent(app(), SearchAtlanActivity.class).putExtra(SearchAtlanActivity.EXTRA_VOICE_RET, voiceText);
		return Robolectric.buildActivity(SearchAtlanActivity.class, intent).setup().get();
	}

	private static List<String> keywords(ListAdapter adapter) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is a cursor row, and its KEYWORD column holds the stored keyword.
			Cursor c = (Cursor) adapter.getItem(i);
			out.add(c.getString(c.getColumnIndex("KEYWORD")));
		}
		return out;
	}

	private static ListView historyList(Activity a) {
		return (ListView) a.findViewById(R.id.lv_input_history_view);
	}

	@Test
	public void aTypedKeywordIsSavedAndSearchedOnTheNavi() throws Exception {
		requestConnect();
		// A search reaches the navi only over an open connection, so the test waits until the main
		// screen's network service reaches state 3.
		waitUntil("connected", 10000, () -> screen.network.get().getConnectState() == 3);
		SearchAtlanActivity search = open("");
		EditText input = (EditText) search.findViewById(R.id.edit_destination_input);
		input.setText("서울 역");
		// Pressing the search action sends the text and finishes the screen straight away.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(search.isFinishing());
		waitUntil("the name frame", 5000, () -> navi.awaitAny(RemoteAction.ACT_SEARCH_FOR_NAME.getCode(), 0) != null);
		// The space in the typed text is removed before sending, and the frame carries the text as
		// UTF-16LE.
		assertEquals("서울역", new String(navi.awaitAny(RemoteAction.ACT_SEARCH_FOR_NAME.getCode(), 0).data, StandardCharsets.UTF_16LE));
		// opened as any other start would, with no extras at all
		assertEquals(List.of("서울역"), keywords(historyList(Robolectric.buildActivity(SearchAtlanActivity.class).setup().get()).getAdapter()));
	}

	@Test
	public void theHistoryFiltersAsYouTypeAndATapSearches() throws Exception {
		for (String k : new String[] { "서울역", "강남역", "서울숲" }) {
			history.insertSearchKeyword(k);
			// The short pause gives each insert a distinct time, so the newest-first order below
			// is fixed.
			Thread.sleep(2);
		}
		SearchAtlanActivity search = open("");
		((EditText) search.findViewById(R.id.edit_destination_input)).setText("서울");
		ListView list = historyList(search);
		// Typing the prefix drops the keyword that does not match it. The two that match are
		// listed newest first.
		assertEquals(List.of("서울숲", "서울역"), keywords(list.getAdapter()));

		// Position 1 is the older match; tapping it puts that keyword in the input field and
		// finishes the screen.
		shadowOf(list).performItemClick(1);
		assertTrue(search.isFinishing());
		assertEquals("서울역", ((TextView) search.findViewById(R.id.edit_destination_input)).getText().toString());
	}

	@Test
	public void deleteModeRemovesTheCheckedOrAllEntries() throws Exception {
		for (String k : new String[] { "서울역", "강남역", "서울숲" }) history.insertSearchKeyword(k);
		SearchAtlanActivity search = open("");
		search.findViewById(R.id.btn_del).performClick();
		ListView list = historyList(search);
		CheckBox row = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check_delete);
		CheckBox second = (CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.check_delete);
		row.performClick();
		second.performClick();
		// The counter follows the checked rows: two checks give 2, and unchecking one gives 1.
		assertEquals("선택 2", ((TextView) search.findViewById(R.id.tv_selected)).getText().toString());
		second.performClick();
		assertEquals("선택 1", ((TextView) search.findViewById(R.id.tv_selected)).getText().toString());
		search.findViewById(R.id.btn_ok).performClick();
		// Confirming deletes only the row still checked, which leaves two of the three keywords.
		assertEquals(2, keywords(list.getAdapter()).size());

		search.findViewById(R.id.btn_del).performClick();
		// Check-all in delete mode, once confirmed, empties the whole history.
		search.findViewById(R.id.check_delAll).performClick();
		search.findViewById(R.id.btn_ok).performClick();
		assertEquals(0, keywords(historyList(search).getAdapter()).size());
	}

	@Test
	public void theEditorDeletesCheckedOrAllAfterItsDialogs() {
		for (String k : new String[] { "서울역", "강남역", "서울숲" }) history.insertSearchKeyword(k);
		ActivityController<HistoryEditActivity> c = Robolectric.buildActivity(HistoryEditActivity.class).setup();
		HistoryEditActivity edit = c.get();
		edit.findViewById(R.id.searched_btDelete).performClick();
		// Pressing delete with nothing checked only shows the no-item message; nothing is deleted.
		assertEquals(app().getString(R.string.msg_searchlist_delete_no_item),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ListView list = (ListView) edit.findViewById(R.id.searched_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.cbItem).performClick();
		edit.findViewById(R.id.searched_btDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted by the dialog's button before the store is counted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, history.querySearchAll(null).getCount());

		// Check-all asks for confirmation too; once confirmed, no keywords remain.
		edit.findViewById(R.id.searched_btCheckAll).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, history.querySearchAll(null).getCount());
	}

	@Test
	public void finetestSwitchesTheTestServerAndStoresIt() {
		boolean before = FineRemoconApp.BUILD_USE_TEST_SERVER;
		// Both spellings, with and without the space, switch the flag. Each use flips it and
		// finishes the screen without searching.
		SearchAtlanActivity search = open("fine test");
		assertTrue(search.isFinishing());
		assertEquals(!before, FineRemoconApp.BUILD_USE_TEST_SERVER);
		// The stored choice follows the new flag: "test" when it was off before, and "real" when
		// it was on.
		assertEquals(before ? "real" : "test", DataInstance.createInstance(app()).getUseTestServer());
		open("finetest");
		assertEquals(before, FineRemoconApp.BUILD_USE_TEST_SERVER);
	}

	@Test
	public void pushMessagesAreKeptNewestFirstUpToTheLimit() {
		PushMsgHistoryProvider push = PushMsgHistoryProvider.getInstance(app());
		for (int i = 1; i <= 52; i++) push.insertMSGData("공지 " + i, "본문", "http://api.example/n/" + i);
		Cursor c = push.queryPushMsgHistory();
		// 52 inserts leave 50 rows, newest first: the first row is number 52 and the last is
		// number 3, so the two oldest are dropped.
		assertEquals(50, c.getCount());
		c.moveToFirst();
		assertEquals("공지 52", c.getString(c.getColumnIndex("TITLE")));
		c.moveToLast();
		assertEquals("공지 3", c.getString(c.getColumnIndex("TITLE")));
	}
}
