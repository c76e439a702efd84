/*
 * Parses a backup start request as a TID string followed by two little-endian 32-bit ints, the
 * chunk count and then the total size. getBytes writes the same fields in the same order.
 */
package com.solronix.fineremocon.message;

import com.solronix.io.DataInputStreamEx;

import java.io.IOException;

/**
 * 백업 시작 요청: TID, 보낼 조각 수, 전체 크기.
 */
public class BackUpStartRequestMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xA2;

	private final String mTid;
	private final int mCount;
	private final int mSize;

	public BackUpStartRequestMessage(byte[] data) throws IOException {
		DataInputStreamEx dis = reader( data );
		mTid = dis.readString();
		// The count must be read before the size. Both are plain ints, so swapping these reads
		// would silently swap the values.
		mCount = dis.readLittleOrder32();
		mSize = dis.readLittleOrder32();
	}

	public String getTid() {
		return mTid;
	}

	public int getCount() {
		return mCount;
	}

	public int getSize() {
		return mSize;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeString( mTid );
		w.writeLittleOrder32( mCount );
		w.writeLittleOrder32( mSize );
		return w.toByteArray();
	}
}
