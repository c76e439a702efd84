/*
 * Robolectric tests for QSRVDver, which reads the device version saved through Environment. Each
 * step saves a version first and then builds a new QSRVDver, and the assertions show which feature
 * gates open for that version.
 */
package com.solronix.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solronix.finemileagelog.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QSRVDverTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void gateFollowsTheSavedDeviceVersion() {
		new Environment(ctx).putDefaultDeviceInfo("810000001", "TEST MODEL", "4.5.0", "0011223344AA");
		QSRVDver ver = new QSRVDver(ctx);
		assertTrue(ver.isSupport(QSRVDver.arSF3_2016_02_VER));
		assertTrue(ver.isSupport(QSRVDver.arSF3_2015_12_VER));

		// At 4.0.9 the 2016-02 gate closes but the 2015-12 gate stays open, so the two thresholds
		// fall on either side of 4.0.9.
		new Environment(ctx).putDefaultDeviceVERSION("4.0.9");
		assertFalse(new QSRVDver(ctx).isSupport(QSRVDver.arSF3_2016_02_VER));
		assertTrue(new QSRVDver(ctx).isSupport(QSRVDver.arSF3_2015_12_VER));
	}

	@Test
	public void unparsableFieldsStopAtTheFirstFailure() {
		new Environment(ctx).putDefaultDeviceVERSION("2.x.3");
		// "2.x.3" parses as 2, 0, 0: the failed middle field and every field after it stay zero.
		assertArrayEquals(new int[] {2, 0, 0}, new QSRVDver(ctx).getVersion());
		new Environment(ctx).putDefaultDeviceInfo(null, null, null, null);
		assertFalse(new QSRVDver(ctx).isSupport(QSRVDver.arMEDIA_SURPPORT_VER));
	}
}
