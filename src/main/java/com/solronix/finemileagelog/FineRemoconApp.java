/*
 * Application subclass that acts as a process-wide singleton: the constructor stores the instance
 * and getApp returns it. It holds build flags, shared static state and the notification ids. The
 * notification helpers do nothing until setMainActivity supplies a context from which the
 * NotificationManager is fetched. An activity-lifecycle callback counts started activities to mark
 * the app as foreground or background.
 */
package com.solronix.finemileagelog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.solronix.finemileagelog.model.safecoin.SafeCoinMain;

@SuppressLint("NewApi")
public class FineRemoconApp extends Application {

	// 디버깅 관련 옵션입니다.
	public static final boolean D = true;
	public static final String TAG = "FINEDRIVE_REMOCON";
	public static final boolean DEBUG_MAP = false;

	/**
	 * Not final, unlike the other build options, so it can be changed at runtime.
	 */
	public static boolean BUILD_USE_TEST_SERVER = false;
	public static final boolean BUILD_OPTION_UPLOAD_LOGFILE = false;
	public static final boolean BUILD_OPTION_SUDDEN_OFF_RECOVERY = false;

	// 테스트 Mac 정보.
	public static final boolean USE_TEST_MAC = false;
	public static final String TEST_MAC = "E0CBEEF08F0A";
	public static final String TEST_DEVICE_TID = "810000000001";

	public static final boolean USE_FAKE_SSID = false;

	/**
	 * Mutable static flags shared by the whole process. isApEnabled starts false.
	 */
	public static boolean mbScreenOn = true;
	public static boolean mbPreventAutoRun = false;
	public static boolean mbRecovery = false;
	public static boolean mbIsBtDetectStart = false;
	public static boolean isApEnabled;

	// Notification 정보.
	public static final int NOTI_GCM_PUSH = 0;
	/**
	 * Notification ids. Posting again with the same id replaces the earlier notification.
	 */
	public static final int NOTI_STATE = 1;
	public static final int NOTI_NAVI_CAPTURE = 2;
	public static final int NOTI_AR_CAPTURE = 3;
	public static final int NOTI_ERROR_MSG = 4;
	/**
	 * Stays null until setMainActivity runs, and while it is null every notification helper is a
	 * no-op.
	 */
	private NotificationManager mNotiManager = null;
	private Context context;
	public static SafeCoinMain prevSafeCoin2Data;
	private static FineRemoconApp _app;
	public String smartFineFUCKey = "";

	/**
	 * The system creates the Application before any component, so getApp is non-null once
	 * components run.
	 */
	public FineRemoconApp() {
		_app = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The lifecycle callbacks need API 14. On older versions mAppStatus stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
		}
	}


	public enum AppStatus {
		BACKGROUND, // app is background
		RETURNED_TO_FOREGROUND, // app returned to foreground(or first launch)
		FOREGROUND; // app is foreground
	}


	/**
	 * Null until the first activity starts. isReturnedForeground then throws NullPointerException,
	 * while isBackground returns false.
	 */
	AppStatus mAppStatus;

	public AppStatus getAppStatus(){
		return mAppStatus;
	}
	public boolean  isBackground(){
		return mAppStatus ==  AppStatus.BACKGROUND;
	}
	public boolean  isReturnedForeground(){
		return mAppStatus.ordinal() ==  AppStatus.RETURNED_TO_FOREGROUND.ordinal();
	}

	public class MyActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

		/**
		 * Number of activities that are started but not yet stopped.
		 */
		private int running = 0;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		/**
		 * Example: first start gives 1, RETURNED_TO_FOREGROUND. Opening a second activity gives 2,
		 * FOREGROUND. The first stopping gives 1, and the status stays FOREGROUND. When all stop,
		 * the count is 0 and the status is BACKGROUND.
		 */
		@Override
		public void onActivityStarted(Activity activity) {
			++running;
			if( running==1) {
				mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
			}else if(running >1) {
				mAppStatus = AppStatus.FOREGROUND;
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			--running;
			if( running==0) {
				mAppStatus = AppStatus.BACKGROUND;
			}
		}
	}

	/**
	 * Cancelling first makes a reused id post as a fresh notification.
	 */
	public void notification(int id, Notification notification) {
		if (mNotiManager != null) {
			cancelNotification(id);
			mNotiManager.notify(id, notification);
		}
	}

	public void cancelNotification(int id) {
		if (mNotiManager != null) {
			mNotiManager.cancel(id);
		}
	}

	/**
	 * NOTI_GCM_PUSH and NOTI_AR_CAPTURE are left in place.
	 */
	public void cancelNotificationAll() {
		if (mNotiManager != null) {
			cancelNotification(NOTI_STATE);
			cancelNotification(NOTI_NAVI_CAPTURE);
			cancelNotification(NOTI_ERROR_MSG);
		}
	}

	public PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
		return getPackageManager().getPackageInfo(getPackageName(), 0);
	}

	public static FineRemoconApp getApp() {
		return _app;
	}

	/**
	 * Prefers the context given to setMainActivity and falls back to the application itself.
	 */
	public static Context getContext() {
		if (getApp().context != null) {
			return getApp().context;
		}
		return _app;
	}

	public static String getDeviceName(){
		return Build.DEVICE;	// the system property ro.product.device
	}

	/**
	 * Keeps a reference to the given context. Call this before any notification helper.
	 */
	public void setMainActivity(Context context) {
		this.context = context;
		mNotiManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

}
