/*
 * Builds one recovery chunk under command 0xAA: a 32-bit little-order index, then the data written
 * as a block, in that order.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 복구 데이터 한 조각: 순번과 데이터 (마지막 조각은 비어 있다).
 */
public class RecoverDataMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xAA;

	private final int mIndex;
	private final byte[] mData;

	public RecoverDataMessage(int index, byte[] data) {
		mIndex = index;
		// Only the reference is stored, so changes to the array before sending change the payload.
		mData = data;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeLittleOrder32( mIndex );
		return w.block( mData ).toByteArray();
	}
}
