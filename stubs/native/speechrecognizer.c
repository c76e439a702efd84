/*
 * Stand-in for the speech SDK's native recognition engine and its server (which cannot be had
 * here): the JNI library that com.priveno.speech.util.LibraryLoader loads for SpeechRecognizerLong.
 * It lets the Java side run its course: a session starts, the first block of speech is its begin
 * point, after SPEECH_BLOCKS blocks comes the end point, then the final result and the end of the
 * session. The recognised text is the one the run gives in the system property
 * speech.standin.text; with none, the session ends with no result.
 * Built by the pom with the machine's gcc into target/libspeechrecognizer.so.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>

#define SPEECH_BLOCKS 10

static int running = 0;
static int blocks = 0;
static int sentBytes = 0;
static int recvBytes = 0;
static int sessions = 0;

static void callVoid(JNIEnv *env, jobject self, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()V");
    (*env)->CallVoidMethod(env, self, m);
}

/* The text the run gives, or NULL. */
static jstring standinText(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "speech.standin.text");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    if (text != NULL && (*env)->GetStringLength(env, text) == 0) return NULL;
    return text;
}

static void finish(JNIEnv *env, jobject self) {
    jstring text = standinText(env);
    running = 0;
    if (text != NULL) {
        jclass string = (*env)->FindClass(env, "java/lang/String");
        jobjectArray result = (*env)->NewObjectArray(env, 1, string, text);
        recvBytes += (*env)->GetStringUTFLength(env, text);
        jclass cls = (*env)->GetObjectClass(env, self);
        jmethodID m = (*env)->GetMethodID(env, cls, "handleOnFinalResult", "([Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, self, m, result);
    }
    callVoid(env, self, "handleOnInactive");
}

JNIEXPORT jstring JNICALL Java_com_priveno_speech_recognition_SpeechRecognizerLong_getSessionID(JNIEnv *env, jclass cls) {
    char id[32];
    snprintf(id, sizeof id, "standin-%d", sessions);
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL Java_com_priveno_speech_recognition_SpeechRecognizerLong_getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "standin-1.0");
}

JNIEXPORT void JNICALL Java_com_priveno_speech_recognition_SpeechRecognizerLong_joinJNI(JNIEnv *env, jobject self) {
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_SpeechRecognizerLong_startListeningJNI(JNIEnv *env, jobject self, jobject packageInfo) {
    if (running) return JNI_FALSE;
    running = 1;
    blocks = 0;
    sentBytes = 0;
    recvBytes = 0;
    sessions++;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_SpeechRecognizerLong_stopListeningJNI(JNIEnv *env, jobject self) {
    if (!running) return JNI_FALSE;
    finish(env, self);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_SpeechRecognizerLong_isRunningJNI(JNIEnv *env, jobject self) {
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_SpeechRecognizerLong_cancelJNI(JNIEnv *env, jobject self) {
    running = 0;
    return JNI_TRUE;
}

/* Takes one block of 16-bit PCM and returns its energy in percent of full scale. */
JNIEXPORT jint JNICALL Java_com_priveno_speech_recognition_SpeechRecognizerLong_addSpeech(JNIEnv *env, jobject self, jshortArray data) {
    if (!running) return 0;
    jsize n = (*env)->GetArrayLength(env, data);
    jshort *pcm = (*env)->GetShortArrayElements(env, data, NULL);
    double sum = 0;
    for (jsize i = 0; i < n; i++) sum += (double) pcm[i] * pcm[i];
    (*env)->ReleaseShortArrayElements(env, data, pcm, JNI_ABORT);
    sentBytes += n * 2;
    blocks++;
    if (blocks == 1) callVoid(env, self, "handleOnBeginPointDetect");
    if (blocks == SPEECH_BLOCKS) {
        callVoid(env, self, "handleOnEndPointDetect");
        finish(env, self);
    }
    return n == 0 ? 0 : (jint) (sqrt(sum / n) * 100 / 32768);
}

JNIEXPORT jint JNICALL Java_com_priveno_speech_recognition_SpeechRecognizerLong_getSentDataSizeSessionJNI(JNIEnv *env, jobject self) {
    return sentBytes;
}

JNIEXPORT jint JNICALL Java_com_priveno_speech_recognition_SpeechRecognizerLong_getRecvDataSizeSessionJNI(JNIEnv *env, jobject self) {
    return recvBytes;
}
