/*
 * Holds the navigation's MAC address under command 0x8D. It is read from the payload as one string
 * and kept as sent, with no format check, and getBytes writes the same string back.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 네비게이션이 보내는 자신의 MAC 주소.
 */
public class MacAddressReceiveMsg extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0x8D;

	private final String mMacAddress;

	public MacAddressReceiveMsg(byte[] data) throws IOException {
		mMacAddress = reader( data ).readString();
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeString( mMacAddress );
		return w.toByteArray();
	}
}
