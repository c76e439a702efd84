/*
 * Parses one backup chunk as a little-endian 32-bit position followed by a length-prefixed data
 * block. It serialises the same layout back through Writer.block.
 */
package com.solronix.fineremocon.message;

import com.solronix.io.DataInputStreamEx;

import java.io.IOException;

/**
 * 백업 데이터 한 조각: 순번과 데이터.
 */
public class BackUpDataMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xA4;

	private final int mPosition;
	private final byte[] mData;

	public BackUpDataMessage(byte[] data) throws IOException {
		DataInputStreamEx dis = reader( data );
		mPosition = dis.readLittleOrder32();
		mData = readBlock( dis );
	}

	public int getPosition() {
		return mPosition;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getData() {
		return mData;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeLittleOrder32( mPosition );
		return w.block( mData ).toByteArray();
	}
}
