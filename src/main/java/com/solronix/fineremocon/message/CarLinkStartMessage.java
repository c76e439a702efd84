/*
 * Handles the navigation's car-link start request, whose payload is empty and ignored on both read
 * and write. Answering it is a side effect rather than a direct reply, and its response is not
 * file-dump data.
 */
package com.solronix.fineremocon.message;

import com.solronix.common.NetworkMessage;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.fineremocon.receiver.CarLinkReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 네비게이션의 카 링크 실행 요청. 응답(CarLinkResponseMessage)은 카 링크 앱의 방송으로 나중에 간다.
 */
public class CarLinkStartMessage extends AbstractExtendMessage implements IRequestMessage {

	public static final byte COMMAND_CODE = (byte) 0xAD;

	public CarLinkStartMessage(byte[] data) throws IOException {
	}

	@Override
	public boolean isFileDumpData() {
		return false;
	}

	@Override
	public List<NetworkMessage> getResponseMessage() {
		// Starts the car link through CarLinkReceiver with the app object, then returns an empty
		// list, so nothing is sent back at this point.
		new CarLinkReceiver( FineRemoconApp.getApp() ).startCarLink();
		return new ArrayList<NetworkMessage>();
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
