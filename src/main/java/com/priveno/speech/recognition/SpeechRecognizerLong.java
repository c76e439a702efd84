/*
 * Wraps a native speech-recognition library behind one shared recognizer object that streams
 * microphone samples to native code and passes recognition events to a client Listener. The static
 * initializeLibrary call loads the library and keeps the Context, which startListening later
 * needs. getInstance then supplies the shared recognizer, and setters fill its fields. While a
 * session runs, SpeechReaderManager delivers sample buffers, each fed to addSpeech, and the
 * returned level is reported as an energy event. Energy, partial and confidence-carrying final
 * results are queued through a Handler; inactive, final, error and end-point events reach the
 * listener directly on the calling thread.
 */
package com.priveno.speech.recognition;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.priveno.speech.util.LibraryLoader;

import java.io.File;

public class SpeechRecognizerLong
{
    /**
     * Shared instance created lazily by either getInstance overload and kept for the life of the
     * process; finalizeLibrary also reaches it through this field.
     */
    private static SpeechRecognizerLong         mSavedSpeechRecognizerLong = null;
    private static final String                 TAG                        = "SpeechRecognizerLong";
    /**
     * Kept by initializeLibrary and read by startListening for the package name and PackageInfo,
     * so initializeLibrary must first have been given a non-null Context.
     */
    private static Context                      mContextGet                = null;
    /**
     * Set only after a successful load, so a failed load leaves it false and the next
     * initializeLibrary call tries again.
     */
    private static boolean                      isLibraryLoaded            = false;

    private String                              mHost                      = "";
    private int                                 mPort                      = 0;
    private int                                 mTimeout                   = 5000;

    private int                                 mRecordSpeechInterval      = 20;
    private int                                 mSendSpeechInterval        = 100;
    private int                                 mRecognitionInterval       = 200;

    private String                              mApiKey                    = "unknown";
    private String                              mAppID                     = "unknown";
    private String                              mLanguage                  = "ko_KR";
    private String                              mEncoding                  = "SPEEX";
    private String                              mService                   = "DICTATION";
    private String                              mUUID                      = "unknown";
    private String                              mModel                     = Build.HARDWARE;
    private String                              mOS                        = "Android-"
                                                                                   + Build.VERSION.RELEASE;
    private String                              mUserDict                  = "";
    private String                              mPingpongDictPath          = "";
    private String                              mPingpongConfPath          = "";
    private int                                 mPingpongConfFlag          = 0;
    private String                              mReserve1                  = "";
    private String                              mReserve2                  = "";
    private String                              mReserve3                  = "";
    private String                              mReserve4                  = "";
    private String                              mReserve5                  = "";
    private String                              mReserve6                  = "";
    private String                              mReserve7                  = "";
    private String                              mReserve8                  = "";
    private String                              mReserve9                  = "";
    private String                              mReserve10                 = "";
    private int                                 mRecordingFlag             = 0;
    private String                              mRecordingPath             = "";
    private int                                 mEncryptTextFlag           = 0;
    private String                              mNBest                     = "nbest";
    private int                                 mSampleRate                = 16000;
    private int                                 mNBestConfCut              = 0;

    // service constant
    public class Language
    {
        public static final String LANGUAGE_KO = "ko_KR";
        public static final String LANGUAGE_EN = "en_US";
        public static final String LANGUAGE_JA = "ja_JP";
    }

    public class Encoding
    {
        public static final String SPEECH_SPEEX = "SPEEX";
        public static final String SPEECH_ADPCM = "ADPCM";
    }

    /**
     * ERROR_NO_RESULT (4) is the one code that handleOnError drops without stopping audio or
     * notifying the listener.
     */
    public class ErrorCode
    {
        public static final int    ERROR_NONE                          = 0;

