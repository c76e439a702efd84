/*
 * Stand-in for the speech SDK's microphone reader (outside code that cannot be had here): a
 * SpeechReader over android.media.AudioRecord (MIC, mono, 16-bit PCM).
 */
package com.priveno.speech.recognition;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AndroidSpeechReader implements SpeechReader {
    private AudioRecord mRecord;

    @Override
    public boolean open(int sampleRate) {
        int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, sampleRate / 5));
            if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                close();
                return false;
            }
            mRecord.startRecording();
            return true;
        } catch (RuntimeException e) {
            close();
            return false;
        }
    }

    @Override
    public int read(short[] buf, int len) {
        return mRecord == null ? -1 : mRecord.read(buf, 0, len);
    }

    @Override
    public void close() {
        if (mRecord != null) {
            mRecord.release();
            mRecord = null;
        }
    }
}
