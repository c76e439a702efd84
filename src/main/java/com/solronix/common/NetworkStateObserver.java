/*
 * Callback contract for a network client: it reports connection, state codes, error codes, each
 * read or written message and the default device's identity, and asks back for the service name
 * and address.
 */
package com.solronix.common;

import java.net.InetAddress;

/**
 * NetworkClientSrv 의 연결 상태와 수신 메시지를 받는 쪽.
 */
public interface NetworkStateObserver {
	void onConnected(InetAddress address);

	void onStateChanged(int state);

	void onError(int errorCode);

	void onReadCompleted(NetworkMessage message);

	void onWriteCompleted(NetworkMessage message);

	void onDefaultDeviceCheck(String tid, String deviceName, String version, String macAddress);

	String getServiceName();

	InetAddress getServiceAddress();
}
