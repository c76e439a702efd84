/*
 * One scheduled destination from the REQF106 response; the fields start as empty strings, so keys
 * missing from the JSON read as "" rather than null.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;

public class SafeCoinScheduledDstCheck extends BaseJsonObject implements Serializable{
    
    private static final long serialVersionUID = 1L;

    public String RKEY = "";
    public String POI_NAME = "";
    public String LAT = "";
    public String LON = "";
    public String BEGIN_DATETIME = "";
    public String END_DATETIME = "";
    
}
