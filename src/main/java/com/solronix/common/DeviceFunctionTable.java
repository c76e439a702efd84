/*
 * Maps the device model name to four on/off feature flags: MIRACAST, TTS, VOICE and LANEWARN.
 * getInstance lazily creates one shared table. Each getSupportFunctions call re-reads the model
 * name through Environment and clears the flags. It then sets them in a run of separate if blocks
 * and copies them into a new array, in the order of the index constants. A name found in no list
 * gets an array of all false.
 */
package com.solronix.common;

import android.content.Context;
import android.util.Log;

import com.solronix.finemileagelog.Environment;

/**
 * 각 장비별 기능지원 실행 테이블 
 * @TID
 * @DEVNAME
 * @Function list
 *      MIRACAST = 0,     // 미라캐스트 기능
 *      TTS = 1,            // TTS 기능
 *      VOICE = 2,        // 음성인식 기능
 *      LANEWARN = 3,    // 차선이탈 기능 
 *      
 * @getSupportFunctions
 *      return boolean Array [Function list]
 *      
 * @getFunctionNum
 *      return number of functions      
 */

public class DeviceFunctionTable {
    /**
     * Log tag for the flag dump printed at the end of each getSupportFunctions call.
     */
    private static final String TAG = "DeviceFunctionTable";
    private Context mContext;
    private Environment mEnvironment;
    /**
     * Stays empty until the first getSupportFunctions call, then holds the last name read.
     */
    private String mCurrentDeviceName;
    
    // 장치명 선언
    public static final String DEVNAME_IQ_3D_5000 = "iQ 3D 5000";
    /**
     * These names are matched by exact, case-sensitive equals, so the spelling and spacing must
     * equal what Environment reports, e.g. "iQ 3D 5000 BLACK" and not "iQ 3D 5000 Black".
     */
    public static final String DEVNAME_IQ_3D_5000B = "iQ 3D 5000 BLACK";
    public static final String DEVNAME_IQ_3D_5000V = "iQ 3D 5000V";
    public static final String DEVNAME_JP_IQ_7000 = "iQ 7000";
    public static final String DEVNAME_BF550 = "BF550";
    public static final String DEVNAME_BF700 = "BF700";
    public static final String DEVNAME_G_1_0 = "G 1.0";
    public static final String DEVNAME_IQ_IOT_1_0V = "iQ IoT 1.0v";
    public static final String DEVNAME_IQ_3D_7000V = "iQ 3D 7000v";
    public static final String DEVNAME_TEST_MODEL = "TEST MODEL";
    public static final String DEVNAME_IQ_3D_9000V = "iQ 3D 9000V";
    public static final String DEVNAME_IQ_IOT_1_0 = "iQ IoT 1.0";
    public static final String DEVNAME_IQ_IOT_1_0BLACK = "iQ IoT 1.0 BLACK";
    public static final String DEVNAME_IQ_3D_9000 = "iQ 3D 9000";
    public static final String DEVNAME_IQ_3D_9000BLACK = "iQ 3D 9000 BLACK";
    public static final String DEVNAME_IQ_3D_3000 = "iQ 3D 3000";
    public static final String DEVNAME_IQ_3D_7000BLACK = "iQ 3D 7000 BLACK";
    public static final String DEVNAME_IQ_BLACK_3 = "iQ BLACK 3";                                 //IQ BLACK3 MAX
    public static final String DEVNAME_MON3 = "MON3";
    public static final String DEVNAME_IQ_3 = "iQ 3";                                                 //IQ 3
    public static final String DEVNAME_IQ_3S = "iQ 3S";                                               //IQ 3S
    public static final String DEVNAME_IQ_3D_HD300 = "iQ 3D HD300";                 //iQ 3D HD300
    public static final String DEVNAME_BFMAX = "BFMax";                                     // BF MAX
    public static final String DEVNAME_BF500G = "BF500G";
    public static final String DEVNAME_BF500 = "BF500";
    public static final String DEVNAME_BF300 = "BF300";
    
