/*
 * One drive log row: when the drive started, where it went, and how far and how long it lasted,
 * all kept as server strings. The constructor sets all five fields at once.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;

public class DriveLogData extends BaseJsonObject implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String date;
	public String time;
	public String dest;
	public String distance;
	public String drivtime;
	
	public DriveLogData(String date, String time, String dest, String distance, String drivtime) {
		this.date = date;
		this.time = time;
		this.dest = dest;
		this.distance = distance;
		this.drivtime = drivtime;
	}
}
