package com.solronix.finemileagelog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solronix.common.NetworkClientSrv;
import com.solronix.finemileagelog.database.HistoryProvider;
import com.solronix.datamanager.DataManager;
import com.solronix.common.DeviceFunctionTable;
import com.solronix.mobileap.MobileAPConnector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests share: the app's singletons reset per test, and waiting while the main looper runs. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app keeps singletons bound to the first Context; each test starts with none. */
	public static void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { DataInstance.class, DataManager.class, HistoryProvider.class,
				com.solronix.finemileagelog.database.PushMsgHistoryProvider.class }) {
			setStatic(c, "_instance", null);
		}
		setStatic(DeviceFunctionTable.class, "instance", null);
		setStatic(com.solronix.mobileap.NetworkMonitor.class, "_instance", null);
		setStatic(MainActivity.class, "mMainActivity", null);
		NetworkClientSrv.PING_STATE = NetworkClientSrv.STATE_NONE;
		NetworkClientSrv.mIsPingAlive = false;
		MainActivity.mIsMainActivityRunning = false;
		MainActivity.mbSupportSMS_MMS = false;
		MobileAPConnector.mbApOffByUser = false;
		MobileAPConnector.mbShowDiscon = false;
		MobileAPConnector.ARP_TABLE = "stubs/arp";
		FineRemoconApp.isApEnabled = false;
		FineRemoconApp.BUILD_USE_TEST_SERVER = false;
		MainActivity.mWifiConfig = null;
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Sets the hotspot's configuration the way the app reads it (the platform's hidden call). */
	public static void setApConfiguration(android.net.wifi.WifiConfiguration config) throws Exception {
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app().getSystemService(android.content.Context.WIFI_SERVICE);
		android.net.wifi.WifiManager.class.getMethod("setWifiApConfiguration", android.net.wifi.WifiConfiguration.class).invoke(wifi, config);
	}

	/**
	 * Makes the platform report this hotspot state (10 disabling .. 14 failed) to WifiManager's
	 * hidden getWifiApState, as a phone's system service would; every other call goes on as before.
	 */
	public static void setPlatformApState(final int state) throws Exception {
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app().getSystemService(android.content.Context.WIFI_SERVICE);
		Field f = android.net.wifi.WifiManager.class.getDeclaredField("mService");
		f.setAccessible(true);
		final Object original = f.get(wifi);
		Class<?> iface = Class.forName("android.net.wifi.IWifiManager");
		Object proxy = java.lang.reflect.Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
				(p, m, args) -> "getWifiApEnabledState".equals(m.getName()) ? Integer.valueOf(state) : m.invoke(original, args));
		f.set(wifi, proxy);
	}

	/** Runs the main looper, its clock keeping pace with real time, until the condition holds, or fails after the timeout. */
	public static void waitUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		waitUntil(what, timeoutMs, Duration.ofMillis(20), condition);
	}

	/** As above, the main looper's clock moving by step each turn (faster than real time for long waits). */
	public static void waitUntil(String what, long timeoutMs, Duration step, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** The broadcasts sent so far with this action. */
	public static List<Intent> broadcasts(final String action) {
		List<Intent> all = shadowOf(app()).getBroadcastIntents();
		java.util.ArrayList<Intent> out = new java.util.ArrayList<Intent>();
		for (Intent i : all) {
			if (action.equals(i.getAction())) out.add(i);
		}
		return out;
	}

	/** Asks the link to connect to the stand-in navi, as the hotspot search does. */
	public static void requestConnect() {
		app().sendBroadcast(new Intent(MobileAPConnector.ACTION_CONNECT_DEVICE)
				.putExtra(MobileAPConnector.EXTRA_ADDRESS_COUNT, 1)
				.putExtra(MobileAPConnector.EXTRA_ADDRESS + 0, "127.0.0.1"));
	}

	/** The main screen as the app runs it, with the two services it binds. */
	public static final class MainScreen {
		public ServiceController<NetworkService> network;
		public ServiceController<MobileAPConnector> ap;
		public ActivityController<MainActivity> main;

		public MainActivity activity() {
			return main.get();
		}

		/** Ends what is still running, as the system would. */
		public void close() {
			if (!activity().isDestroyed()) main.destroy();
			ap.destroy();
			network.destroy();
		}
	}

	/** A started service that bindService reaches, as the system gives a running one. */
	public static <T extends Service> ServiceController<T> bindable(Class<T> cls) {
		ServiceController<T> controller = Robolectric.buildService(cls).create();
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls),
				new ComponentName(app(), cls), controller.get().onBind(null));
		return controller;
	}

	/** Starts MainActivity with NetworkService and MobileAPConnector ready to be bound. */
	public static MainScreen startMain() throws Exception {
		MainScreen s = new MainScreen();
		s.network = bindable(NetworkService.class);
		s.ap = bindable(MobileAPConnector.class);
		s.main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}
}
