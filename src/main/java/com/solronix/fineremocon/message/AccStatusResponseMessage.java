/*
 * Holds the received payload bytes unchanged under command 0x8B. Serialising it again gives back
 * the same payload.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 네비게이션의 ACC(시동) 꺼짐 알림. 받으면 설정에 따라 앱을 닫는다.
 */
public class AccStatusResponseMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0x8B;

	private final byte[] mData;

	public AccStatusResponseMessage(byte[] data) throws IOException {
		// The array is stored as given, not copied.
		mData = data;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		return mData;
	}
}
