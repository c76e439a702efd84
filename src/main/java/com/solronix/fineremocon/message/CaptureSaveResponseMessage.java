/*
 * Sends the capture-save result code under command 0x9F as one 16-bit little-order value. The
 * constructor stores the short as given, with no range check.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 캡처 저장 결과: 0 성공, 1 쓰기 실패, 2 닫기 실패.
 */
public class CaptureSaveResponseMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0x9F;

	private final short mResultCode;

	public CaptureSaveResponseMessage(short resultCode) {
		mResultCode = resultCode;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeLittleOrder16( mResultCode );
		return w.toByteArray();
	}
}
