/*
 * Forwards every telephony call-state change to one ActionListener, passing the TelephonyManager
 * state constant and the phone number. createInstance shares a single instance.
 */
package com.solronix.finemileagelog;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneCallListener extends PhoneStateListener{

	private static final String TAG = "PhoneCallListener";

	public interface ActionListener{
		public void onPhoneActionCommand(int idx, String phone_number);
	}

	private Context mContext;

	private boolean isPhoneCalling = false;

	private ActionListener mPhoneActionListener = null;

	/**
	 * The first context passed to createInstance is kept; later calls return the same instance and
	 * ignore their context.
	 */
	private static PhoneCallListener mInstance;

	PhoneCallListener(Context context){
		mContext = context;
	}

	public void setPhoneActionListener(ActionListener r){
		mPhoneActionListener = r;
	}


	public static PhoneCallListener createInstance(Context context){
		if(mInstance == null){
			mInstance = new PhoneCallListener(context);
		}
		return mInstance;
	}


	// 이 메소드는 폰 상태가 바뀔때마다 자동으로 호출
	@Override
	public void onCallStateChanged(int state, String number) {
		Log.i(TAG, "################## onCallStateChanged, number: " + number );

		// Called without a null check, so setPhoneActionListener must run before this listener
		// receives call-state changes.
		if(TelephonyManager.CALL_STATE_RINGING == state){
			mPhoneActionListener.onPhoneActionCommand(TelephonyManager.CALL_STATE_RINGING, number);
		}

		if(TelephonyManager.CALL_STATE_OFFHOOK == state){
			//CALL_STATE_OFFHOOK : 폰이 통화중
			isPhoneCalling = true;
			mPhoneActionListener.onPhoneActionCommand(TelephonyManager.CALL_STATE_OFFHOOK, number);
		}

		if (state == TelephonyManager.CALL_STATE_IDLE){
			// 폰이 대기중
			mPhoneActionListener.onPhoneActionCommand(TelephonyManager.CALL_STATE_IDLE, number);
			// The flag is set on off-hook and cleared here, so it is true only while an off-hook
			// state has been seen since the last idle.
			if (isPhoneCalling){
				isPhoneCalling = false;
			}
		}
	}
}
