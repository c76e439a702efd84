/*
 * Stand-in for the speech SDK's native library loader (outside code that cannot be had here): loads
 * the JNI library that stubs/native builds, which stands in for the SDK's recognition engine.
 */
package com.priveno.speech.util;

public class LibraryLoader {
    public static final String LIBRARY_NAME = "speechrecognizer";

    public static boolean initializeLibrary() {
        try {
            System.loadLibrary(LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