    /**
     * Working flags shared by every call on the shared instance; getSupportFunctions resets them
     * before use.
     */
    private boolean mIsSupport_Miracast = false;
    private boolean mIsSupport_TTS = false;
    private boolean mIsSupport_VOICE = false;
    private boolean mIsSupport_LANE_WARN = false;
    
    /**
     * Index constants are positions in the array from getSupportFunctions, so MIRACAST through
     * LANEWARN must stay 0..3 in the same order as the writes that fill it.
     */
    public static final int MIRACAST = 0;
    public static final int TTS = 1;
    public static final int VOICE = 2;
    public static final int LANEWARN = 3;
    /**
     * Length of the returned array; adding a feature index means raising this count and adding one
     * write at the end of getSupportFunctions.
     */
    private static final int mNumOfFunction = 4;   //0,1,2,3 기능 존재.
    private static DeviceFunctionTable instance;
    
    /**
     * Model codes kept as strings; getSupportFunctions matches by device name only and never reads
     * them.
     */
    public static final String TID_IQ_IOT_1_0V = "851";    //IQ IoT 1.0v
    public static final String TID_IQ_IOT_1_0BLACK = "852";           //iQ IoT 1.0 BLACK
    public static final String TID_IQ_IOT_1_0 = "853";           //iQ IoT 1.0 NORMAL
    
    public static final String TID_IQ_3D_7000V = "785";    //3D 7000V
    public static final String TID_IQ_3D_7000BLACK = "786";           //iQ 3D 7000 BLACK
    public static final String TID_IQ_3D_7000 = "787";           //iQ 3D 7000 NORMAL
    public static final String TID_BF550 = "788";  //BF550
    public static final String TID_IQ_3D_9000V = "789";    //9000V
    public static final String TID_IQ_3D_9000 = "791";           //iQ 3D 9000 NORMAL
    public static final String TID_JP_IQ_7000 = "793";  //iQ 7000
    public static final String TID_G_1_0 = "794";    //G1.0
    public static final String TID_BF700 = "795";  //BF700    
    public static final String TID_TEST_MODEL = "810";    //TEST MODE    
    public static final String TID_BFMAX = "857";           //BF MAX
    public static final String TID_MON3 = "865";          //MON3    
    public static final String TID_IQ_3 = "867";           //iQ 3
    public static final String TID_IQ_3S = "868";           //iQ 3S   
    public static final String TID_BF500G = "784";    //BF500G
    public static final String TID_IQ_BLACK_3 = "869";           //iQ BLACK3 MAX
    
    /**
     * Builds its own Environment from the given context; the device name is not read here but on
     * each getSupportFunctions call.
     */
    public DeviceFunctionTable(Context context){
        mContext = context;
        mCurrentDeviceName = "";
        
        mEnvironment = new Environment(context);
        
    }
    
