/*
 * Reads the device-information text under command 0xFF as a single string and keeps it unsplit.
 * getBytes writes that same string back unchanged.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 네비게이션이 연결 직후 보내는 장치 정보: "tid|model|version|mac".
 */
public class DeviceVersionMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xFF;

	private final String mText;

	public DeviceVersionMessage(byte[] data) throws IOException {
		mText = reader( data ).readString();
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeString( mText );
		return w.toByteArray();
	}
}
