/*
 * Answers under 0xA1 with a one-byte payload: 1 when a backup exists, 0 otherwise. Framed, the
 * message is six bytes.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 백업 가능 여부 응답: 이 TID 의 백업이 있는가.
 */
public class BackUpAbleResponseMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xA1;

	private final boolean mResult;

	public BackUpAbleResponseMessage(boolean exists) {
		mResult = exists;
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
