package com.solronix.send2navi.poi;

import android.annotation.SuppressLint;

/**
 * Lint's ParcelCreator check is silenced here, so this subclass does not declare a CREATOR of its
 * own.
 */
@SuppressLint("ParcelCreator")
public class POI_DB extends POI {
    
    /**
     * 로컬 DB 테이블 PK
     */
    private String mstrId;

    /**
     * POI 생성자
     *
     * @param psName
     * @param psAddr
     * @param pdGpsX
     * @param pdGpsY
     */
    public POI_DB(String psName, String psAddr, double pdGpsX, double pdGpsY) {
        // This constructor leaves the local DB key null until setID is called.
        super(psName, psAddr, pdGpsX, pdGpsY);
    }

    /**
     * POI 생성자
     *
     * @param psId
     * @param psName
     * @param psAddr
     * @param pdGpsX
     * @param pdGpsY
     */
    public POI_DB(String psId, String psName, String psAddr, double pdGpsX, double pdGpsY) {
        super(psName, psAddr, pdGpsX, pdGpsY);

        this.mstrId = psId;
    }

    /**
     * 로컬 DB 테이블 PK 리턴
     * @return
     */
    public String getID() {
        // Returns null for objects built with the four-argument constructor and never given an ID.
        return mstrId;
    }

    /**
     * 로컬 DB 테이블 PK 설정
     * @param psId
     */
    public void setID(String psId) {
    	this.mstrId = psId;
    }
}
