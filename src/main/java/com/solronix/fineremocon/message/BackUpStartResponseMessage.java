/*
 * Builds the one-byte payload of the backup-start response under command 0xA3. The byte is 1 when
 * the phone is ready to receive and 0 otherwise.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 백업 시작 응답: 받을 준비가 되었는가.
 */
public class BackUpStartResponseMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xA3;

	private final boolean mResult;

	public BackUpStartResponseMessage(boolean result) {
		mResult = result;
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
