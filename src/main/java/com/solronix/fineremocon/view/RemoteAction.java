package com.solronix.fineremocon.view;

import android.view.View;

/**
 * 리모콘 동작과 네비게이션에 보내는 명령 코드 (짧은 프레임: 0x01~0x7F, 0x10 은 Ping).
 */
public enum RemoteAction {
	ACT_CURRENT_POSISION(0x01),
	ACT_DMB_ON(0x02),
	ACT_MUSIC_ON(0x03),
	ACT_RECENT(0x04),
	ACT_MYHOME(0x05),
	ACT_MUTE(0x06),
	ACT_VOLUME_UP(0x07),
	ACT_VOLUME_DOWN(0x08),
	ACT_LISTUP(0x09),
	ACT_LIST_DOWN(0x0A),
	ACT_CANCEL_ROUTE(0x0B),
	ACT_SELECT(0x0C),
	ACT_SEARCH_FOR_NAME(0x0D);

	public interface ActionListener {
		void onActionCommand(View view, RemoteAction action);
	}

	private final byte mCode;

	RemoteAction(int code) {
		mCode = (byte) code;
	}

	public byte getCode() {
		return mCode;
	}

	/** 코드에 해당하는 동작, 모르는 코드면 null. */
	public static RemoteAction getRemoteAction(byte code) {
		for (RemoteAction action : values()) {
			if (action.mCode == code) return action;
		}
		return null;
	}
}
