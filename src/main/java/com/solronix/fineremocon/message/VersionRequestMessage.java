/*
 * Asks the peer for version information with an empty payload; when such a request arrives,
 * getResponseMessage answers with one VersionResponseMessage carrying the device model and the
 * app's version name.
 */
package com.solronix.fineremocon.message;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.solronix.common.NetworkMessage;
import com.solronix.finemileagelog.FineRemoconApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Version 요청 메시지
 * 
 */
public class VersionRequestMessage extends AbstractExtendMessage implements IRequestMessage {

	public static final byte COMMAND_CODE = (byte) 0x82;

	public VersionRequestMessage() {
	}

	/**
	 * The received bytes are not read; the request has no fields to parse.
	 */
	public VersionRequestMessage(byte[] data) throws IOException {

	}

	@Override
	public boolean isFileDumpData() {
		return false;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		return new byte[] {};
	}

	@Override
	public List<NetworkMessage> getResponseMessage() {
		// 요청시 호출 된다..

		Log.d( "NetworkService", "Request Version" );

		ArrayList<NetworkMessage> messages = new ArrayList<NetworkMessage>();

		try {

			PackageInfo pInfo = FineRemoconApp.getApp().getPackageInfo();

			String deviceName = Build.MODEL;
			String appVersion = pInfo.versionName;

			messages.add( new VersionResponseMessage( deviceName, appVersion ) );
		} catch (Exception e) {
			// Any failure while reading the package info or the model is logged, and the list is
			// returned empty.
			Log.e( "NetworkService", "", e );
		}

		return messages;
	}
}
