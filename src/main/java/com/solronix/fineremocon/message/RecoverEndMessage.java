package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * 복구 끝. 폰이 보내고, 네비게이션이 복구를 멈출 때도 받는다.
 */
public class RecoverEndMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0xAC;

	public RecoverEndMessage() {
	}

	public RecoverEndMessage(byte[] data) throws IOException {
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
