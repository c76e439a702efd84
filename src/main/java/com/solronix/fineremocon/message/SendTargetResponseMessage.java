/*
 * Parses the navigation's answer to a destination request under command 0x85. It reads the
 * transaction ID string and then a 16-bit little-order result code. getBytes writes the same two
 * fields in the same order. The ID carries what SendTargetRequestMessage generated, so an answer
 * can be tied to its request.
 */
package com.solronix.fineremocon.message;

import com.solronix.io.DataInputStreamEx;

import java.io.IOException;

/**
 * 목적지 전송 응답: 요청의 transID 와 결과 코드 (1 성공, 3 등록 개수 초과, 4 중복, 그 외 오류).
 */
public class SendTargetResponseMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0x85;

	private final String mTransID;
	private final short mErrorCode;

	public SendTargetResponseMessage(byte[] data) throws IOException {
		DataInputStreamEx dis = reader( data );
		mTransID = dis.readString();
		mErrorCode = dis.readLittleOrder16();
	}

	public String getTransID() {
		return mTransID;
	}

	public short getErrorCode() {
		return mErrorCode;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeString( mTransID );
		w.writeLittleOrder16( mErrorCode );
		return w.toByteArray();
	}
}
