/*
 * Holds one drivedate's two distance totals as long values: highwaydistance and locroaddistance.
 * The public field names are the JSON keys used to fill them.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;

// 고속도로, 시내도로 주행 거리 정보
public class SafeCoinDriveDistance extends BaseJsonObject  implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String drivedate;
	public long highwaydistance;
	public long locroaddistance;
}
