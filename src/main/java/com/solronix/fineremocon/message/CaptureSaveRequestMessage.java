/*
 * Parses a screen-capture save request under command 0x9E. The constructor reads a string file
 * name and then a block holding the image. getBytes writes both back in that same order, so
 * reading and writing stay in step; swapping either pair of calls would misparse the payload.
 */
package com.solronix.fineremocon.message;

import com.solronix.io.DataInputStreamEx;

import java.io.IOException;

/**
 * 네비게이션 화면 캡처 저장 요청: 파일 이름과 이미지.
 */
public class CaptureSaveRequestMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0x9E;

	private final String mFileName;
	private final byte[] mImage1;

	public CaptureSaveRequestMessage(byte[] data) throws IOException {
		DataInputStreamEx dis = reader( data );
		mFileName = dis.readString();
		mImage1 = readBlock( dis );
	}

	public String getFileName() {
		return mFileName;
	}

	public byte[] getImage1() {
		return mImage1;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeString( mFileName );
		return w.block( mImage1 ).toByteArray();
	}
}
