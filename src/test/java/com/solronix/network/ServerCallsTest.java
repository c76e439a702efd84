/*
 * Runs the app's server calls against ServerStandIn, started fresh in setUp and closed in
 * tearDown. Device info and account are set so every request carries a known MAC and account. Each
 * call goes through run, which wraps it in a Command, starts it and polls the Outcome that the
 * listener fills. value adds the assertion that the call succeeded and returns the result cast to
 * the caller's type. Calls that need the user key first fetch one through userKey, because setUp
 * empties it; setUp also deletes caches so one test's results never answer another.
 */
package com.solronix.network;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.solronix.finemileagelog.AppTestSupport;
import com.solronix.finemileagelog.DataInstance;
import com.solronix.finemileagelog.Environment;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.finemileagelog.model.CacheManager;
import com.solronix.finemileagelog.model.MacReqData;
import com.solronix.finemileagelog.model.MacReqFacade;
import com.solronix.finemileagelog.model.NoticeData;
import com.solronix.finemileagelog.model.NoticeFacade;
import com.solronix.finemileagelog.model.atlan.SearchPlace;
import com.solronix.finemileagelog.model.atlan.SearchPlaceDataFacade;
import com.solronix.finemileagelog.model.connect.NaviInfo;
import com.solronix.finemileagelog.model.connect.NaviInfoFacade;
import com.solronix.finemileagelog.model.decoratenavi.BootImageData;
import com.solronix.finemileagelog.model.decoratenavi.BootImageDataFacade;
import com.solronix.finemileagelog.model.safecoin.DriveLogData;
import com.solronix.finemileagelog.model.safecoin.GetDriveLogFacade;
import com.solronix.finemileagelog.model.safecoin.SafeCoinAvgSpeed;
import com.solronix.finemileagelog.model.safecoin.SafeCoinAvgSpeedFacade;
import com.solronix.finemileagelog.model.safecoin.SafeCoinDriveDistance;
import com.solronix.finemileagelog.model.safecoin.SafeCoinDriveDistanceFacade;
import com.solronix.finemileagelog.model.safecoin.SafeCoinDriveDuration;
import com.solronix.finemileagelog.model.safecoin.SafeCoinDriveDurationFacade;
import com.solronix.finemileagelog.model.safecoin.SafeCoinMain;
import com.solronix.finemileagelog.model.safecoin.SafeCoinMainFacade;
import com.solronix.finemileagelog.model.safecoin.SafeCoinObdCode;
import com.solronix.finemileagelog.model.safecoin.SafeCoinObdCodeFacade;
import com.solronix.finemileagelog.model.safecoin.SafeCoinParking;
import com.solronix.finemileagelog.model.safecoin.SafeCoinParkingFacade;
import com.solronix.finemileagelog.model.safecoin.SafeCoinRankData;
import com.solronix.finemileagelog.model.safecoin.SafeCoinRankDataFacade;
import com.solronix.finemileagelog.model.safecoin.SafeCoinRecentDst;
import com.solronix.finemileagelog.model.safecoin.SafeCoinRecentDstFacade;
import com.solronix.finemileagelog.model.safecoin.SafeCoinScheduledDstCheck;
import com.solronix.finemileagelog.model.safecoin.SafeCoinScheduledDstCheckFacade;
import com.solronix.finemileagelog.model.safecoin.SafeCoinSummary;
import com.solronix.finemileagelog.model.safecoin.SafeCoinSummaryFacade;
import com.solronix.standin.ServerStandIn;

