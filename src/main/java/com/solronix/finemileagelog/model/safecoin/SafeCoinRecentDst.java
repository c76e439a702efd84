/*
 * One recent destination from the REQA003 response, filled by Gson by field name; coordinates and
 * the date stay as the strings the server sends.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;

public class SafeCoinRecentDst extends BaseJsonObject implements Serializable{
    
    public String address;
    public String poi_name;
    public String latitude;
    public String longitude;
    public String yearmonthday;
    private static final long serialVersionUID = 1L;

}
