/*
 * Parses a TID string from the payload and writes it back with Writer.writeString. Both directions
 * use the shared CHARSET, so the payload round-trips.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 백업 가능 여부 요청: 이 TID 의 백업이 폰에 있는가.
 */
public class BackUpAbleRequestMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xA0;

	private final String mTid;

	public BackUpAbleRequestMessage(byte[] data) throws IOException {
		mTid = reader( data ).readString();
	}

	public String getTid() {
		return mTid;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeString( mTid );
		return w.toByteArray();
	}
}
