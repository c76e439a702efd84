/*
 * Runs one speech-recognition session at a time through a static instance. startListen tears down
 * any previous session, then builds a recognizer with a free-form intent for the given locale and
 * optionally shows a popup. Recognizer callbacks reach SpeechListener, which forwards them to the
 * caller's STTListener and drives the popup: the voice image follows the input level, the popup
 * closes on a result, and on an error it shows a failure message before destroying the session.
 * Separately, startRecorder and stopRecorder manage a MediaRecorder whose only use here is as a
 * source of amplitude readings.
 */
package com.solronix.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solronix.finemileagelog.R;
import com.solronix.fineremocon.view.CustomPopup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

/**
 * STT 수행 유틸. 음성 결과를 STTListener 로 전달.
 */
public class STTUtil {
    public static final String TAG = STTUtil.class.getSimpleName();

    /**
     * Holds no reference of its own. Every callback reads the static instance, so it acts on
     * whichever session is current when the event arrives.
     */
    public static class SpeechListener implements RecognitionListener {

        @Override
        public void onBeginningOfSpeech() {
            if (instance != null && instance.sttListener != null) {
                instance.sttListener.onBeginningOfSpeech();
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            // Logs only non-empty audio chunks. Every chunk, including an empty one, is still
            // forwarded.
            if (buffer.length > 0) {
                Log.w(TAG, "buff received!!");
            }

            if (instance != null && instance.sttListener != null) {
                instance.sttListener.onBufferReceived(buffer);
            }
        }

        @Override
        public void onEndOfSpeech() {
            if (instance != null && instance.sttListener != null) {
                instance.sttListener.onEndOfSpeech();
            }
        }

        @Override
        public void onError(int error) {
            // ERROR_NO_MATCH is dropped until reportNoMatch turns true, two seconds after
            // startListen.
            if (error == SpeechRecognizer.ERROR_NO_MATCH) {
                if (reportNoMatch == false) {
                    return;
                }
            }

            if (instance != null && instance.sttListener != null) {
                instance.sttListener.onError(error);
            }

            if (instance.popup != null) {
                ((TextView) instance.popup.getDialogView().findViewById(R.id.textTitle)).setText("목적지 인식에 실패 하였습니다.");
                instance.popup.getDialogView().findViewById(R.id.textSub).setVisibility(View.INVISIBLE);

                instance.imgVoice.setImageResource(R.drawable.voice_retry);

                // The handler is bound to the looper of the thread delivering this callback, so
                // the failure message stays visible for one second before the popup is hidden and
                // the session destroyed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // destroy returns at once when instance is already null, so running it
                        // again from the popup's dismiss listener has no further effect.
                        if (instance != null && instance.popup != null) instance.popup.hideDialog();

                        if (instance != null) {
                            instance.destroy();
                        }
                    }
                }, 1000);
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onResults(Bundle results) {
            if (instance != null && instance.sttListener != null) {
                ArrayList<String> matches = results
                                                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the first entry is passed on, out of the up to 5 hypotheses requested in
                // startListen.
                instance.sttListener.onResult(matches.get(0));
            }

            // 결과 받은 시점에서 popup 을 없앰
            if (instance.popup != null) {
                instance.popup.hideDialog();
                // Clearing popup means a later onError in the same session skips the failure
                // display.
                instance.popup = null;
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            if (instance.imgVoice == null) {
                return;
            }
            // Three images by level, for example rmsdB -2 gives voice_01, 4.5 gives voice_02, and
            // 12 gives voice_03.
            if (rmsdB <= 0) {
                instance.imgVoice.setImageResource(R.drawable.voice_01);
            } else if (rmsdB >= 10) {
                instance.imgVoice.setImageResource(R.drawable.voice_03);
            } else {
                instance.imgVoice.setImageResource(R.drawable.voice_02);
            }
        }
    }

    /**
     * Instances are created only through startListen.
     */
    private STTUtil() {
    }

    public void startRecorder() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Recorded audio is discarded, because the recorder exists only so getMaxAmplitude has
            // a source.
            mRecorder.setOutputFile("/dev/null");

