/*
 * Acknowledges a stored backup chunk under 0xA5. The payload is the chunk's little-endian position
 * followed by the result boolean, in that fixed order.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 백업 조각을 저장한 결과: 순번과 성공 여부.
 */
public class BackUpDataResultMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xA5;

	private final int mPosition;
	private final boolean mResult;

	public BackUpDataResultMessage(int position, boolean result) {
		mPosition = position;
		mResult = result;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeLittleOrder32( mPosition );
		w.writeBoolean( mResult );
		return w.toByteArray();
	}
}
