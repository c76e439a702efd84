/*
 * Formats a digit string, held from construction, into hyphen-separated groups chosen first by its
 * length and then by its first two characters. getParsedPhoneNum rebuilds the result on every call
 * and also keeps it in a field.
 */
package com.solronix.common;

import android.util.Log;

public class PhoneNumberParser {
	
	/**
	 * Source text. It must be non-null before getParsedPhoneNum runs, because that method calls
	 * length() on it.
	 */
	String mstrPhoneNum = "";
	String mstrParsedPhoneNum = "";
	
	public PhoneNumberParser( String strPhoneNum )
	{
		mstrPhoneNum = strPhoneNum;
	}
	
	public String getParsedPhoneNum()
	{
		int nSize = mstrPhoneNum.length();
		// Reset so that a repeated call does not append to the previous result.
		mstrParsedPhoneNum = "";
		Log.e("PhoneNumberParser", "[getParsedPhoneNum] size = " + nSize );
		if(nSize == 10 )
		{
			if( mstrPhoneNum.substring(0, 2).equals("01") )
			{
				mstrParsedPhoneNum += mstrPhoneNum.substring(0, 3);
				mstrParsedPhoneNum += "-";
				mstrParsedPhoneNum += mstrPhoneNum.substring(3, 6);
				mstrParsedPhoneNum += "-";
				mstrParsedPhoneNum += mstrPhoneNum.substring(6, nSize);	
			}
			else if( mstrPhoneNum.substring(0, 2).equals("02") )
			{
				// A "02" prefix keeps a two-character first group: "0212345678" becomes
				// "02-1234-5678".
				mstrParsedPhoneNum += mstrPhoneNum.substring(0, 2);
				mstrParsedPhoneNum += "-";
				mstrParsedPhoneNum += mstrPhoneNum.substring(2, 6);
				mstrParsedPhoneNum += "-";
				mstrParsedPhoneNum += mstrPhoneNum.substring(6, nSize);					
			}
			else
			{
				// Any other 10-character prefix splits 3-3-4, like the "01" case: "0311234567"
				// becomes "031-123-4567".
				mstrParsedPhoneNum += mstrPhoneNum.substring(0, 3);
				mstrParsedPhoneNum += "-";
				mstrParsedPhoneNum += mstrPhoneNum.substring(3, 6);
				mstrParsedPhoneNum += "-";
				mstrParsedPhoneNum += mstrPhoneNum.substring(6, nSize);				
			}				
		}
		else if(nSize == 11 )
		{
			Log.e("PhoneNumberParser", "[getParsedPhoneNum] 111");
			if( mstrPhoneNum.substring(0, 2).equals("01") )
			{
				Log.e("PhoneNumberParser", "[getParsedPhoneNum] 222");
				// Both 11-character branches split 3-4-4: "01012345678" becomes "010-1234-5678".
				mstrParsedPhoneNum += mstrPhoneNum.substring(0, 3);
				mstrParsedPhoneNum += "-";
				mstrParsedPhoneNum += mstrPhoneNum.substring(3, 7);
				mstrParsedPhoneNum += "-";
				mstrParsedPhoneNum += mstrPhoneNum.substring(7, nSize);			
				Log.e("PhoneNumberParser", "[getParsedPhoneNum] mstrParsedPhoneNum = " + mstrParsedPhoneNum);
			}
			else
			{
				mstrParsedPhoneNum += mstrPhoneNum.substring(0, 3);
				mstrParsedPhoneNum += "-";
				mstrParsedPhoneNum += mstrPhoneNum.substring(3, 7);
				mstrParsedPhoneNum += "-";
				mstrParsedPhoneNum += mstrPhoneNum.substring(7, nSize);				
			}			
		}
		else if( nSize == 8 )
		{
			// Eight characters split 4-4: "12345678" becomes "1234-5678".
			mstrParsedPhoneNum += mstrPhoneNum.substring(0, 4);
			mstrParsedPhoneNum += "-";
			mstrParsedPhoneNum += mstrPhoneNum.substring(4, nSize);			
		}
		else
		{
			// Any other length, including an empty string, is returned unchanged.
			mstrParsedPhoneNum = mstrPhoneNum;
		}

		Log.e("PhoneNumberParser", "[getParsedPhoneNum] return mstrParsedPhoneNum = " + mstrParsedPhoneNum );
		return mstrParsedPhoneNum;
	}

}