            try {
                mRecorder.prepare();
            } catch (IOException e) {
                Log.e("[Monkey]", "IOException: " + android.util.Log.getStackTraceString(e));
            } catch (SecurityException e) {
                Log.e("[Monkey]", "SecurityException: " + android.util.Log.getStackTraceString(e));
            }
            try {
                // If prepare failed above, start throws IllegalStateException and the recorder is
                // released here. So mRecorder is non-null only after a successful start, which
                // stopRecorder relies on when it calls stop.
                mRecorder.start();
            } catch (SecurityException | IllegalStateException e) {
                // not prepared, or not allowed: no amplitude source, and nothing to stop later
                Log.e("[Monkey]", "start: " + android.util.Log.getStackTraceString(e));
                mRecorder.release();
                mRecorder = null;
            }

        }
    }

    private final static double EMA_FILTER = 0.6;

    private static float mEMA = 0.0f;
    MediaRecorder mRecorder;

    private float getAmpEMA() {
        if (mRecorder != null) {
            float amp = mRecorder.getMaxAmplitude();
            // Exponential moving average weighting the new reading by 0.6. From mEMA 0, two
            // readings of 1000 give 600, then 0.6*1000 + 0.4*600 = 840. mEMA is static, so it
            // carries over between instances.
            mEMA = (float) (EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA);
            return mEMA;
        } else {
            // With no recorder the result is 0, and mEMA keeps its last value.
            return 0;
        }
    }

    public void stopRecorder() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * 관리 인스턴스
     */
    private static STTUtil instance;
    private STTListener sttListener;
    private SpeechRecognizer sr;
    private Intent intent;
    private SpeechListener sListener;
    private Locale locale;
    private Timer timer;
    private boolean showDlg;
    private Context context;
    public static boolean reportNoMatch = false;
    public CustomPopup popup;
    private ImageView imgVoice;

    /**
     * Acts on the static instance rather than on this. It also clears reportNoMatch, so
     * ERROR_NO_MATCH is ignored again.
     */
    public void destroy() {
        if (instance != null) {
            // The recognizer is cancelled before it is destroyed, so the current listen stops and
            // no further results are produced.
            instance.sr.cancel();
            instance.sr.destroy();
            reportNoMatch = false;
            instance = null;
        }
    }

    public static STTUtil startListen(Context context, boolean showDlg, Locale locale,
                                      STTListener sttListener) {
        if (instance != null) {
            // The old recognizer is shut down before the new one is created, so only one
            // recognizer exists at a time.
            instance.sr.cancel();
            instance.sr.destroy();
            instance = null;
        }

        // A fresh instance has a null popup, so the dialog check below depends only on showDlg.
        instance = new STTUtil();
        instance.sttListener = sttListener;
        instance.locale = locale;
        instance.sListener = new SpeechListener();
        instance.sr = SpeechRecognizer.createSpeechRecognizer(context);
        instance.sr.setRecognitionListener(instance.sListener);
        instance.showDlg = showDlg;
        instance.context = context;

        instance.intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        instance.intent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        instance.intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toString().replace('_', '-'));	// a language tag, such as "ko-KR"
        instance.intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        instance.intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());

        // These extras are passed by raw key and ask the recognizer to return the captured audio
        // in AMR format along with the text.
        instance.intent.putExtra("android.speech.extra.GET_AUDIO_FORMAT", "audio/AMR");
        instance.intent.putExtra("android.speech.extra.GET_AUDIO", true);
        instance.sr.startListening(instance.intent);

        if (instance.showDlg && instance.popup == null) {
            instance.popup = new CustomPopup(instance.context);
            // Closing the popup by any means ends the session through destroy.
            instance.popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (instance != null) {
                        instance.destroy();
                    }
                }
            });
            instance.popup.build(R.layout.popup_stt, null, null).show();
            // imgVoice is set only when the popup is shown, which is why onRmsChanged returns
            // early when it is null.
            instance.imgVoice = (ImageView) instance.popup.getDialogView().findViewById(R.id.imgVoice);
        }

        // 시작 후 2초 동안은 ERROR_NO_MATCH 를 무시
        reportNoMatch = false;
        // reportNoMatch is static, so this delayed switch gates NO_MATCH errors for whichever
        // session is current when they arrive.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportNoMatch = true;
            }
        }, 2000);

        return instance;
    }
}
