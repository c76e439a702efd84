/*
 * Static helpers with no shared state. They cover conversion between hex text and bytes and
 * byte-order swaps for primitives. They append text to a file in external storage. They wrap
 * Android services for Wi-Fi, the hotspot, Bluetooth, connectivity, the home screen, broadcasts
 * and URL viewing. The changeByteOrder overloads build wider swaps from narrower ones.
 */
package com.solronix.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class FineUtil {
    private static final String TAG = "FineUtil";

    public static byte[] hexToByteArray(String data){
        int byteDataLength;

        if(data == null || data.length() == 0)
            return null;

        // Two hex digits per byte; length/2 rounds down, so an odd-length string drops its last
        // character. Null or empty input returns null.
        byteDataLength = data.length() / 2;
        byte[] bytedata = new byte[ byteDataLength];

        for ( int i = 0; i < bytedata.length; i++) {
            int index = i * 2;
            // Parses as base 16 and keeps the low 8 bits, so "1aff" gives {0x1a, (byte)0xff = -1}.
            // A non-hex pair throws NumberFormatException.
            int j = Integer.parseInt(data.substring(index, index+2), 16);
            bytedata[i] = (byte) j;
        }
        return bytedata;
    }

    /**
     * 입력된 바이트 어레이를 Hex String으로 변환한다.
     *
     * @param ba
     * @param len
     * @return
     */
    public static String byteArrayToHex(byte[] ba, int len) {

        if (ba == null) {
            Log.e(TAG, "[byteArrayToHex] ba = null ");
            return null;
        }
        else if (ba.length == 0) {
            Log.e(TAG, "[byteArrayToHex] ba.length = 0 ");
            return null;
        }

        String hex;
        // Precondition: len must not exceed ba.length, or indexing throws. Output looks like
        // "0x1a,0xff".
        StringBuffer sb = new StringBuffer(len * 2);
        for (int x = 0; x < len; x++) {
            // Masking with 0xFF turns negative bytes into 0..255. The added "0" plus taking the
            // last two characters pads to two digits: 10 becomes "0a", while 255 becomes "0ff" and
            // then "ff".
            hex = "0" + Integer.toHexString(0xFF & ba[x]);
            if( x == 0 ) sb.append("0x" + hex.substring(hex.length()-2));
            else sb.append(",0x" + hex.substring(hex.length()-2));
        }
        return sb.toString();
    }

    /**
     * The same format as the len overload, but over the whole array.
     */
    public static String byteArrayToHex(byte[] ba) {

        if (ba == null) {
            Log.e(TAG, "[byteArrayToHex] ba = null ");
            return null;
        }
        else if (ba.length == 0) {
            Log.e(TAG, "[byteArrayToHex] ba.length = 0 ");
            return null;
        }

        String hex;
        int len = ba.length;
        StringBuffer sb = new StringBuffer(len * 2);
        for (int x = 0; x < len; x++) {
            hex = "0" + Integer.toHexString(0xFF & ba[x]);
            if( x == 0 ) sb.append("0x" + hex.substring(hex.length()-2));
            else sb.append(",0x" + hex.substring(hex.length()-2));
        }
        return sb.toString();
    }

    /**
     * Formats one byte with the same padding, e.g. 10 becomes "0x0a".
     */
    public static String byteToHex(byte b) {
        StringBuffer sb = new StringBuffer(2);
        String hex;
        hex = "0" + Integer.toHexString(0xFF & b);
        sb.append("0x" + hex.substring(hex.length()-2));

        return sb.toString();
    }

    public static int changeByteOrder(int value)
    {
    	// Swaps the bytes inside each 16-bit half, then swaps the halves. For 0x12345678, the low
    	// half 0x5678 becomes 0x7856 and moves up, and the high half becomes 0x3412 below it,
    	// giving 0x78563412.
    	return (changeByteOrder((short)value) << 16 ) | (changeByteOrder((short)(value >> 16)) & 0xFFFF);
    }

    public static char changeByteOrder(char value)
    {
        // Moves the low byte up and the high byte down; the char cast drops the bits above 16.
        return (char) (((value << 8) | ((value >> 8) & 0xFF)));
    }

    public static short changeByteOrder(short value)
    {
        // A short is sign-extended when shifted, so the 0xFF mask keeps only the old high byte:
        // 0x1234 becomes 0x3412.
        return (short) (((value << 8) | ((value >> 8) & 0xFF)));
    }

    public static long changeByteOrder(long value)
    {
    	// The swapped low 32 bits become the high half; the mask stops sign extension of the other
    	// half from overwriting them.
    	long temp = changeByteOrder((int)value);
    	return (temp << 32 ) | (changeByteOrder((int)(value >> 32)) & 0xFFFFFFFFL);
    }

    public  static float changeByteOrder(float value)
    {
    	// Works on the raw bit pattern, so the float's bytes are reversed exactly, NaN payloads
    	// included.
    	return Float.intBitsToFloat(changeByteOrder(Float.floatToRawIntBits(value)));
    }
    public  static double changeByteOrder(double value)
    {
        return Double.longBitsToDouble(changeByteOrder(Double.doubleToRawLongBits(value)));
    }

    public static void logFile( String body ) {

    	// Appends to FineDrive.txt at the root of external storage.
    	String path = Environment.getExternalStorageDirectory()
    			.getAbsolutePath() + "/FineDrive.txt";
    	// Uses the platform default charset and adds no line break, so callers must add their own
    	// separators.
    	byte[] data = body.getBytes();

    	try {
            // Opened in append mode and closed by try-with-resources; an IOException is only
            // printed, never passed to the caller.
            try (FileOutputStream fos = new FileOutputStream(path,true)) {
                fos.write(data);
            }

    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    	}
    }

    /**
     * 입력된 문자열(str)내에 숫자가 포함되어 있는지 검사한다
     *
     * @param str
     * @return 수자:TRUE
     *         문자:FALSE
     */
	 public static boolean isNumeric(String str){

	     // True if any character is a digit, not only when the whole string is numeric: "ab3"
	     // gives true and "" gives false. str must not be null. Character.isDigit also accepts
	     // non-ASCII digits.
	     for(char c : str.toCharArray())
	     {
	         if(Character.isDigit(c))
	         {
	        	 return true;
	         }
	     }

	     return false;
	 }

	/**
	 * 와이파이 켜고 끄기
	 *
	 * @param context
	 * @param isTurnToOn 켜기/끄기 설정
	 */
	public static void turnOnOffWifi(Context context, boolean isTurnToOn){

		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// The result is logged but not returned, so callers cannot tell whether the change was
		// accepted.
		boolean ret = wifi.setWifiEnabled(isTurnToOn);

		Log.e(TAG,"##### [turnOnOffWifi] isTurnToOn: " + isTurnToOn + ", ret : " + ret + " #####");
	}

	public static boolean turnOnOffWifiAP(Context ctx, boolean bEnable)
	{
		WifiManager wifim = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		try
		{
			// The hotspot method is looked up by reflection. A missing method, an access error or
			// an exception inside the call (wrapped as InvocationTargetException) is caught and
			// gives false.
			Method m = wifim.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);

			// 호출 결과와 관계없이 예외가 없으면 성공으로 처리
			m.invoke(wifim, null, bEnable);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * home button  이벤트 발생
	 *
	 * @param context
	 */
	public static void performHomeBtn(Context context){
		Intent i = new Intent();
		i.setAction("android.intent.action.MAIN");
		i.addCategory("android.intent.category.HOME");
		// NEW_TASK is required when the context is not an Activity; the intent brings the launcher
		// to the front.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT
				| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(i);
	}


	public static void sleep(int msec){
		try {
			// An interrupt ends the wait early and is only printed, so the caller cannot tell that
			// the sleep was cut short.
			Thread.sleep(msec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean setBluetooth(boolean enable) {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// Returns true without any call when the adapter is already in the requested state;
		// otherwise it returns what enable or disable reports.
		boolean isEnabled = bt.isEnabled();
		if (enable && !isEnabled) {
			return bt.enable();
		}
		else if(!enable && isEnabled) {
			return bt.disable();
		}
		return true;
	}

	public static void openURL(Context ctx, String url) throws Exception {
		// startActivity throws ActivityNotFoundException when no app can open the URI; the throws
		// clause leaves handling to the caller.
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		ctx.startActivity(intent);
	}

	/**
	 * 지정한 action 으로 BroadCast 이벤트를 전송한다.
	 *
	 * @param context
	 * @param action
	 */
	public static void sendBR(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setAction(action);
		// A null context sends nothing and gives no sign of it.
		if (context != null) {
			context.sendBroadcast(intent);
		}
	}

	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// A null NetworkInfo means no active network, so the result is false.
		if(info != null && info.isConnected()) {
			return true;
		}

		return false;
	}

}
