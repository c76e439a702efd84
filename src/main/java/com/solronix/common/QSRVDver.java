package com.solronix.common;

import android.content.Context;

import com.solronix.finemileagelog.Environment;

public class QSRVDver {
	private static final String TAG = QSRVDver.class.getSimpleName();
	
	/**
	 * Versions are {major, minor, patch} in ascending order, for use with isSupport.
	 */
	public static final int arMEDIA_SURPPORT_VER[]  = {2, 0, 5};
	public static final int arSCHEDULE_SURPPORT_VER[]  = {2, 1, 0};
	public static final int arSF3_2014_12_VER[]  = {2, 2, 0};
	public static final int arSF3_2014_01_VER[] = {2, 3, 0};
	public static final int arSF3_2014_01_24_VER[] = {2, 4, 0};
	public static final int arSF3_2014_02_25_VER[] = {2, 5, 0};
	public static final int arSF3_2014_07_VER[] = {2, 6, 0};
	public static final int arSF3_2015_02_VER[] = {3, 0, 0};

	public static final int arSF3_2015_12_VER[] = {4, 0, 0};
	public static final int arSF3_2016_02_VER[] = {4, 5, 0};
	
	private Environment mEnvironment;
	private Context mContext = null;
	public QSRVDver(Context c)
	{
		mContext = c;
		mEnvironment = new Environment(mContext);
	}

	/**
	 * 기본 장치 버전을 int[3] 형태로 반환한다.
	 * @return 장치 버전, 버전 정보가 없으면 null
	 */
	public int[] getVersion()
	{
		int[] array3 = null;

		try {
			String sVer = mEnvironment.getDefaultDeviceVERSION();
			if(sVer == null) return array3;
			String[] sV = sVer.split("\\.");
			array3 = new int[3];
			array3[0] = 0; array3[1] = 0; array3[2] = 0;
			// Fields are parsed in order and parsing stops at the first failure: "2.1" gives {2,
			// 1, 0} and "2.x.3" gives {2, 0, 0}.
			try {
				array3[0] = Integer.parseInt(sV[0]);
				array3[1] = Integer.parseInt(sV[1]);
				array3[2] = Integer.parseInt(sV[2]);
			} catch(Exception e) {
				// 파싱에 실패한 자리는 0으로 남긴다
			}
			return array3;
		}
		catch(Exception e){
			return array3;
		}

	}

	/**
	 * 장치 버전이 넘어온 버전과 같거나 큰 경우 true 반환.
	 * @param verArray3 - 비교할 버전 값 int[3]  = {1, 0, 1} 형태 배열
	 * @return 버전 비교
	 */
	public boolean isSupport(int[] verArray3)
	{
		// 0 means larger and 1 equal, so this holds for newer-or-equal. A null device version
		// yields 3 and therefore false.
		if( array3Compare(getVersion(), verArray3) <= 1 )
			return true;
		else
			return false;
			
	}

	/**
	 * Returns 0 when src is greater, 1 when equal, 2 when smaller, and 3 when either array is null
	 * or too short. Compares major first, then minor, then patch.
	 */
	public int array3Compare(int[] src, int[] dec)
	{
		try{
			if( src[0] == dec[0] )
			{
				if( src[1] == dec[1] )
				{
					if( src[2] == dec[2] ) return 1; // equal
					else if(src[2] > dec[2]) return 0; // larger
					else return 2; // small
				}
				else if( src[1] > dec[1] ) return 0; // larger
				else return 2; // small
			}
			else if(src[0] > dec[0]) return 0; // larger
			else if(src[0] < dec[0]) return 2; // small			
		}catch(Exception e){}
		return 3;  // ERROR
		
	}

}
