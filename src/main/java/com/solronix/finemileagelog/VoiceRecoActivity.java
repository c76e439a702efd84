/*
 * Runs one speech recognition session and returns its outcome through setResult. Recognizer
 * callbacks post progress text and the result with runOnUiThread. finishWith checks mbDone, so
 * only the first of a final result, an error or onInactive reaches the caller. If initialization
 * or startListening fails, the activity cancels with a client-internal error code.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.priveno.speech.recognition.SpeechRecognizerLong;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 음성 인식 한 번. 인식한 문장들을 RESULT_OK 로, 실패하면 오류 코드와 메시지를 RESULT_CANCELED 로 돌려준다.
 * 시작 extra "api_key", "service_type" 은 인식기(SpeechRecognizerLong)의 설정이다.
 */
public class VoiceRecoActivity extends Activity implements SpeechRecognizerLong.Listener {

	public static final String EXTRA_KEY_RESULT_ARRAY = "result_array";
	public static final String EXTRA_KEY_ERROR_CODE = "error_code";
	public static final String EXTRA_KEY_ERROR_MESSAGE = "error_message";

	private SpeechRecognizerLong mRecognizer;
	private TextView mtvMessage;
	/**
	 * Set by the first finishWith on the UI thread. Any later result or failure is dropped.
	 */
	private boolean mbDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mtvMessage = new TextView(this);
		mtvMessage.setText("잠시만 기다려 주십시오.");
		setContentView(mtvMessage);

		// On failure no recognizer is created, so onDestroy sees null and skips the cleanup.
		if (!SpeechRecognizerLong.initializeLibrary(this)) {
			fail(SpeechRecognizerLong.ErrorCode.ERROR_CLIENT_INTERNAL, "음성 인식을 사용할 수 없습니다.");
			return;
		}
		mRecognizer = SpeechRecognizerLong.getInstance();
		mRecognizer.setListener(this);
		// Both extras pass through unchecked. A missing extra gives null.
		mRecognizer.setAPIKey(getIntent().getStringExtra("api_key"));
		mRecognizer.setService(getIntent().getStringExtra("service_type"));
		if (!mRecognizer.startListening()) {
			fail(SpeechRecognizerLong.ErrorCode.ERROR_CLIENT_INTERNAL, "음성 인식을 시작하지 못했습니다.");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRecognizer != null) {
			// The listener is detached first so no callback reaches the finishing activity, then a
			// running session is cancelled.
			mRecognizer.setListener(null);
			if (mRecognizer.isRunning()) mRecognizer.cancel();
		}
	}

	/** 결과를 한 번만 돌려주고 닫는다. */
	private void finishWith(final int resultCode, final Intent data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mbDone) return;
				mbDone = true;
				setResult(resultCode, data);
				finish();
			}
		});
	}

	private void fail(int code, String message) {
		finishWith(RESULT_CANCELED, new Intent().putExtra(EXTRA_KEY_ERROR_CODE, code)
				.putExtra(EXTRA_KEY_ERROR_MESSAGE, message));
	}

	private void showMessage(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mtvMessage.setText(message);
			}
		});
	}

	@Override
	public void onInactive() {
		fail(SpeechRecognizerLong.ErrorCode.ERROR_NO_RESULT, "인식된 말이 없습니다.");
	}

	@Override
	public void onReady() {
		showMessage("말씀해 주세요.");
	}

	@Override
	public void onBeginPointDetect() {
		showMessage("듣고 있습니다…");
	}

	@Override
	public void onEndPointDetect() {
		showMessage("인식하고 있습니다…");
	}

	@Override
	public void onEnergyChanged(int nVolume) {
	}

	@Override
	public void onPartialResult(String result) {
		showMessage(result);
	}

	@Override
	public void onFinalResult(String[] result) {
		// The recognizer's string array is copied into an ArrayList, the type
		// putStringArrayListExtra takes.
		finishWith(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_KEY_RESULT_ARRAY,
				new ArrayList<String>(Arrays.asList(result))));
	}

	@Override
	public void onFinalResultConf(String[] result, int[] conf) {
		// Confidence scores are discarded; only the sentences are returned.
		onFinalResult(result);
	}

	@Override
	public void onError(int error, String message) {
		fail(error, message);
	}
}
