package com.solronix.finemileagelog;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.broadcasts;
import static com.solronix.finemileagelog.AppTestSupport.requestConnect;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solronix.datamanager.DataManager;
import com.solronix.fineremocon.message.RemoconMessage;
import com.solronix.fineremocon.message.SMS_TTS_RequestMessage;
import com.solronix.fineremocon.message.SendTargetRequestMessage;
import com.solronix.fineremocon.view.RemoteAction;
import com.solronix.send2navi.poi.POI;

import com.solronix.standin.NaviStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

	/**
	 * Peer the service connects to. It is opened before the service exists, so it is ready when a
	 * connect request comes in.
	 */
	private NaviStandIn navi;
	private ServiceController<NetworkService> controller;
	private NetworkService service;

	@Before
	public void setUp() throws Exception {
		// Clears the app's shared instances, so settings, broadcasts and managers from an earlier
		// test cannot leak into this one.
		AppTestSupport.resetSingletons();
		navi = new NaviStandIn();
		// Only create() runs and no start command is sent, so the service stays idle until
		// requestConnect asks it to connect.
		controller = Robolectric.buildService(NetworkService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		controller.destroy();
		navi.close();
	}

	private void connect() throws Exception {
		requestConnect();
		// Both checks are needed because the state can reach 3 before ACTION_CONNECTED is
		// recorded; tests that read that broadcast right after connect() rely on it being there.
		waitUntil("connected", 10000, () -> service.getConnectState() == 3 && !broadcasts(NetworkService.ACTION_CONNECTED).isEmpty());
	}

	@Test
	public void connectsToTheNaviAndSavesIt() throws Exception {
		connect();

		List<Integer> states = new ArrayList<Integer>();
		// -1 is the default for a missing EXTRA_STATE, so a broadcast without a state would show
		// up as -1 and fail the comparison.
		for (Intent i : broadcasts(NetworkService.ACTION_STATE_CHANGED)) states.add(i.getIntExtra(NetworkService.EXTRA_STATE, -1));
		// The exact list 1, 2, 3 means no state was skipped, repeated or sent out of order during
		// one connect.
		assertEquals(List.of(1, 2, 3), states);

		Intent connected = broadcasts(NetworkService.ACTION_CONNECTED).get(0);
		assertEquals("810000001", connected.getStringExtra(NetworkService.EXTRA_CONNECTED_DEVICE_TID));
		assertEquals("TEST MODEL", connected.getStringExtra(NetworkService.EXTRA_CONNECTED_DEVICE_NAME));
		assertEquals("4.5.0", connected.getStringExtra(NetworkService.EXTRA_CONNECTED_DEVICE_VERSION));
		assertEquals("0011223344AA", connected.getStringExtra(NetworkService.EXTRA_CONNECTED_DEVICE_MACADDRESS));
		assertEquals("127.0.0.1", connected.getStringExtra(NetworkService.EXTRA_CONNECTED_DEVICE_IP));

		// A new Environment reads the stored settings, which shows the device was saved
		// persistently and not just held in memory.
		Environment env = new Environment(app());
		assertEquals("810000001", env.getDefaultDeviceTID());
		assertEquals("TEST MODEL", env.getDefaultDeviceNAME());

		// Frame 0x83 is sent by the service on its own after connecting. Its payload is read in
		// order: the phone model first, then "3.0.0".
		NaviStandIn.Frame version = navi.awaitAny(0x83, 5000);
		assertNotNull(version);
		NaviStandIn.Data d = version.read();
		assertEquals(android.os.Build.MODEL, d.str());
		assertEquals("3.0.0", d.str());
	}

	/**
	 * Collects the BR_COMMON_CMD extra of every BR_COMMON broadcast, in the order they were sent.
	 */
	private List<String> commonCommands() {
		List<String> out = new ArrayList<String>();
		for (Intent i : broadcasts(MainActivity.BR_COMMON)) out.add(i.getStringExtra("BR_COMMON_CMD"));
		return out;
	}

	@Test
	public void staysUpWhilePingsFlowAndReportsTheLossThenConnectsAgain() throws Exception {
		connect();
		// The end time is fixed before waiting starts. The 12-second timeout leaves one second of
		// slack over the 11 seconds the link must stay up.
		long end = System.currentTimeMillis() + 11000;
		waitUntil("eleven seconds", 12000, () -> System.currentTimeMillis() > end);
		assertEquals(3, service.getConnectState());
		assertTrue(navi.isLinked());

		// Breaks the link from the peer's side, so the loss is seen by the service and not caused
		// by the test calling it.
		navi.dropLink();
		waitUntil("connect_lost", 10000, () -> !broadcasts(NetworkService.ACTION_CONNECT_LOST).isEmpty());
		assertTrue(commonCommands().contains("BR_COMMON_CONNECTION_LOST"));
		List<Intent> states = broadcasts(NetworkService.ACTION_STATE_CHANGED);
		// After the loss, the most recent state change must be 0.
		assertEquals(0, states.get(states.size() - 1).getIntExtra(NetworkService.EXTRA_STATE, -1));

		// The same service instance must be able to connect again after a loss.
		requestConnect();
		waitUntil("connected again", 10000, () -> service.getConnectState() == 3 && navi.isLinked());
	}

	@Test
	public void aSenderWithoutTheAppsPermissionCannotAskForAConnection() throws Exception {
		String permission = app().getPackageName() + ".permission.CONNECT";
		// Denying the permission alone is not enough: it is also removed from the package's
		// requested permissions, so the app itself no longer holds it.
		shadowOf(app()).denyPermissions(permission);
		android.content.pm.PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
		info.requestedPermissions = java.util.Arrays.stream(info.requestedPermissions).filter(p -> !p.equals(permission)).toArray(String[]::new);
		requestConnect();
		// Advances the main looper by two seconds of virtual time, so anything the request posted
		// runs before the test checks that nothing happened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(broadcasts(NetworkService.ACTION_STATE_CHANGED).isEmpty());
		assertFalse(navi.isLinked());
	}

	@Test
	public void aFailedConnectIsReported() throws Exception {
		// With the peer closed before the request, the connect attempt has nothing to reach.
		navi.close();
		requestConnect();
		waitUntil("connect failure handled", 15000, () -> {
			// Each poll moves the main looper on one second, so callbacks the service delays or
			// retries get to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return !broadcasts(NetworkService.ACTION_CONNECT_FAIL).isEmpty();
		});
	}

	@Test
	public void answersTheNavisVersionRequest() throws Exception {
		connect();
		navi.awaitAny(0x83, 5000);
		navi.sendVersionRequest();
		NaviStandIn.Frame version = navi.await(0x83, 5000);
		assertNotNull(version);
		assertEquals(android.os.Build.MODEL, version.read().str());
	}

	@Test
	public void remoteKeysAndNameSearchReachTheNavi() throws Exception {
		connect();
		service.putMessage(new RemoconMessage(RemoteAction.ACT_MUTE));
		NaviStandIn.Frame key = navi.awaitAny(RemoteAction.ACT_MUTE.getCode(), 5000);
		assertNotNull(key);
		// The mute key is sent with an empty payload.
		assertEquals(0, key.data.length);

		service.putMessage(new RemoconMessage("강남역"));
		NaviStandIn.Frame name = navi.awaitAny(RemoteAction.ACT_SEARCH_FOR_NAME.getCode(), 5000);
		// The name is sent as UTF-16LE with nothing else in the payload; decoding the whole
		// payload gives back exactly the search text.
		assertEquals("강남역", new String(name.data, StandardCharsets.UTF_16LE));
	}

	@Test
	public void aDestinationIsAnsweredWithItsTransId() throws Exception {
		connect();
		// The POI is built from name, address, longitude and latitude, in that order.
		SendTargetRequestMessage request = new SendTargetRequestMessage(new POI("시청#4", "서울 중구", 126.97, 37.56));
		service.putMessage(request);

		// Frame 0x84 carries, in order: the request's transaction ID, the name, the address and
		// the two coordinates as 64-bit doubles.
		NaviStandIn.Data sent = navi.awaitAny(0x84, 5000).read();
		assertEquals(request.getTransID(), sent.str());
		assertEquals("시청#4", sent.str());
		assertEquals("서울 중구", sent.str());
		assertEquals(126.97, sent.f64(), 0);
		assertEquals(37.56, sent.f64(), 0);

		String action = "com.solronix.fineremocon.SendTargetResponseMessage";
		waitUntil("response broadcast", 5000, () -> !broadcasts(action).isEmpty());
		Intent response = broadcasts(action).get(0);
		assertEquals(request.getTransID(), response.getStringExtra("TRANS_ID"));
		assertEquals(4, response.getShortExtra("ERROR_CODE", (short) -1));
	}

	@Test
	public void smsReadOutReachesTheNaviWithoutBadWords() throws Exception {
		connect();
		service.putSMS_TTS(new SMS_TTS_RequestMessage("010-1234-5678", "늦어요 씨발 미안"));
		NaviStandIn.Data d = navi.awaitAny(0x88, 5000).read();
		assertEquals("010-1234-5678", d.str());
		// The offending word is removed but the spaces around it are kept, so the text ends up
		// with two spaces in a row.
		assertEquals("늦어요  미안", d.str());
	}

	@Test
	public void backupIsStoredAndRecoveredWhole() throws Exception {
		// Registers filesystem stats for the data directory, so a space query there reports 100000
		// blocks free when the backup arrives.
		ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
		connect();
		// Before any backup has been saved, a recovery request gets no data back.
		assertNull("no backup yet: refused", navi.sendRecoverRequest());

		File root = new File(app().getFilesDir(), "backup");
		root.mkdirs();
		// Leaves a file at the backup directory's path plus "_temp". The backup below must still
		// succeed and save everything.
		try (FileOutputStream stale = new FileOutputStream(root.getAbsolutePath() + "_temp")) {
			stale.write("left by a failed backup".getBytes(StandardCharsets.UTF_8));
		}
		byte[] content = new byte[100000];
		// Every byte depends on its position, so bytes that are missing, repeated or out of order
		// fail the comparison. For example, i = 9 gives 279, which is stored as 23.
		for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31);
		assertTrue(navi.sendBackup(content));
		// The saved backup is named "Set_" plus the device TID reported at connect.
		File saved = new File(root, "Set_810000001");
		waitUntil("backup saved", 5000, saved::isFile);
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));

		// A recovery request now returns exactly the bytes that were saved.
		assertArrayEquals(content, navi.sendRecoverRequest());
	}

	@Test
	public void aBackupStartDuringARecoveryKeepsTheSavedBackup() throws Exception {
		ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
		DataManager.getInstance(app()).endBackUp(true);
		connect();
		File saved = new File(app().getFilesDir(), "backup/Set_810000001");
		saved.getParentFile().mkdirs();
		// Puts a three-byte backup in place before the frames below arrive.
		Files.write(saved.toPath(), new byte[] { 1, 2, 3 });

		navi.send(0xA7, new NaviStandIn.Out().str("810000001").bytes());
		assertTrue(navi.awaitAny(0xA8, 5000).read().bool());
		// Frame 0xA2 carries the TID and the integers 1 and 3. Both requests are answered true,
		// and the saved file must still hold its original three bytes afterwards.
		navi.send(0xA2, new NaviStandIn.Out().str("810000001").i32(1).i32(3).bytes());
		assertTrue(navi.awaitAny(0xA3, 5000).read().bool());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void aCaptureIsSavedAndAnnounced() throws Exception {
		connect();
		File image = File.createTempFile("cap_0001", ".jpg");
		// The content starts with FF D8, the JPEG start-of-image marker, followed by three payload
		// bytes.
		Files.write(image.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		navi.sendCapture(image);

		waitUntil("capture done", 5000, () -> commonCommands().contains("BR_COMMON_NAVI_CAPTURE_DONE"));
		// The service answers the capture with frame 0x9F, whose first field is a 16-bit 0.
		assertEquals(0, navi.awaitAny(0x9F, 5000).read().i16());
		Intent done = null;
		// Keeps the last matching broadcast, whose navi_capture extra gives the saved file's path.
		for (Intent i : broadcasts(MainActivity.BR_COMMON)) {
			if ("BR_COMMON_NAVI_CAPTURE_DONE".equals(i.getStringExtra("BR_COMMON_CMD"))) done = i;
		}
		File saved = new File(done.getStringExtra("navi_capture"));
		assertEquals(image.getName(), saved.getName());
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void theNavisMacIsStored() throws Exception {
		connect();
		navi.sendMac();
		waitUntil("mac stored", 5000, () -> "0011223344AA".equals(DataInstance.createInstance(app()).getMacAddress_Prep()));
	}

	@Test
	public void aCarLinkStartFromTheNaviStartsCarLink() throws Exception {
		connect();
		navi.sendCarLinkStart();
		// When the car-link package is not installed, the service starts an activity whose data
		// points to that package's store page.
		waitUntil("car link started", 5000, () -> {
			Intent started = shadowOf(app()).peekNextStartedActivity();
			return started != null && "market://details?id=com.ubridge.uvs.carlink".equals(String.valueOf(started.getData()));
		});

		// With the car-link app installed, its control service is started instead.
		android.content.pm.PackageInfo carLink = new android.content.pm.PackageInfo();
		carLink.packageName = "com.ubridge.uvs.carlink";
		// Installing a package with the car-link name makes the next start request take the
		// service route.
		shadowOf(app().getPackageManager()).installPackage(carLink);
		navi.sendCarLinkStart();
		waitUntil("the car-link service", 5000, () -> {
			// Drains the recorded service starts until it finds one with the control action aimed
			// at the car-link package.
			for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
				if ("carlink.service.CONTROL".equals(i.getAction()) && carLink.packageName.equals(i.getPackage())) return true;
			}
			return false;
		});
		// Neither car-link start may drop the connection to the navi.
		assertFalse(broadcasts(NetworkService.ACTION_CONNECT_LOST).size() > 0);
	}
}
