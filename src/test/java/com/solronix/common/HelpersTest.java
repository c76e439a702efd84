/*
 * Robolectric tests that pin the observable behaviour of small helpers: text and number
 * formatting, a UDP receiver thread, a bounded FIFO, bitmap and view utilities, and platform reads
 * such as hotspot state and vibration. Each test builds its own inputs and asserts on the results
 * directly. Only the hotspot test changes platform state, through AppTestSupport, which swaps the
 * service behind WifiManager.
 */
package com.solronix.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solronix.finemileagelog.AppTestSupport;
import com.solronix.finemileagelog.BitmapLoader;
import com.solronix.fineremocon.view.ViewChanger;
import com.solronix.utils.FifoQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void phoneNumbersGetHyphensByTheirLength() {
		// Grouping depends on length and prefix. Ten digits starting 010 split 3-3-4, while a 02
		// number takes a two-digit area code. Eleven digits split 3-4-4, eight split 4-4, and five
		// stay as they are.
		assertEquals("010-123-4567", new PhoneNumberParser("0101234567").getParsedPhoneNum());
		assertEquals("02-1234-5678", new PhoneNumberParser("0212345678").getParsedPhoneNum());
		assertEquals("010-1234-5678", new PhoneNumberParser("01012345678").getParsedPhoneNum());
		assertEquals("1588-1234", new PhoneNumberParser("15881234").getParsedPhoneNum());
		assertEquals("12345", new PhoneNumberParser("12345").getParsedPhoneNum());
	}

	@Test
	public void theUdpReceiverHandsOnEachDatagramUntilCancelled() throws Exception {
		final BlockingQueue<byte[]> got = new ArrayBlockingQueue<byte[]>(4);
		// The callback keeps a copy of only the first four bytes, the length of the sent payload,
		// so the assertion compares exactly what was sent.
		NetworkReceiver receiver = new NetworkReceiver((address, data) -> got.add(Arrays.copyOf(data, 4)));
		receiver.start();
		byte[] uuid = "navi".getBytes(StandardCharsets.US_ASCII);
		try (DatagramSocket out = new DatagramSocket()) {
			// Sends repeatedly, up to 50 times at 20 ms intervals, until something arrives,
			// because a UDP datagram sent before the receiver listens on port 9050 is simply
			// dropped.
			for (int i = 0; i < 50 && got.isEmpty(); i++) {
				out.send(new DatagramPacket(uuid, uuid.length, InetAddress.getLoopbackAddress(), 9050));
				Thread.sleep(20);
			}
		}
		assertArrayEquals(uuid, got.poll(5, TimeUnit.SECONDS));
		// Cancelling and then joining checks that cancel makes the thread finish within five
		// seconds.
		receiver.cancel();
		receiver.join(5000);
		assertFalse(receiver.isAlive());
	}

	@Test
	public void theFifoKeepsTheNewestValues() {
		FifoQueue queue = new FifoQueue(3, FifoQueue.TYPE_INTEGER);
		assertTrue(queue.isEmpty());
		// Putting 1 to 4 into a capacity-3 queue evicts 1, leaving 2, 3, 4 with index 0 the
		// oldest.
		for (int v = 1; v <= 4; v++) queue.put(v);
		assertEquals(2, queue.get(0));
		assertEquals(4, queue.get(2));
		assertFalse(queue.has(1));
		assertTrue(queue.has(3));
	}

	@Test
	public void aBitmapIsDecodedWithinTheAskedSize() {
		Bitmap big = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		big.compress(Bitmap.CompressFormat.PNG, 100, png);
		// A 400x300 image asked to fit 100x100 must respect both bounds. The separate width floor
		// of 50 checks that the result is not shrunk far below the requested size.
		Bitmap small = BitmapLoader.loadBitmap(png.toByteArray(), 100, 100);
		assertTrue(small.getWidth() + "x" + small.getHeight(), small.getWidth() <= 100 && small.getHeight() <= 100);
		assertTrue(small.getWidth() >= 50);
	}

	@Test
	public void theViewChangerShowsOnlyTheChosenView() {
		View a = new View(RuntimeEnvironment.getApplication());
		View b = new View(RuntimeEnvironment.getApplication());
		View c = new View(RuntimeEnvironment.getApplication());
		ViewChanger changer = new ViewChanger(a, b, c);
		// Both the index form and the view form of setCurrentView are checked. Either one shows
		// the chosen view and sets the others to GONE, not INVISIBLE.
		changer.setCurrentView(1);
		assertEquals(View.VISIBLE, b.getVisibility());
		assertEquals(View.GONE, a.getVisibility());
		assertEquals(View.GONE, c.getVisibility());
		changer.setCurrentView(c);
		assertEquals(c, changer.getCurrentView());
		assertEquals(View.GONE, b.getVisibility());
	}

	@Test
	public void datesAndDistancesAreFormatted() {
		// getWeekDay gives a one-character weekday for a yyyyMMdd string and an empty string when
		// the input does not parse.
		assertEquals("목", Utils.getWeekDay("20261217"));
		assertEquals("", Utils.getWeekDay("not a date"));
		// 1505 minutes is one day (1440) plus 65 minutes, which is 1 hour 5 minutes. The colon
		// form drops the day and shows 01:05.
		assertEquals("1일1시간5분", Utils.minutesToString(1505));
		assertEquals("01:05", Utils.minutesToColonString(1505));
		// 1234 m becomes 1.23 km. The four-character variant pads or trims to width, so 5230 m
		// gives 05.23 and 123456 m gives 123.4.
		assertEquals("1.23", Utils.meterToKilometers(1234));
		assertEquals("05.23", Utils.meterToKilometers4(5230));
		assertEquals("123.4", Utils.meterToKilometers4(123456));
		assertEquals(3, Utils.getMonth("20240315"));
	}

	@Test
	public void theDeviceNameIsThePlatformsOwn() {
		assertEquals(android.os.Build.DEVICE, com.solronix.finemileagelog.FineRemoconApp.getDeviceName());
	}

	@Test
	public void theHotspotStateIsTheHotspotsNotWifis() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// These are WifiManager's hidden AP states: 11 is disabled and 13 is enabled, injected
		// through getWifiApEnabledState.
		AppTestSupport.setPlatformApState(11);
		assertFalse(Utils.isHotspotEnabled(app));
		AppTestSupport.setPlatformApState(13);
		assertTrue(Utils.isHotspotEnabled(app));
	}

	@Test
	public void aPageCapturedUnscaledIsStillUsable() {
		Context app = RuntimeEnvironment.getApplication();
		FrameLayout page = new FrameLayout(app);
		page.addView(new View(app), new FrameLayout.LayoutParams(40, 30));
		page.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
		page.layout(0, 0, 40, 30);
		// Passing -1 for both target sizes means no scaling. The bitmap must keep the laid-out
		// 40-pixel width and must not be recycled.
		Bitmap shot = Utils.capturePage(page, -1, -1);
		assertFalse(shot.isRecycled());
		assertEquals(40, shot.getWidth());
	}

	@Test
	public void aTouchVibratesThePatternOnce() {
		RegionButton button = new RegionButton(RuntimeEnvironment.getApplication(), null);
		button.setVibrationPattern(new long[] { 0, 40, 60 });
		// A single ACTION_DOWN should start the vibration. The repeat value of -1 means Vibrator
		// plays the pattern once without looping.
		button.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 0, 40, 60 }, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());
	}
}