        public static final int    ERROR_AUDIO                         = 1;
        public static final int    ERROR_NETWORK                       = 2;
        public static final int    ERROR_NETWORK_TIMEOUT               = 3;
        public static final int    ERROR_NO_RESULT                     = 4;
        public static final int    ERROR_CLIENT_INTERNAL               = 5;
        public static final int    ERROR_SERVER_INTERNAL               = 6;
        public static final int    ERROR_SERVER_TIMEOUT                = 7;
        public static final int    ERROR_SERVER_AUTHENTICATION         = 8;
        public static final int    ERROR_SERVER_SPEECH_TEXT_BAD        = 9;
        public static final int    ERROR_SERVER_SPEECH_TEXT_EXCESS     = 10;
        public static final int    ERROR_SERVER_UNSUPPORT_SERVICE      = 11;
        public static final int    ERROR_SERVER_USERDICT_EMPTY         = 12;
        public static final int    ERROR_SERVER_ALLOWED_REQUESTS_EXCESS = 13;
        public static final int    ERROR_SERVER_SPEECH_TEXT_FORBIDDEN  = 14;
    }

    // JNI native
    public static native String getSessionID();

    public static native String getVersion();

    private native void joinJNI();

    private native boolean startListeningJNI(PackageInfo packageInfo);

    private native boolean stopListeningJNI();

    private native boolean isRunningJNI();

    private native boolean cancelJNI();

    private native int addSpeech(short[] data);

    private native int getSentDataSizeSessionJNI();

    private native int getRecvDataSizeSessionJNI();

    /**
     * onEnergyChanged, onPartialResult and onFinalResultConf arrive through the Handler's thread;
     * onInactive, onFinalResult, onError and the point-detect callbacks run on whichever thread
     * raised them; onReady runs on the thread that calls SpeechReaderManager's onStart.
     */
    public interface Listener
    {
        void onInactive();

        void onReady();

        void onBeginPointDetect();

        void onEndPointDetect();

        void onEnergyChanged(int nVolume);

        void onPartialResult(String result);

        void onFinalResult(String[] result);

        void onFinalResultConf(String result[], int conf[]);

        void onError(int error, String message);
    }

    private Listener         mListener        = null;

    private SpeechReader     mSpeechReader    = null;

    /**
     * The constructor replaces this instance with a new one before attaching its listener, so the
     * listener is always on the manager that is actually used.
     */
    private SpeechReaderManager mSpeechReaderManager = new SpeechReaderManager();
    
    /**
     * Built in the constructor with Handler's no-argument form, which binds it to the Looper of
     * the constructing thread; that thread must have a Looper or construction fails.
     */
    private SpeechEventHandler mSpeechEventHandler;

    // message types for SpeechEventHandler
    private static final int EVENT_ENERGY  = 0;
    private static final int EVENT_PARTIAL = 1;
    private static final int EVENT_FINAL   = 2;

    /**
     * Bundles the texts and confidences so both travel in the single obj slot of one Message.
     */
    final class FinalResultConf
    {
        String[] texts;
        int[]    intAryConf;
    }

    /**
     * Runs handleMessage on the Looper thread captured at construction, moving energy, partial and
     * final events off the thread that produced them.
     */
    final class SpeechEventHandler extends Handler
    {
        public void handleMessage(Message message)
        {
            // A message code other than the three EVENT values falls through the switch and is
            // ignored.
            switch (message.what)
            {
                case EVENT_ENERGY:
                    // The Integer cast matches handleOnEnergyChanged, which posts a boxed Integer;
                    // the value is unboxed for handleEventEnergy.
                    handleEventEnergy((Integer) message.obj);
                    break;
                case EVENT_PARTIAL:
                    handleEventPartial((String) message.obj);
                    break;
                case EVENT_FINAL:
                    handleEventFinal((FinalResultConf) (message.obj));
                    break;
            }
        }
    }

    /**
     * mListener is checked again: it may have been cleared since the message was posted.
     */
    private void handleEventEnergy(int energy)
    {
        if (mListener != null)
            mListener.onEnergyChanged(energy);
    }

    private void handleEventPartial(String texts)
    {
        if (mListener != null)
            mListener.onPartialResult(texts);
    }

    /**
     * Delivers only onFinalResultConf; onFinalResult is reached only through the direct
     * handleOnFinalResult path.
     */
    private void handleEventFinal(FinalResultConf r)
    {
        String[] texts = r.texts;
        int[] conf = r.intAryConf;

        if (mListener != null)
            mListener.onFinalResultConf(texts, conf);
    }

