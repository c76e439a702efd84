package com.solronix.common;

/**
 * 네비게이션과 주고받는 메시지. toByteArray 는 보낼 프레임 전체를 돌려준다.
 */
public interface NetworkMessage {
	byte[] toByteArray();
}
