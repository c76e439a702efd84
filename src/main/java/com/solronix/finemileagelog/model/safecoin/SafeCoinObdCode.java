/*
 * Splits a numeric diagnostic value into a two-bit category and a 14-bit value. It then renders
 * them as a category label and a code string, the value as four hex digits with a letter prefix.
 */
package com.solronix.finemileagelog.model.safecoin;

import android.util.Log;

import java.io.Serializable;

public class SafeCoinObdCode implements Serializable{
	private static final long serialVersionUID = 1L;
	public String mErrValue;
	public int mErrCode;
	public SafeCoinObdCode(int dtcValue){
		sortDiagCode(dtcValue);
	}

	/**
	 * Only the low 16 bits are used. Bits 15-14 become mErrCode (0-3), and bits 13-0 become
	 * mErrValue as four uppercase hex digits. Example: 0x4123 gives code 1 and value "0123", so
	 * getCodeValue returns C0123; 0x1C123 is treated as 0xC123 and gives code 3.
	 */
	public void sortDiagCode(int dtcValue){
		int		digit			= 0;
		int		value			= 0;

		digit	= 0xffff & dtcValue;
		byte code	= (byte)((digit & 0xc000) >> 14);
		value	= (digit & 0x3fff);

		String dtcCode	= String.format("%04X", value);
		String codeHex	= String.format("%04X", code);

		Log.v("DTC", "Digit = " + dtcValue + ", dtcValue == " + dtcCode +  ", dtCode == " + codeHex);

		mErrValue	= dtcCode;
		mErrCode	= code;
	}

	/**
	 * mErrCode is public, so besides 0-3 from sortDiagCode it may hold 4-6 or any other value;
	 * each gets its own label or the fallback.
	 */
	public String getCodeDesc(){
		String resultDesc = "";
		if(mErrCode == 0)
			resultDesc = "파워트레인";
		else if(mErrCode == 1)
			resultDesc = "섀시";
		else if(mErrCode == 2)
			resultDesc = "바디";
		else if(mErrCode == 3)
			resultDesc = "네트워크 통신";
		else if(mErrCode == 4)
			resultDesc = "냉각수 온도 이상";
		else if(mErrCode == 5)
			resultDesc = "미션오일 온도 이상";
		else if(mErrCode == 6)
			resultDesc = "배터리 전압 이상";
		else
			resultDesc = "정의안됨";

		return resultDesc;
	}

	/**
	 * Categories 0-3 get the prefixes P, C, B and U, categories 4-6 give "-", and any other code
	 * returns the bare hex value.
	 */
	public String getCodeValue(){
		String resultValue = "";
		if(mErrCode == 0)//파워트레인
			resultValue = "P" + mErrValue;
		else if(mErrCode == 1)//섀시
			resultValue = "C" + mErrValue;
		else if(mErrCode == 2)//바디
			resultValue = "B" + mErrValue;
		else if(mErrCode == 3)//네트워크 통신
			resultValue = "U" + mErrValue;
		else if(mErrCode == 4)//냉각수 온도 이상
			resultValue = "-";
		else if(mErrCode == 5)//미션오일 온도 이상
			resultValue = "-";
		else if(mErrCode == 6)//배터리 전압 이상
			resultValue = "-";
		else
			resultValue = mErrValue;

		return resultValue;
	}
}
