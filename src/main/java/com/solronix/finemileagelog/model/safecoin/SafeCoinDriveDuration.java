/*
 * Serializable record of one day's driving minutes, split into highway and local-road minutes,
 * with its date string.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;

public class SafeCoinDriveDuration extends BaseJsonObject implements Serializable {
    private static final long serialVersionUID = 1L;
    public long highwayminute;
    public String drivedate;
    public long locroadminute;
}
