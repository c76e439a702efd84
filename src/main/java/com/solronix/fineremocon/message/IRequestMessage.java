package com.solronix.fineremocon.message;

import com.solronix.common.NetworkMessage;

import java.util.List;

/**
 * 네비게이션의 요청 메시지. 받으면 getResponseMessage 의 메시지들을 보낸다.
 */
public interface IRequestMessage {
	/** true 면 응답은 파일 전송 큐로 가고, 그 큐는 먼저 비워진다. */
	boolean isFileDumpData();

	List<NetworkMessage> getResponseMessage();
}
