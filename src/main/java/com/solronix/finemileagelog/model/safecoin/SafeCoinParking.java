/*
 * Serializable record of one parking place: lat and lon held as strings, plus an address and a
 * datetime string.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;

public class SafeCoinParking extends BaseJsonObject implements Serializable {
    public String lat;
    public String lon;
    public String address;
    public String datetime;
}
