/*
 * Reads the recovery request's TID under command 0xA7 as one string, which is the payload's only
 * field. getTid exposes it, and getBytes writes the same string back.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 복구 요청: 이 TID 의 백업을 네비게이션으로 돌려준다.
 */
public class RecoverRequestMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xA7;

	private final String mTid;

	public RecoverRequestMessage(byte[] data) throws IOException {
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
