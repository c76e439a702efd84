package com.solronix.utils;

/**
 * STTUtil 의 음성 인식 결과를 받는 쪽.
 */
public interface STTListener {
    void onBeginningOfSpeech();

    void onBufferReceived(byte[] buffer);

    void onEndOfSpeech();

    void onError(int error);

    void onResult(String result);
}
