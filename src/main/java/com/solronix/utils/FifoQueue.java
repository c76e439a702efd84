package com.solronix.utils;

import android.util.Log;

/**
 * Fixed-size int window. Index 0 holds the oldest value and index mnMax-1 the newest.
 */
public class FifoQueue {
	private static final String TAG = FifoQueue.class.getSimpleName();
	public static final int TYPE_INTEGER = 0;
	private int[] marInt;

	private int mnMax;
	private int mnType;

	/**
	 * @param pnMax 크기
	 * @param pnType 데이터 타입( TYPE_INTEGER )
	 */
	public FifoQueue(int pnMax, int pnType) {
		mnMax = pnMax;

		if (pnType == TYPE_INTEGER) {
			mnType = TYPE_INTEGER;
			// Only TYPE_INTEGER allocates storage. Any other type code leaves marInt null.
			marInt = new int[pnMax];
		}
	}

	/**
	 * 데이터 삽입
	 * 
	 * @param pnValue
	 */
	public void put(int pnValue) {
		// Shifts everything left by one and drops index 0. Example: with max 3, [1,2,3] after
		// put(4) becomes [2,3,4]. Each insert costs O(mnMax).
		for (int i=0; i<mnMax-1; i++) {
			marInt[i] = marInt[i+1];
		}
		marInt[mnMax-1] = pnValue;
	}

	/**
	 * @param pnIndex
	 * @return pnIndex 번째 데이터 리턴
	 */
	public int get(int pnIndex) {
		return marInt[pnIndex];
	}

	/**
	 * 해당 값이 존재하는지 비교
	 * 
	 * @param pnValue 값
	 * @return 비교 결과
	 */
	public boolean has(int pnValue) {
		for (int i=0; i<mnMax; i++) {
			if (marInt[i] == pnValue) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 큐가 비었는지의 여부
	 */
	public boolean isEmpty() {
		// Zero doubles as an empty slot, so a queue holding only 0 values reports empty.
		for (int i=0; i<mnMax;i++) {
			if (marInt[i] != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @param pnValue 모든 데이터를 해당 값으로 셋팅
	 */
	public void fill(int pnValue) {
		for (int i=0; i<mnMax;i++) {
			marInt[i] = pnValue;
		}
	}
	
	public void printAll() {
		if (mnType == TYPE_INTEGER) {
			for (int i=0; i<mnMax;i++) {
				Log.i(TAG, "marInt["+i+"] :" + marInt[i]);
			}
		}
	}
	
}
