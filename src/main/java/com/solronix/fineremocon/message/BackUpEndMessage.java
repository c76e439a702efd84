package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 백업 끝. 받은 조각들이 이 TID 의 백업 파일이 된다.
 */
public class BackUpEndMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xA6;

	public BackUpEndMessage(byte[] data) throws IOException {
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		return new byte[] {};
	}
}
