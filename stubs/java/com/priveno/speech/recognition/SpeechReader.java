/*
 * Stand-in for the speech SDK's audio source type (outside code that cannot be had here): the
 * reader SpeechReaderManager pulls 16-bit mono PCM from.
 */
package com.priveno.speech.recognition;

public interface SpeechReader {
    /** Opens the source at the given sampling rate; false when it cannot. */
    boolean open(int sampleRate);

    /** Reads up to len samples into buf; the count read, or a negative value on failure. */
    int read(short[] buf, int len);

    void close();
}
