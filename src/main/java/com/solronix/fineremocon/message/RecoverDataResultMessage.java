/*
 * Parses the navigation's result for one recovery chunk under command 0xAB: a 32-bit little-order
 * position, then a boolean. getBytes writes the same two fields in the same order, so a parsed
 * message writes back the bytes it was read from.
 */
package com.solronix.fineremocon.message;

import com.solronix.io.DataInputStreamEx;

import java.io.IOException;

/**
 * 복구 조각을 받은 결과: 순번과 성공 여부.
 */
public class RecoverDataResultMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xAB;

	private final int mPosition;
	private final boolean mResult;

	public RecoverDataResultMessage(byte[] data) throws IOException {
		DataInputStreamEx dis = reader( data );
		mPosition = dis.readLittleOrder32();
		mResult = dis.readBoolean();
	}

	public int getPosition() {
		return mPosition;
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
		Writer w = new Writer();
		w.writeLittleOrder32( mPosition );
		w.writeBoolean( mResult );
		return w.toByteArray();
	}
}
