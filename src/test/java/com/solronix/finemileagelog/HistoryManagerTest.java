package com.solronix.finemileagelog;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.requestConnect;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.solronix.finemileagelog.database.HistoryProvider;
import com.solronix.send2navi.poi.POI;
import com.solronix.standin.NaviStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

	@Test
	public void failedDestinationsAreSentAgainOneByOneAndSummed() throws Exception {
		AppTestSupport.resetSingletons();
		HistoryProvider history = HistoryProvider.getInstance(app());
		for (String name : new String[] { "서울역", "강남역#3", "부산역" }) {
			// All three destinations go into the send history marked as failed, so the manager has
			// exactly three to resend.
			history.insertSendHistory(new POI(name, "", 127.0, 37.5), false);
		}
		try (NaviStandIn navi = new NaviStandIn()) {
			ServiceController<NetworkService> network = AppTestSupport.bindable(NetworkService.class);
			requestConnect();
			// A connect state of 3 is taken here as a live link; resending before then would fail
			// every entry.
			waitUntil("connected", 10000, () -> network.get().getConnectState() == 3);

			HistoryManager manager = new HistoryManager(app());
			// The return value is the number of entries it tried to send.
			assertEquals(3, manager.updateSendFailedPOI());
			// The summary is filled with 3 and 2, which matches three resent and two no longer
			// failing, as the final query shows.
			String summary = app().getString(R.string.fmt_msg_succ_send_target, 3, 2);
			waitUntil("the summary", 15000, () -> summary.equals(ShadowToast.getTextOfLatestToast()));

			// Only the entry that failed again is still in the failed list, so the second run
			// tries just one.
			assertEquals(1, manager.updateSendFailedPOI());
			String again = app().getString(R.string.err_all_send_target_etc);
			// When every resend fails, the app shows its all-failed message instead of the count
			// summary.
			waitUntil("the second run's summary", 15000, () -> again.equals(ShadowToast.getTextOfLatestToast()));

			List<String> stillFailed = new ArrayList<String>();
			Cursor c = history.querySendHistoryFailed();
			while (c.moveToNext()) stillFailed.add(c.getString(c.getColumnIndex("NAME")));
			c.close();
			assertEquals(List.of("강남역#3"), stillFailed);
			network.destroy();
		}
	}
}