    /**
     * Only the first call's context is used; later calls ignore their argument and return the same
     * instance.
     */
    public static DeviceFunctionTable getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceFunctionTable(context);
        }
        return instance;
    }
    
    public boolean[] getSupportFunctions()
    {
        //지원하는 기능의 수. Data boolean type 가변.  
        boolean[] mSupportItem = new boolean[mNumOfFunction];
        
        //현재 장비 모델명 읽기.
        mCurrentDeviceName = mEnvironment.getDefaultDeviceNAME();
        // The flags outlive a call, so without this reset a flag set for an earlier device name
        // would carry into the result for the next one.
        mIsSupport_Miracast = false;
        mIsSupport_TTS = false;
        mIsSupport_VOICE = false;
        mIsSupport_LANE_WARN = false;
        
        //기능정의 시작
        if(mCurrentDeviceName.equals(DEVNAME_IQ_3D_5000) ||               //iQ 3D 5000 일반            
            mCurrentDeviceName.equals(DEVNAME_IQ_3D_5000B) ||          // iQ 3D 5000 BLACK            
            mCurrentDeviceName.equals(DEVNAME_IQ_3D_5000V) ||          //iQ 3D 5000V
            mCurrentDeviceName.equals(DEVNAME_JP_IQ_7000) )              //iQ 7000
        {
            // 차선이탈 기능.
            mIsSupport_LANE_WARN = true;
            
            // Within the first list only 5000V also gets VOICE, so "iQ 3D 5000V" yields [false,
            // false, true, true] while "iQ 3D 5000" yields [false, false, false, true].
            if(mCurrentDeviceName.equals(DEVNAME_IQ_3D_5000V) )              //iQ 3D 5000V
            {
                mIsSupport_VOICE = true;                
            }
        }
        
        // The blocks are separate ifs rather than else-if, but no name appears in two lists, so at
        // most one block fires. "BF700" here yields [false, true, true, true].
        if(mCurrentDeviceName.equals(DEVNAME_BF500) ||              //BF500            
            mCurrentDeviceName.equals(DEVNAME_BF500G) ||            //BF500G            
            mCurrentDeviceName.equals(DEVNAME_BF550) ||              //BF550            
            mCurrentDeviceName.equals(DEVNAME_BF700) ||               //BF700            
            mCurrentDeviceName.equals(DEVNAME_G_1_0) ||               //G 1.0            
            mCurrentDeviceName.equals(DEVNAME_IQ_3D_7000V) ||    //3D 7000V          
            mCurrentDeviceName.equals(DEVNAME_IQ_IOT_1_0V) ||   //IQ IoT 1.0v
            mCurrentDeviceName.equals(DEVNAME_TEST_MODEL) )                     //TEST MODE           
        {
            mIsSupport_TTS = true;
            mIsSupport_VOICE = true;
            mIsSupport_LANE_WARN = true;            
        }
        
        // "iQ 3D 9000V" gets TTS and VOICE but no lane warning: [false, true, true, false].
        if(mCurrentDeviceName.equals(DEVNAME_IQ_3D_9000V) )    //9000V
        {
            mIsSupport_TTS = true;
            mIsSupport_VOICE = true;            
        }
        
        // These four models get TTS only, e.g. "iQ 3D 9000" yields [false, true, false, false].
        if(mCurrentDeviceName.equals(DEVNAME_IQ_3D_9000)   ||  //iQ 3D 9000 NORMAL
           mCurrentDeviceName.equals(DEVNAME_IQ_IOT_1_0) ||
            mCurrentDeviceName.equals(DEVNAME_IQ_IOT_1_0BLACK) ||
           mCurrentDeviceName.equals(DEVNAME_IQ_3D_9000BLACK) )
               mIsSupport_TTS = true;
        
        // The write order must follow the index constants; swapping two lines would silently swap
        // those features for every caller.
        int index = 0;
        mSupportItem[index++] = mIsSupport_Miracast; 
        mSupportItem[index++] = mIsSupport_TTS;
        mSupportItem[index++] = mIsSupport_VOICE;
        mSupportItem[index++] = mIsSupport_LANE_WARN;

        
        Log.i(TAG, "[getSupportFunctions] mCurrentDeviceName   = " + mCurrentDeviceName);        
        Log.i(TAG, "[getSupportFunctions] mIsSupport_Miracast  = " + mIsSupport_Miracast);
        Log.i(TAG, "[getSupportFunctions] mIsSupport_TTS       = " + mIsSupport_TTS);
        Log.i(TAG, "[getSupportFunctions] mIsSupport_VOICE     = " + mIsSupport_VOICE);
        Log.i(TAG, "[getSupportFunctions] mIsSupport_LANE_WARN = " + mIsSupport_LANE_WARN);
        
        // A fresh array on each call, so callers may change it without touching the table's own
        // flags.
        return mSupportItem;
    }
    
    /**
     * Always 4, whatever the device; the same count as the array length.
     */
    public int getFunctionNum()
    {
        //0,1,2,3 기능 존재.
        return mNumOfFunction;
    }
}
