package com.solronix.finemileagelog;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solronix.fineremocon.view.ZoomListView;
import com.solronix.standin.ServerStandIn;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

/** The mileage log, as the main screen hosts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MileageLogActivityTest {

	private ServerStandIn server;
	private AppTestSupport.MainScreen screen;
	private ActivityController<MileageLogActivity> log;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetSingletons();
		// The user key is cleared, so open can tell when the main screen has fetched a fresh one.
		FineRemoconApp.getApp().smartFineFUCKey = "";
		server = new ServerStandIn();
		DataInstance.createInstance(app()).putAccount("driver@example.com");
	}

	@After
	public void tearDown() {
		// The log is only destroyed when a test got far enough to open it.
		if (log != null) log.pause().stop().destroy();
		screen.close();
		server.close();
	}

	private void open(String mac) throws Exception {
		new Environment(app()).putDefaultDeviceInfo("810000001", "TEST MODEL", "4.5.0", mac);
		screen = AppTestSupport.startMain();
		waitUntil("the user key", 10000, () -> !FineRemoconApp.getApp().smartFineFUCKey.isEmpty());
		log = Robolectric.buildActivity(MileageLogActivity.class);
		// The parent is set before setup, so the log runs hosted inside the main screen, as it
		// does in the app.
		shadowOf(log.get()).setParent(screen.activity());
		log.setup();
	}

	private ListAdapter rows() {
		return ((ZoomListView) log.get().findViewById(R.id.listView)).getAdapter();
	}

	private String row(int position, int id) {
		// A fresh row view is built for each read, with no recycled view, so the text comes
		// straight from the adapter's data.
		View v = rows().getView(position, null, null);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private File downloads() {
		return new File(android.os.Environment.getExternalStorageDirectory(),
				android.os.Environment.DIRECTORY_DOWNLOADS + "/" + MileageLogActivity.SUB_DIR);
	}

	@Test
	public void theDrivesAreListedAndExportedToAWorkbook() throws Exception {
		open("0011223344AA");
		waitUntil("the drives", 10000, () -> rows().getCount() == 3);
		assertEquals("2026.12.01", row(0, R.id.textDate));
		assertEquals("08:10", row(0, R.id.textTime));
		assertTrue(row(0, R.id.textDistance).contains("16.0"));
		// Distance and drive time are checked with contains, because the row text adds surrounding
		// characters.
		assertTrue(row(0, R.id.textDriveTime).contains("00:23"));

		// The workbook is written under a generated name kept in a static field, not under the
		// fixed default name checked next.
		waitUntil("the workbook", 10000, () -> MileageLogActivity.mstrUploadFileName != null
				&& new File(downloads(), MileageLogActivity.mstrUploadFileName).isFile());
		assertFalse(new File(downloads(), "mileage_log.xls").exists());
		try (FileInputStream in = new FileInputStream(new File(downloads(), MileageLogActivity.mstrUploadFileName))) {
			HSSFWorkbook book = new HSSFWorkbook(in);
			// Sheet 1 holds the usage guide and sheet 0 holds the log itself.
			assertEquals("사용방법", book.getSheetName(1));
			HSSFSheet sheet = book.getSheetAt(0);
			assertEquals("업무용차량운행기록부", book.getSheetName(0));
			// Cells in column 2 of rows 1 and 3 hold the first and last drive dates of the period.
			assertEquals("2026.12.01", sheet.getRow(1).getCell(2).getStringCellValue());
			assertEquals("2026.12.10", sheet.getRow(3).getCell(2).getStringCellValue());
			// The drives appear on rows 13, 15 and 17: column 0 has the date, column 1 the weekday
			// and column 6 the distance.
			assertEquals("2026.12.01", sheet.getRow(13).getCell(0).getStringCellValue());
			assertEquals("화", sheet.getRow(13).getCell(1).getStringCellValue());
			assertEquals("16.0", sheet.getRow(13).getCell(6).getStringCellValue());
			assertEquals("목", sheet.getRow(15).getCell(1).getStringCellValue());
			assertEquals("49.0", sheet.getRow(15).getCell(6).getStringCellValue());
			assertEquals("79.2", sheet.getRow(17).getCell(6).getStringCellValue());
		}
	}

	@Test
	public void theReverseSettingListsTheNewestFirst() throws Exception {
		// With the reverse setting on, the newest drive, dated 2026.12.10, comes first.
		DataInstance.createInstance(app()).setReverseHistory(true);
		open("0011223344AA");
		waitUntil("the drives", 10000, () -> rows().getCount() == 3);
		assertEquals("2026.12.10", row(0, R.id.textDate));
	}

	@Test
	public void noDrivesOrAServerErrorAreSaid() throws Exception {
		open("0011223344DD");
		// With no drives for the DD device, the server's 304 reply turns into the app's
		// no-recent-drives toast.
		waitUntil("the 304 message", 10000, () -> "최근 주행정보가 없습니다.".equals(ShadowToast.getTextOfLatestToast()));

		// A key the server did not issue makes the next request fail with 401; the broadcast
		// reloads the list just as the top-bar search does.
		FineRemoconApp.getApp().smartFineFUCKey = "NOT-ISSUED";
		app().sendBroadcast(new android.content.Intent("BR_TOPBAR_SEARCH"));
		waitUntil("the server's message", 10000,
				() -> NetworkErrorText.of(401).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The text the app shows for a server Result it has no message of its own for. */
	static final class NetworkErrorText {
		static String of(int code) {
			// Looks up the error entry for a code and returns its message, which is the text the
			// app shows for that code.
			return com.solronix.network.NetworkException.FineError.getFineError(code).message;
		}
	}

	@Test
	public void theRefreshButtonAsksAgainAndShowsNewDrives() throws Exception {
		open("0011223344AA");
		waitUntil("the drives", 10000, () -> rows().getCount() == 3);
		// The new drive is added after the first load, so only a second request can return it.
		server.addDrive("{\"mac\": \"0011223344AA\", \"start\": \"20261215090000\", \"dest\": \"판교역\","
				+ " \"address\": \"경기 성남시 분당구 판교역로 160\", \"lat\": 37.3947, \"lon\": 127.1112, \"highwayKm\": 20.0,"
				+ " \"localKm\": 2.5, \"highwayMin\": 15, \"localMin\": 9, \"quickInc\": 0, \"quickDec\": 0, \"overSpeed\": 0, \"fuelL\": 1.9}");
		// The refresh button belongs to the main screen, which hosts the log, and it makes the log
		// ask the server again.
		screen.activity().findViewById(R.id.btnRefresh).performClick();
		waitUntil("the new drive", 10000, () -> rows().getCount() == 4);
		// Without the reverse setting the newest drive is listed last, at position 3.
		assertEquals("2026.12.15", row(3, R.id.textDate));
	}

	@Test
	public void backGoesToTheParent() throws Exception {
		open("0011223344AA");
		// Back on the child log finishes the main screen that hosts it.
		log.get().onBackPressed();
		assertTrue(screen.activity().isFinishing());
	}

	private static MotionEvent twoFingers(int action, long down, float spread) {
		// Puts the two pointers on a diagonal through (200, 200), with the spread added on each
		// axis: spread 50 puts them about 141 px apart, and spread 400 about 1131 px.
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 0;
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 200 - spread;
		coords[0].y = 200 - spread;
		coords[1].x = 200 + spread;
		coords[1].y = 200 + spread;
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float field(ZoomListView v, String name) throws Exception {
		// Reads a private float of the list by reflection, since the zoom and pan state has no
		// getter.
		Field f = ZoomListView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getFloat(v);
	}

	@Test
	public void theListZoomsWithTwoFingersWithinItsLimitsAndPans() throws Exception {
		open("0011223344AA");
		ZoomListView list = (ZoomListView) log.get().findViewById(R.id.listView);
		long down = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 150, 0));
		// The pointer index in the action bits marks pointer 1 as the one going down, which starts
		// the pinch.
		list.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 50));
		// The pinch widens about eightfold in small steps, with pauses between them, so the scale
		// would pass its limit if nothing held it back.
		for (int spread = 60; spread <= 400; spread += 20) {
			SystemClock.sleep(20);
			list.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, down, spread));
		}
		assertFalse(list.isOriginalSize());
		// The scale stops at exactly 3.0, however far the fingers spread.
		assertEquals(3.0f, field(list, "mScaleFactor"), 0);
		list.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 400));

		// A single-finger move left and up after the pinch pans the zoomed list.
		list.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, 80, 0));
		float x = field(list, "mPosX");
		// The horizontal offset ends up negative, but not past maxWidth, the list's lowest allowed
		// offset.
		assertTrue(x < 0 && x >= field(list, "maxWidth"));
	}
}
