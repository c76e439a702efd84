/*
 * Stand-in for the speech SDK's audio thread (outside code that cannot be had here): opens the
 * SpeechReader, then hands 20 ms blocks of PCM to its listener until stopped.
 */
package com.priveno.speech.recognition;

import java.util.Arrays;

public class SpeechReaderManager {
    public interface Listener {
        void onStart();

        void onRecord(short[] data);

        void onError(int reason);

        void onStop();
    }

    /** The reader could not be opened or read. */
    public static final int ERROR_AUDIO = 1;

    private Listener mListener;
    private SpeechReader mReader;
    private int mSamplingRate = 16000;
    private volatile boolean mRunning;
    private Thread mThread;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setAudioReader(SpeechReader reader) {
        mReader = reader;
    }

    public void setSamplingRate(int rate) {
        mSamplingRate = rate;
    }

    public void start() {
        if (mReader == null || !mReader.open(mSamplingRate)) {
            mListener.onError(ERROR_AUDIO);
            return;
        }
        mRunning = true;
        mListener.onStart();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] buf = new short[mSamplingRate / 50];
                while (mRunning) {
                    int n = mReader.read(buf, buf.length);
                    if (n < 0) {
                        mRunning = false;
                        mReader.close();
                        mListener.onError(ERROR_AUDIO);
                        return;
                    }
                    if (n > 0) mListener.onRecord(Arrays.copyOf(buf, n));
                }
                mReader.close();
                mListener.onStop();
            }
        }, "SpeechReaderManager");
        mThread.start();
    }

    public void stop() {
        mRunning = false;
    }

    public void join() {
        Thread t = mThread;
        if (t == null || t == Thread.currentThread()) return;
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