import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/** Each server job as the app runs it: a Command on a worker thread, its result on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

	/**
	 * The MAC in setUp's device info; lookups such as the navi info and the drive log depend on
	 * it.
	 */
	private static final String MAC = "0011223344AA";

	private ServerStandIn server;

	/** What a Command handed to its listener. */
	static final class Outcome {
		/**
		 * Volatile because the listener sets it on a thread other than the polling test thread.
		 * The other fields are written before it, so they are visible once done reads true.
		 */
		volatile boolean done;
		boolean failed;
		Serializable value;
		int code;
		String message;
	}

	/**
	 * Lets a lambda throw the same checked exceptions as Command.doAction.
	 */
	public interface Call {
		Serializable get() throws NetworkException, JSONException;
	}

	static Outcome run(final Call call) throws Exception {
		final Outcome o = new Outcome();
		// doAction stores the call's result under the key value in the command's bundle, and
		// onSuccess reads it back from the bundle it receives.
		new Command(app()) {
			@Override
			public void doAction(Bundle data) throws NetworkException, JSONException {
				data.putSerializable("value", call.get());
			}
		}.setData(new Bundle()).setOnCommandListener(new Command.CommandListener() {
			@Override
			public void onSuccess(Command action, Bundle data) {
				o.value = data.getSerializable("value");
				o.done = true;
			}

			@Override
			public void onFail(Command action, int errorCode, String msg) {
				o.failed = true;
				o.code = errorCode;
				o.message = msg;
				o.done = true;
			}
		}).start();
		// Waits up to 15 s, so a Command that never calls back fails the test here instead of
		// hanging it.
		waitUntil("the command's answer", 15000, () -> o.done);
		return o;
	}

	@SuppressWarnings("unchecked")
	public static <T> T value(Call call) throws Exception {
		Outcome o = run(call);
		assertFalse("failed: " + o.code + " " + o.message, o.failed);
		return (T) o.value;
	}

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetSingletons();
		// Facades cache by the key passed to get, so an earlier test's result could otherwise
		// answer without any request.
		CacheManager.getInstance().deleteCaches();
		// Emptied so that userKey waits for a key issued in this test.
		FineRemoconApp.getApp().smartFineFUCKey = "";
		// The place search goes over HTTPS to this local port.
		AtlanAPI.HOST = "127.0.0.1:" + ServerStandIn.HTTPS_PORT + "/maps/";
		server = new ServerStandIn();
		// The issued key and the MAC-based lookups all depend on this device info and account.
		new Environment(app()).putDefaultDeviceInfo("810000001", "TEST MODEL", "4.5.0", MAC);
		DataInstance.createInstance(app()).putAccount("driver@example.com");
	}

	@After
	public void tearDown() {
		server.close();
	}

	private String userKey() throws Exception {
		// The key is stored on the app object rather than returned, so the wait polls that field
		// until it is non-empty.
		API.getFucKey(app());
		waitUntil("the user key", 15000, () -> !FineRemoconApp.getApp().smartFineFUCKey.isEmpty());
		return FineRemoconApp.getApp().smartFineFUCKey;
	}

	@Test
	public void userKeyIsIssuedForTheMacAndAccount() throws Exception {
		String key = userKey();
		// The expected key is the String hashCode of the MAC, a bar and the account, printed as
		// eight upper-case hex digits. %08X prints a negative int in its unsigned two's-complement
		// form, so the width is always eight.
		assertEquals(String.format("%08X", (MAC + "|driver@example.com").hashCode()), key);
		assertEquals("no request in the clear", List.of(), server.plainRequests);
	}

	@Test
	public void screenIndexGoesOutOnlyWithAKey() throws Exception {
		// Sent before any key exists, this index must not reach the server. Only the one sent
		// after the key shows up, as the key, a space and the index.
		API.sendScreenIndex("F4000000");
		String key = userKey();
		API.sendScreenIndex("04010000");
		waitUntil("the screen index", 15000, () -> !server.screenIndexes.isEmpty());
		assertEquals(List.of(key + " 04010000"), server.screenIndexes);
	}

	@Test
	public void naviInfoIsFoundByMac() throws Exception {
		// An empty argument still finds the navi: the match uses the MAC from setUp, and its tid
		// and sockver come back as set there.
		ArrayList<NaviInfo> list = value(() -> NaviInfoFacade.getInstance().get(""));
		assertEquals(1, list.size());
		assertEquals("810000001", list.get(0).tid);
		assertEquals("4.5.0", list.get(0).sockver);
	}

	@Test
	public void driveLogComesForTheKeyAndA304WhenThereIsNone() throws Exception {
		final GetDriveLogFacade.Parameter p = new GetDriveLogFacade.Parameter();
		p.fuckey = userKey();
		LinkedList<DriveLogData> log = value(() -> GetDriveLogFacade.getInstance().useNetworkChain(true).get(p));
		assertEquals(3, log.size());
		assertEquals("2026.12.01", log.get(0).date);
		assertEquals("08:10", log.get(0).time);
		assertEquals("16.0km", log.get(0).distance);
		assertEquals("00:23", log.get(0).drivtime);

		// A second device with another MAC, and the key emptied so a new one is issued for it; its
		// drive log then fails with code 304.
		new Environment(app()).putDefaultDeviceInfo("810000004", "TEST MODEL", "4.5.0", "0011223344DD");
		FineRemoconApp.getApp().smartFineFUCKey = "";
		p.fuckey = userKey();
		Outcome none = run(() -> GetDriveLogFacade.getInstance().useNetworkChain(true).get(p));
		assertTrue(none.failed);
		assertEquals(304, none.code);
	}

	@Test
	public void lastDriveSummary() throws Exception {
		SafeCoinMain main = value(() -> SafeCoinMainFacade.getInstance().get("main"));
		assertEquals("20261210072000", main.StDrive);
		assertEquals("20261210080200", main.EdDrive);
		assertEquals(49000, main.Distance);
		assertEquals(70, main.AvgSpeed);
		assertEquals(92, main.HighwayRate);
		assertEquals(2, main.OverSpeed);
		assertEquals(7140, main.FuelCost);
		// getDateString turns two 14-digit timestamps into one range: the start's date with
		// slashes and its time, a tilde, then only the end's time, here 07:20 ~ 08:02.
		assertEquals("2026/12/10 07:20 ~ 08:02", SafeCoinMain.getDateString(main.StDrive, main.EdDrive));

		// A start that is not 14 digits with an empty end gives an empty string, and setDate with
		// a null end leaves the view's text as it was.
		assertEquals("", SafeCoinMain.getDateString("2026-12-10", ""));
		TextView view = new TextView(app());
		view.setText("이전");
		SafeCoinMain.setDate(view, "2026-12-10", null);
		assertEquals("이전", view.getText().toString());
	}

	@Test
	public void scoreSummaryRanksAmongTheCarType() throws Exception {
		SafeCoinSummary summary = value(() -> SafeCoinSummaryFacade.getInstance().get("summary"));
		assertEquals(50, summary.SafeCoin2Score);
		assertEquals("2026.12.10", summary.LastUpdateDate);
		assertEquals(1, summary.RankOfCarType);
		assertEquals("중형", summary.NameOfCarType);
	}

	@Test
	public void statisticsByWeekMonthAndYear() throws Exception {
		final SafeCoinDriveDistanceFacade.Parameter week = new SafeCoinDriveDistanceFacade.Parameter();
		// A week gives seven daily rows starting on the given day, a month gives one row per day
		// (31 here), and a year gives twelve monthly rows, the last for its twelfth month.
		week.setWeek("20261201");
		LinkedList<SafeCoinDriveDistance> distance = value(() -> SafeCoinDriveDistanceFacade.getInstance().get(week));
		assertEquals(7, distance.size());
		assertEquals("20261201", distance.get(0).drivedate);
		assertEquals(13, distance.get(0).highwaydistance);
		assertEquals(6, distance.get(2).locroaddistance);

		final SafeCoinDriveDurationFacade.Parameter month = new SafeCoinDriveDurationFacade.Parameter();
		month.setMonth("202612");
		LinkedList<SafeCoinDriveDuration> duration = value(() -> SafeCoinDriveDurationFacade.getInstance().get(month));
		assertEquals(31, duration.size());
		assertEquals(31, duration.get(9).highwayminute);

		final SafeCoinAvgSpeedFacade.Parameter year = new SafeCoinAvgSpeedFacade.Parameter();
		year.setYear("2026");
		LinkedList<SafeCoinAvgSpeed> speed = value(() -> SafeCoinAvgSpeedFacade.getInstance().get(year));
		assertEquals(12, speed.size());
		assertEquals("202612", speed.get(11).drivedate);
		assertEquals(84, speed.get(11).highwayavgspeed);

		// A Parameter with no week, month or year set fails with code 10009.
		Outcome none = run(() -> SafeCoinDriveDistanceFacade.getInstance().get(new SafeCoinDriveDistanceFacade.Parameter()));
		assertTrue(none.failed);
		assertEquals(10009, none.code);
	}

	@Test
	public void rankingTotalAndByCarType() throws Exception {
		final SafeCoinRankDataFacade.Parameter p = new SafeCoinRankDataFacade.Parameter();
		// With isTotal set, the answer covers four entries; the second request, rank 2 without
		// isTotal, covers two.
		p.rank = 1;
		p.isTotal = true;
		SafeCoinRankData total = value(() -> SafeCoinRankDataFacade.getInstance().get(p));
		assertEquals(4, total.Total);
		assertEquals(1, total.Rank);
		assertEquals(50, total.getMySafeCoin());
		assertEquals("810000002", total.rankItem.get(1).Tid);

		final SafeCoinRankDataFacade.Parameter byType = new SafeCoinRankDataFacade.Parameter();
		byType.rank = 2;
		SafeCoinRankData carType = value(() -> SafeCoinRankDataFacade.getInstance().get(byType));
		assertEquals(2, carType.Total);
		assertEquals(1, carType.num);
		assertEquals(35, carType.rankItem.get(0).mCoin);
	}

	@Test
	public void lastParkingIsTheLastDrivesEnd() throws Exception {
		SafeCoinParking parking = value(() -> SafeCoinParkingFacade.getInstance().get("parking"));
		assertEquals("인천 중구 공항로 272", parking.address);
		assertEquals("20261210080200", parking.datetime);
	}

	@Test
	public void recentDestinationsNewestFirstAndDeletedOnesGo() throws Exception {
		LinkedList<SafeCoinRecentDst> recent = value(() -> SafeCoinRecentDstFacade.getInstance().get(""));
		assertEquals("인천공항", recent.get(0).poi_name);
		assertEquals(3, recent.size());

		userKey();
		// Deleting needs the user key fetched just above. Running it through value puts it on a
		// Command's worker thread and turns its failure into a test failure; returning null
		// satisfies Call.
		value(() -> {
			API.sendRecentDriveInfoDelete("강남역");
			return null;
		});
		recent = value(() -> SafeCoinRecentDstFacade.getInstance().get(""));
		assertEquals(2, recent.size());
		assertEquals("서울시청", recent.get(1).poi_name);

		// A new drive for this MAC with an address but no place name; it must come back first, as
		// the newest, with that address.
		server.addDrive("{\"mac\": \"" + MAC + "\", \"start\": \"20261215090000\", \"address\": \"이름 없는 곳\", \"lat\": 37.5, \"lon\": 127.0,"
				+ " \"highwayKm\": 1, \"localKm\": 1, \"highwayMin\": 1, \"localMin\": 1, \"quickInc\": 0, \"quickDec\": 0, \"overSpeed\": 0, \"fuelL\": 0.2}");
		recent = value(() -> SafeCoinRecentDstFacade.getInstance().get("again"));
		assertEquals("이름 없는 곳", recent.get(0).address);
	}

	@Test
	public void reservedDestinationsAreScheduledAndDeleted() throws Exception {
		userKey();
		value(() -> {
			// Run through value so the reservation has completed before the schedule is read.
			API.sendTargetReserve("서울역", "37.5547,126.9707", true, "202612240900");
			return null;
		});
		LinkedList<SafeCoinScheduledDstCheck> scheduled = value(() -> SafeCoinScheduledDstCheckFacade.getInstance().get(""));
		assertEquals(1, scheduled.size());
		assertEquals("서울역", scheduled.get(0).POI_NAME);
		assertEquals("202612240900", scheduled.get(0).BEGIN_DATETIME);

		// Called directly, so the test waits until the server has logged its request path before
		// reading the schedule again.
		API.sendSchduledDstDelete();
		waitUntil("the delete", 15000, () -> server.requests.contains("/REQF105"));
		scheduled = value(() -> SafeCoinScheduledDstCheckFacade.getInstance().get(""));
		assertTrue(scheduled.isEmpty());
	}

	@Test
	public void obdCodesAreAskedForAndSplit() throws Exception {
		LinkedList<SafeCoinObdCode> codes = value(() -> SafeCoinObdCodeFacade.getInstance().get(new SafeCoinObdCodeFacade.Parameter()));
		List<String> values = new ArrayList<String>();
		// getCodeValue gives each code as a letter and four digits, in the order the server sends
		// them.
		for (SafeCoinObdCode c : codes) values.add(c.getCodeValue());
		assertEquals(List.of("P0123", "C0123", "B0100"), values);
	}

	@Test
	public void macRequestByTid() throws Exception {
		// The tid belongs to a device other than setUp's, and its bssid comes back.
		MacReqData mac = value(() -> MacReqFacade.getInstance().get("810000002"));
		assertEquals("0011223344BB", mac.bssid);
	}

	@Test
	public void noticesAndBootImage() throws Exception {
		LinkedList<NoticeData> notices = value(() -> NoticeFacade.getInstance().get(new NoticeFacade.Parameter()));
		assertEquals("서버 점검 안내", notices.get(0).title);

		final BootImageDataFacade.Parameter p = new BootImageDataFacade.Parameter();
		p.tid = "810000001";
		p.mac = MAC;
		BootImageData image = value(() -> BootImageDataFacade.getInstance().get(p));
		assertEquals("boot_810000001_03", image.imgkey);
		assertEquals(153600, image.imgsize);

		// A tid with no boot image makes the call fail.
		p.tid = "810000002";
		assertTrue(run(() -> BootImageDataFacade.getInstance().get(p)).failed);
	}

	@Test
	public void placeSearchOverHttpsNearestFirst() throws Exception {
		final SearchPlaceDataFacade.Parameter p = new SearchPlaceDataFacade.Parameter();
		p.Keyword = "서울";
		p.isCurrentLocation = true;
		p.curPosX = 126.9707;
		p.curPosY = 37.5547;
		// curPosX carries the longitude and curPosY the latitude; the place closest to that point
		// comes first of the three matches.
		SearchPlace place = value(() -> SearchPlaceDataFacade.getInstance().get(p));
		assertEquals(3, place.TotCnt);
		assertEquals("서울역", place.Item.get(0).PoiStr);
	}

	@Test
	public void multipartUploadIsConfirmed() throws Exception {
		// One part named file holding text; the server stores each part's content by its name,
		// which the last check reads.
		final List<MultipartBody> parts = Arrays.asList(Network.makeBody("file", new StringBody("운행기록", StandardCharsets.UTF_8)));
		String reply = value(() -> API.upload("upload", null, parts));
		assertEquals("Upload complete.", reply);
		assertEquals("운행기록", server.uploadedParts.get("file"));
	}

	@Test
	public void aSecondGetComesFromTheCacheUntilItIsDeleted() throws Exception {
		// The same key twice, so the second answer comes from the cache and the server sees one
		// /REQA093. After deleteCache on that key, the next get asks again, making two.
		value(() -> SafeCoinParkingFacade.getInstance().get("p"));
		value(() -> SafeCoinParkingFacade.getInstance().get("p"));
		assertEquals(1, server.requests.stream().filter("/REQA093"::equals).count());

		SafeCoinParkingFacade.getInstance().deleteCache("p");
		value(() -> SafeCoinParkingFacade.getInstance().get("p"));
		assertEquals(2, server.requests.stream().filter("/REQA093"::equals).count());
	}

	@Test
	public void queryStringsTakeTheBodyAndFailuresEndAfterTheRetries() throws Exception {
		Properties body = new Properties();
		body.setProperty("RANK", "2");
		// The Properties body is appended to the path's own query parameters; RANK 2 gives the
		// car-type answer with num 1, as in the ranking test.
		String ranked = value(() -> Network.get("http", "api.example:8081", "/REQA091?TID=" + MAC, null, body));
		assertTrue(ranked, ranked.contains("\"num\":1"));

		FineRemoconApp.isApEnabled = false;
		// Port 1 on loopback refuses the connection, so the call ends with 10002 both with the
		// default timeouts and with 500 ms ones.
		Outcome refused = run(() -> Network.get("http", "127.0.0.1:1", "/", null, null));
		assertEquals(10002, refused.code);
		assertEquals(10002, run(() -> Network.get("http", "127.0.0.1:1", "/", null, null, 500, 500)).code);
	}

	/** A reply that comes later than the connect timeout but within the read timeout is read. */
	@Test
	public void theReadTimeoutIsTheOneGiven() throws Exception {
		// Port 0 lets the system pick a free loopback port, and a backlog of one is enough for the
		// single request.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Reads the request line and waits 1.5 s, past the 500 ms connect timeout but within
			// the 5000 ms read timeout. It then answers with that line as the body.
			new Thread(() -> {
				try (Socket s = slow.accept()) {
					String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					Thread.sleep(1500);
					s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + line).getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					// the client gave up
				}
			}).start();
			Properties body = new Properties();
			body.setProperty("b", "2");
			String reply = value(() -> Network.get("http", "127.0.0.1:" + slow.getLocalPort(), "/x?a=1", null, body, 500, 5000));
			// The echoed line shows the body appended to the existing query with an ampersand.
			// readLine dropped the line break, and the reply comes back ending in a newline.
			assertEquals("GET /x?a=1&b=2 HTTP/1.1\n", reply);
		}
	}

	@Test
	public void aReplyThatIsNotJsonFails() throws Exception {
		// A page that is not JSON fails with code 10003; toString makes the result Serializable
		// for Call.
		Outcome html = run(() -> API.get("SafeCoin/Notice/12.html", "api.example/").toString());
		assertTrue(html.failed);
		assertEquals(10003, html.code);
	}
}
