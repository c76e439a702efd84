package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 카 링크 상태를 네비게이션에 알린다: 5 실행됨, 3 앱 설치나 업데이트 필요, 4 배터리 부족.
 */
public class CarLinkResponseMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xAE;

	private final int mCode;

	public CarLinkResponseMessage(int code) {
		mCode = code;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeLittleOrder32( mCode );
		return w.toByteArray();
	}
}
