package com.solronix.network;

/**
 * 서버 통신 중 발생한 오류. code 는 앱 내부 오류 코드(10001~10010) 또는 서버의 Result 값이다.
 */
public class NetworkException extends Exception {

	public static final int ERROR_CLIENT = 10002;
	public static final int ERROR_RESPONSE = 10003;

	/**
	 * 서버가 돌려준 오류(Result != 0). 알 수 없는 코드도 그 값을 그대로 가진다.
	 */
	public static class FineError {
		public static final FineError ERROR_GET_MAC_ADDRESS = new FineError(10004, "MAC 주소를 읽을 수 없습니다.");

		public final int code;
		public final String message;

		public FineError(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public static FineError getFineError(int resultCode) {
			if (resultCode == ERROR_GET_MAC_ADDRESS.code) {
				return ERROR_GET_MAC_ADDRESS;
			}
			return new FineError(resultCode, "서버 오류가 발생했습니다. (" + resultCode + ")");
		}
	}

	private final int code;
	private final FineError fineError;
	String message;

	public NetworkException(int code, String message) {
		super(message);
		this.code = code;
		this.fineError = null;
		this.message = message;
	}

	public NetworkException(FineError error, String message) {
		super(message);
		this.code = error.code;
		this.fineError = error;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public FineError getFineError() {
		return fineError;
	}
}