    // initialize & finalize
    public static boolean initializeLibrary(Context context)
    {
        // A null context does not clear a Context kept by an earlier call, so later calls can pass
        // null once one has been stored.
        if (context != null)
            mContextGet = context;

        // After one successful load, later calls return at once and only refresh the Context.
        if (isLibraryLoaded)
            return true;

        if (LibraryLoader.initializeLibrary())
        {
            isLibraryLoaded = true;
            return true;
        }

        return false;
    }

    public static void finalizeLibrary()
    {
        // release
        if (mSavedSpeechRecognizerLong != null && mSavedSpeechRecognizerLong.isRunning())
        {
            // Stop is requested before join so the native session is asked to finish before this
            // thread waits for the reader and native side to wind down; if no session is running,
            // nothing is done.
            mSavedSpeechRecognizerLong.stopListening();
            mSavedSpeechRecognizerLong.join();
        }
    }

    // constructor
    public SpeechRecognizerLong()
    {
        // Each construction gets its own manager; getInstance constructs only once, so in practice
        // a single manager serves every session.
        mSpeechReaderManager = new SpeechReaderManager();

        mSpeechReaderManager.setListener(new SpeechReaderManager.Listener()
        {
            @Override
            public void onStart()
            {
                // Fires onReady directly when the audio manager reports that it has started,
                // rather than through the Handler queue.
                if (mListener != null)
                    mListener.onReady();
            }

            @Override
            public void onRecord(short[] data)
            {
                // Each recorded buffer goes to native code first; the int it returns is treated as
                // a level and posted as an energy event.
                int percent = addSpeech(data);
                handleOnEnergyChanged(percent);
            }

            @Override
            public void onError(int reason)
            {
                // Reports the reader failure, then cancel stops and joins the reader again and
                // cancels the native session; if reason equals ERROR_NO_RESULT, handleOnError
                // stays silent and only cancel acts.
                handleOnError(reason, "failed AudioRecorder");
                cancel();
            }

            @Override
            public void onStop()
            {
            }
        });

        // Created last, so the Handler is bound to the thread that ran this constructor, which for
        // the singleton is the first thread to call getInstance.
        mSpeechEventHandler = new SpeechEventHandler();
    }

    /**
    * Method to get the singleton SpeechRecognizerLong instance.<br>
    * @return the singleton SpeechRecognizerLong class instance
    */
    public static SpeechRecognizerLong getInstance()
    {
        // Creation is lazy, but the reader is replaced on every call, not only the first.
        if (mSavedSpeechRecognizerLong == null)
            mSavedSpeechRecognizerLong = new SpeechRecognizerLong();

        // Every call installs a fresh AndroidSpeechReader, discarding any reader set by an earlier
        // call, including one passed to the other overload.
        mSavedSpeechRecognizerLong.mSpeechReader = new AndroidSpeechReader();
        mSavedSpeechRecognizerLong.mSpeechReaderManager.setAudioReader(mSavedSpeechRecognizerLong.mSpeechReader);
        
        return mSavedSpeechRecognizerLong;
    }

    public static SpeechRecognizerLong getInstance(SpeechReader reader)
    {
        if (mSavedSpeechRecognizerLong == null)
            mSavedSpeechRecognizerLong = new SpeechRecognizerLong();

        // The caller-supplied reader replaces the current one and is handed to the manager, which
        // reads audio from it on the next start.
        mSavedSpeechRecognizerLong.mSpeechReader = reader;
        mSavedSpeechRecognizerLong.mSpeechReaderManager.setAudioReader(reader);
        

        return mSavedSpeechRecognizerLong;
    }

    // server
    public void setServer(String host, int port)
    {
        mHost = host;
        mPort = port;
    }

