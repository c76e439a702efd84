/*
 * Builds the version reply under command 0x83 as two strings in a fixed order: the device name,
 * then the app version. The constructor stores them as given, and getBytes writes them in that
 * order.
 */
package com.solronix.fineremocon.message;

import java.io.IOException;

/**
 * Version 응답 메시지: 폰 모델명과 앱 버전.
 */
public class VersionResponseMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0x83;

	private final String mDeviceName;
	private final String mAppVersion;

	public VersionResponseMessage(String deviceName, String appVersion) {
		mDeviceName = deviceName;
		mAppVersion = appVersion;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeString( mDeviceName );
		w.writeString( mAppVersion );
		return w.toByteArray();
	}
}
