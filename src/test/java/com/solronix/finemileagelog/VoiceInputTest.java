/*
 * Drives both voice paths under Robolectric. VoiceRecoActivity is run until it finishes and its
 * result intent is inspected, then that intent is fed into SearchAtlanActivity as the answer to
 * its voice button. STTUtil is driven through the callbacks of Robolectric's
 * ShadowSpeechRecognizer. The speech SDK's outcome follows the system property
 * speech.standin.text: set, its text comes back; unset, recognition ends with no result. Each test
 * sets the property or leaves it unset, tearDown clears it, and setUp grants audio recording
 * before any recognizer starts.
 */
package com.solronix.finemileagelog;

import static com.solronix.finemileagelog.AppTestSupport.app;
import static com.solronix.finemileagelog.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priveno.speech.recognition.SpeechRecognizerLong;
import com.solronix.finemileagelog.database.HistoryProvider;
import com.solronix.utils.STTListener;
import com.solronix.utils.STTUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Voice input: the speech SDK's recognizer behind VoiceRecoActivity, and the platform's behind STTUtil. */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetSingletons();
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	@After
	public void tearDown() {
		// Cleared so a text set by one test never reaches the next; the failure test depends on
		// the property being unset.
		System.clearProperty("speech.standin.text");
	}

	/**
	 * Runs one recognition end to end. It starts the activity with its extras and waits up to 10 s
	 * for the activity to finish itself. It returns the result intent with the result code added
	 * as the extra resultCode, so a caller gets code and data from one object. The lifecycle is
	 * then driven to destroy so the activity does not linger into later steps.
	 */
	private Intent recognize() throws Exception {
		Intent intent = new Intent(app(), VoiceRecoActivity.class).putExtra("api_key", "YOUR_DAUM_API_KEY")
				.putExtra("service_type", "LOCAL");
		final ActivityController<VoiceRecoActivity> c = Robolectric.buildActivity(VoiceRecoActivity.class, intent).setup();
		waitUntil("the recognition", 10000, () -> c.get().isFinishing());
		Intent result = shadowOf(c.get()).getResultIntent();
		result.putExtra("resultCode", shadowOf(c.get()).getResultCode());
		c.pause().stop().destroy();
		return result;
	}

	@Test
	public void theRecognisedTextIsReturnedAndSearched() throws Exception {
		// The SDK answers with this text; note the space, which the search screen drops later.
		System.setProperty("speech.standin.text", "서울 시청");
		Intent result = recognize();
		assertEquals(Activity.RESULT_OK, result.getIntExtra("resultCode", 0));
		assertEquals("서울 시청", result.getStringArrayListExtra(VoiceRecoActivity.EXTRA_KEY_RESULT_ARRAY).get(0));

		// Opened with an empty voice-result extra; the recognition result arrives later through
		// receiveResult.
		ActivityController<SearchAtlanActivity> search = Robolectric.buildActivity(SearchAtlanActivity.class,
				new Intent(app(), SearchAtlanActivity.class).putExtra(SearchAtlanActivity.EXTRA_VOICE_RET, "")).setup();
		AppTestSupport.MainScreen screen = AppTestSupport.startMain();
		search.get().findViewById(R.id.btn_voice_input).performClick();
		// The voice button must launch VoiceRecoActivity for a result; that request is taken here
		// and answered with the result from above.
		Intent started = shadowOf(search.get()).getNextStartedActivityForResult().intent;
		assertEquals(VoiceRecoActivity.class.getName(), started.getComponent().getClassName());
		shadowOf(search.get()).receiveResult(started, Activity.RESULT_OK, result);
		// The space in the recognised text is gone by the time it reaches the input field, and the
		// joined keyword is stored exactly once in the search history.
		assertEquals("서울시청", ((TextView) search.get().findViewById(R.id.edit_destination_input)).getText().toString());
		assertEquals(1, HistoryProvider.getInstance(app()).querySearchKeywordLike("서울시청").getCount());
		screen.close();
	}

	@Test
	public void aFailedRecognitionReportsItsCodeAndMessage() throws Exception {
		// No text property is set, so the activity cancels and passes back ERROR_NO_RESULT
		// together with a message.
		Intent result = recognize();
		assertEquals(Activity.RESULT_CANCELED, result.getIntExtra("resultCode", 0));
		assertEquals(SpeechRecognizerLong.ErrorCode.ERROR_NO_RESULT, result.getIntExtra(VoiceRecoActivity.EXTRA_KEY_ERROR_CODE, -1));
		assertNotNull(result.getStringExtra(VoiceRecoActivity.EXTRA_KEY_ERROR_MESSAGE));
	}

	@Test
	public void sttShowsItsPopupFollowsTheLevelAndHandsOnTheText() throws Exception {
		// Collects every listener callback in order, results as their text and errors as "error "
		// plus the code, so one list checks both listens.
		final List<String> heard = new ArrayList<String>();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		STTUtil stt = STTUtil.startListen(host, true, Locale.KOREAN, new STTListener() {
			public void onBeginningOfSpeech() {
			}

			public void onBufferReceived(byte[] buffer) {
			}

			public void onEndOfSpeech() {
			}

			public void onError(int error) {
				heard.add("error " + error);
			}

			public void onResult(String result) {
				heard.add(result);
			}
		});
		assertTrue(stt.popup.isShowing());
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		// Locale.KOREAN reaches the platform recognizer as the language tag ko.
		assertEquals("ko", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		// An RMS level of 12 selects the voice_03 image in the popup's level view.
		recognizer.triggerOnRmsChanged(12f);
		ImageView level = (ImageView) stt.popup.getDialogView().findViewById(R.id.imgVoice);
		assertEquals(R.drawable.voice_03, shadowOf(level.getDrawable()).getCreatedFromResId());
		Bundle results = new Bundle();
		ArrayList<String> texts = new ArrayList<String>();
		texts.add("강남역");
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
		// A result hands its text to onResult exactly once and closes the popup, after which
		// STTUtil holds null in popup.
		recognizer.triggerOnResults(results);
		assertEquals(List.of("강남역"), heard);
		assertTrue(stt.popup == null);

		// A second listen on the same host; its onResult is empty because only the error path is
		// checked.
		STTUtil retry = STTUtil.startListen(host, true, Locale.KOREAN, new STTListener() {
			public void onBeginningOfSpeech() {
			}

			public void onBufferReceived(byte[] buffer) {
			}

			public void onEndOfSpeech() {
			}

			public void onError(int error) {
				heard.add("error " + error);
			}

			public void onResult(String result) {
			}
		});
		// ERROR_NETWORK reaches onError with its code. The list already holds the earlier result
		// at index 0, so the error sits at index 1. Unlike a result, an error leaves the popup up,
		// showing the failure title with the subtitle hidden.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		assertEquals("error " + SpeechRecognizer.ERROR_NETWORK, heard.get(1));
		assertEquals("목적지 인식에 실패 하였습니다.", ((TextView) retry.popup.getDialogView().findViewById(R.id.textTitle)).getText().toString());
		assertEquals(View.INVISIBLE, retry.popup.getDialogView().findViewById(R.id.textSub).getVisibility());
	}
}