    // listener
    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    // property
    // service
    public void setService(String service)
    {
        // Known aliases collapse to one canonical name, for example "SERVICE_EIWR", "EIWR" and
        // "EWORD" all become "EWORD", and "SEARCH" becomes "WEB"; any other string is stored
        // unchanged. A null service throws NullPointerException at the first equals call.
        if (service.equals("SERVICE_WAKEUP") || service.equals("WAKEUP"))
            mService = "WAKEUP";
        else if (service.equals("SERVICE_EIWR") || service.equals("EIWR") || service.equals("EWORD"))
            mService = "EWORD";
        else if (service.equals("SERVICE_IWR") || service.equals("WORD"))
            mService = "WORD";
        else if (service.equals("SERVICE_DICTATION") || service.equals("DICTATION"))
            mService = "DICTATION";
        else if (service.equals("SERVICE_WEB") || service.equals("WEB") || service.equals("SEARCH"))
            mService = "WEB";
        else if (service.equals("SERVICE_LOCAL") || service.equals("LOCAL"))
            mService = "LOCAL";
        else if (service.equals("SERVICE_KIDSAPP") || service.equals("KIDSAPP"))
            mService = "KIDSAPP";
        else if (service.equals("SERVICE_TEST") || service.equals("TEST"))
            mService = "TEST";
        else if (service.equals("KAKAO"))
            mService = "KAKAO";
        else if (service.equals("LGUP_DICTATION"))
            mService = "LGUP_DICTATION";
        else if (service.equals("LGUP_WORD"))
            mService = "LGUP_WORD";
        else if (service.equals("LGUP_PHNNUM"))
            mService = "LGUP_PHNNUM";
        else
            mService = service;
    }

    // language
    public void setLanguage(String language)
    {
        mLanguage = language;
    }

    // user dictionary
    public void setUserDict(String userDict)
    {
        mUserDict = userDict;
    }

    // device id
    public void setUUID(String uuid)
    {
        mUUID = uuid;
    }

    // API key
    public void setAPIKey(String apikey)
    {
        mApiKey = apikey;
    }

    // timeout 
    public void setTimeout(int timeout)
    {
        mTimeout = timeout;
    }

    // pingpong
    public void setPingpongDictPath(String path)
    {
        mPingpongDictPath = path;
    }

    public void setReserve1(String reserve)
    {
        mReserve1 = reserve;
    }

    public void setReserve2(String reserve)
    {
        mReserve2 = reserve;
    }

    public void setReserve3(String reserve)
    {
        mReserve3 = reserve;
    }

    public void setReserve4(String reserve)
    {
        mReserve4 = reserve;
    }

    public void setReserve5(String reserve)
    {
        mReserve5 = reserve;
    }

    public void setReserve6(String reserve)
    {
        mReserve6 = reserve;
    }

    public void setReserve7(String reserve)
    {
        mReserve7 = reserve;
    }

    public void setReserve8(String reserve)
    {
        mReserve8 = reserve;
    }

    public void setReserve9(String reserve)
    {
        mReserve9 = reserve;
    }

    public void setReserve10(String reserve)
    {
        mReserve10 = reserve;
    }

    public void setPingpongConfPath(String path)
    {
        mPingpongConfPath = path;
    }

    public void setPingpongConfFlag(int flag)
    {
        mPingpongConfFlag = flag;
    }

    public void setRecordingPath(String recordingPath)
    {
        Log.d(TAG, "setRecordingPath() - recordingPath : " + recordingPath);

        // If the directory does not exist it is created along with any missing parents; a failed
        // mkdirs is only logged, and the path is stored either way.
        File file = new File(recordingPath);

        // 해당 디렉토리가 없을경우 디렉토리를 생성합니다.
        if (!file.exists())
        {
            if (!file.mkdirs())
                Log.d(TAG, "setRecordingPath() - create directory failed");
        }

        mRecordingPath = recordingPath;
    }

    /** property recording on/off*/
    public void setRecordingFlag(int recordingFlag)
    {
        mRecordingFlag = recordingFlag;
    }

    /** encrypt text flag*/
    public void setEncryptTextFlag(int encryptFlag)
    {
        mEncryptTextFlag = encryptFlag;
    }

    /** nbest*/
    public void setNBest(String nbest)
    {
        mNBest = nbest;
    }

    /** sample rate */
    public void setSampleRate(int sampleRate)
    {
        mSampleRate = sampleRate;
        // The rate is also pushed to the audio manager, so recording and the stored field share
        // one value.
        mSpeechReaderManager.setSamplingRate(sampleRate);
    }

    public void setNBestConfCut(int cutConfidence)
    {
        mNBestConfCut = cutConfidence;
    }

