/*
 * Reads the navigation's recovery-start answer under command 0xA9 as one boolean. It writes the
 * answer back as a single byte, 1 for true and 0 for false.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 복구 시작 응답: true 면 첫 조각을 보낸다.
 */
public class RecoverStartMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xA9;

	private final boolean mResult;

	public RecoverStartMessage(byte[] data) throws IOException {
		mResult = reader( data ).readBoolean();
	}

	public boolean getResult() {
		return mResult;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		return new byte[] { (byte) ( mResult ? 1 : 0 ) };
	}
}
