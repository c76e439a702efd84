/*
 * Holds one day's average speeds, split between highway and local roads, as Gson fills them from
 * JSON keys.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;

public class SafeCoinAvgSpeed extends BaseJsonObject implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String drivedate;
	public int highwayavgspeed;
	public int locroadavgspeed;
}
