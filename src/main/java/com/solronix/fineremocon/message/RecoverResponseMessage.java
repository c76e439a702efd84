/*
 * Builds the recovery reply under command 0xA8: a boolean, then the chunk count and the total size
 * as 32-bit little-order values, in that fixed order. The constructor stores all three without
 * checking them.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 복구 요청 응답: 백업이 있으면 true 와 조각 수, 전체 크기.
 */
public class RecoverResponseMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xA8;

	private final boolean mResult;
	private final int mCount;
	private final int mSize;

	public RecoverResponseMessage(boolean result, int count, int size) {
		mResult = result;
		mCount = count;
		mSize = size;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeBoolean( mResult );
		w.writeLittleOrder32( mCount );
		w.writeLittleOrder32( mSize );
		return w.toByteArray();
	}
}
