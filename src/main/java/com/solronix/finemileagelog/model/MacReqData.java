/*
 * Serializable record of bssid, model name, socket version and date that prints itself as JSON.
 */
package com.solronix.finemileagelog.model;

import java.io.Serializable;

public class MacReqData extends BaseJsonObject implements Serializable {

	public String bssid;
	public String modelname;
	public String sockver;
	public String date;

}