    // run
    public boolean startListening()
    {
        Log.d(TAG, "startListening()");
        try
        {
            // Get the package info of this application.
            Log.d(TAG, "startListening()" + mContextGet.getPackageName());

            // This lookup only produces a log line; the PackageInfo actually passed to native code
            // is fetched again in the next statement.
            if (mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0) != null)
                Log.d(TAG, "startListening() - mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName()) ");

            // Audio capture starts only after the native session accepts the PackageInfo; on
            // refusal no reader is started and false is returned.
            if (startListeningJNI(mContextGet.getPackageManager().getPackageInfo(mContextGet.getPackageName(), 0)) == true)
            {
                // run
                mSpeechReaderManager.start();

                return true;
            }
            else
            {
                Log.d(TAG, "startListening() - startListeningJNI: false");

                return false;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.d(TAG, "startListening() - NameNotFoundException");
        }
        return false;
    }

    public boolean stopListening()
    {
        // Only signals the native session to stop; audio capture is left to the stop paths in
        // handleOnInactive and handleOnError, and callers wait with join.
        return stopListeningJNI();
    }

    public boolean cancel()
    {
        // stop
        mSpeechReaderManager.stop();
        mSpeechReaderManager.join();

        // The reader is stopped and fully joined before the native session is cancelled, so no
        // more buffers reach addSpeech during or after cancellation.
        return cancelJNI();
    }

    public void join()
    {
        // Waits for the audio reader first and then for native work, matching the order in which
        // data flows from reader to native code.
        mSpeechReaderManager.join();
        joinJNI();
    }

    // state
    public boolean isRunning()
    {
        // Running state comes from native code alone; the audio reader's state is not consulted.
        return isRunningJNI();
    }

    public int getSentDataSizeSession()
    {
        return getSentDataSizeSessionJNI();
    }

    public int getRecvDataSizeSession()
    {
        return getRecvDataSizeSessionJNI();
    }

    // private : recieve data
    private void handleOnInactive()
    {
        // Capture is stopped and joined before onInactive fires, so the listener sees no further
        // energy or audio activity after being told the recognizer is inactive.
        mSpeechReaderManager.stop();
        mSpeechReaderManager.join();

        if (mListener != null)
            mListener.onInactive(); // event not queue, call directly
    }

    @SuppressWarnings("unused")
    private void handleOnReady()
    {
        ;
    }

    private void handleOnBeginPointDetect()
    {
        if (mListener != null)
            mListener.onBeginPointDetect();
    }

    private void handleOnEndPointDetect()
    {
        if (mListener != null)
            mListener.onEndPointDetect();
    }

    private void handleOnEnergyChanged(Integer percent)
    {
        if (mListener != null)
        {
            // The listener is checked here and again when the message is handled, because it may
            // be cleared in between; when no listener is set, nothing is queued.
            mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_ENERGY, percent));
        }
    }

    private void handleOnPartialResult(String texts)
    {
        if (mListener != null)
        {
            mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_PARTIAL, texts));
        }
    }
 
    private void handleOnFinalResult(String[] texts)
    {
        // Unlike the confidence variant, plain final results bypass the Handler and run on the
        // calling thread.
        if (mListener != null)
            mListener.onFinalResult(texts); // event not queue, call directly
    }

    private void handleOnFinalResultConf(String[] texts, int[] intAryConf)
    {
        // The holder is built even when no listener is set, but it is posted only when one is.
        FinalResultConf fr = new FinalResultConf();
        fr.texts = texts;
        fr.intAryConf = intAryConf;

        Log.d(TAG, "mSpeechEventHandler - " + mSpeechEventHandler);

        if (mListener != null)
        {
            // Concatenating the arrays logs their object references, not their contents.
            Log.d(TAG, "Final Result - texts: " + texts + ", confidences: " + intAryConf);

            // Queued as EVENT_FINAL, so the listener receives onFinalResultConf on the Handler
            // thread.
            mSpeechEventHandler.sendMessage(mSpeechEventHandler.obtainMessage(EVENT_FINAL, fr));
        }
    }

    private void handleOnError(int error, String message)
    {
        // For every code but ERROR_NO_RESULT, audio is stopped and joined before onError runs, so
        // the listener gets no more energy events for the failed session; ERROR_NO_RESULT leaves
        // capture running and sends no callback.
        if (ErrorCode.ERROR_NO_RESULT != error)
        {
            mSpeechReaderManager.stop();
            mSpeechReaderManager.join();

            if (mListener != null)
                mListener.onError(error, message); // event not queue, call directly
        }
    }
}
