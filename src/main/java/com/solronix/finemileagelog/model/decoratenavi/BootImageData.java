/*
 * Describes the boot image a device reports, as a key, size, time and type, for Gson to fill from
 * JSON.
 */
package com.solronix.finemileagelog.model.decoratenavi;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;

public class BootImageData extends BaseJsonObject implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String imgkey;
	public int imgsize;
	public String time;
	public int type;
}
