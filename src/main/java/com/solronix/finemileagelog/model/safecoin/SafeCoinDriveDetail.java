/*
 * Model for one driving event record, filled from JSON, together with static helpers that read
 * lists of them. DriveEvent links each event code to its label. getDriveGrade and getRoadAttr turn
 * numeric codes into display text. The getCount methods count how many records match given events
 * or a drive type.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;
import java.util.List;

/**
 * 운전 상세 정보 
 *
 */
public class SafeCoinDriveDetail extends BaseJsonObject implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Deprecated
	public int mission;
	@Deprecated
	public int maxspeed;
	@Deprecated
	public int minspeed;
	@Deprecated
	public int drivegrade;
	
	public int roadattr;
	public int avgspeed;
	public int eventtype;
	public int drivetype;
	public int distance;
	public int maxaccel;
	public String datetime;
	
	/**
	 * Each constant pairs a display title with the numeric code found in eventtype. The codes fall
	 * in the ranges 110–210 and 310–350.
	 */
	public enum DriveEvent {
		RapidStart("급출발", 110),
		RapidStop("급정지", 120),
		RapidUp("급가속", 130),
		RapidDown("급감속", 140),
		OverSpeed("과속", 150),
		SafeStart("안전출발", 160),
		SafeStop("안전정지", 170),
		SafeUp("안전가속", 180),
		SafeDown("안전감속", 190),
		GoodSpeed("속도준수", 200),
		Idle("공회전", 210),
		NormalStart("보통출발", 310),
		NormalStop("보통정지", 320),
		NormalUp("보통가속", 330),
		NormalDown("보통감속", 340),
		NormalSpeed("보통과속", 350);
		
		private DriveEvent(String title, int value) {
			this.title = title;
			this.value = value;
		}
		/**
		 * Linear scan over all constants: getTitle(150) gives "과속", and a code with no constant,
		 * such as 999, gives "".
		 */
		public static String getTitle(int value) {
			for (DriveEvent i : DriveEvent.values()) {
				if (i.value == value) {
					return i.title;
				}
			}
			return "";
		}
		public String title;
		public int value;
	}
	
	/**
	 * 1, 2 and 3 map to "A", "B" and "C"; any other value gives "".
	 */
	public static String getDriveGrade(int gradeValue) {
		String driveGrade = "";
		
		switch (gradeValue) {
		case 1:
			driveGrade = "A";
			break;
		case 2:
			driveGrade = "B";
			break;
		case 3:
			driveGrade = "C";
			break;
		}
		return driveGrade;
	}
	
	/**
	 * Only 0 and 1 have labels; any other value gives "".
	 */
	public static String getRoadAttr(int roadAttrValue) {
		String sDriveGrade = "";
		
		switch (roadAttrValue) {
		case 0:		// 시내도로
			sDriveGrade = "시내도로";
			break;
		case 1:		// 고속도로
			sDriveGrade = "고속도로";
			break;
		}
		return sDriveGrade;
	}
	
	/**
	 * A call with exactly one event picks this overload, because Java prefers fixed arity over
	 * varargs.
	 */
	public static int getCount(List<SafeCoinDriveDetail> details, DriveEvent event) {
		if (details == null || details.size() == 0)
			return 0;
		int total = 0;
		for (SafeCoinDriveDetail item : details) {
			if (item.eventtype == event.value)
				total++;
		}
		
		return total;
	}
	
	/**
	 * Each record is checked against every listed event, so an event passed twice counts its
	 * records twice. For records coded 110, 120 and 110, asking for RapidStart and RapidStop gives
	 * 3.
	 */
	public static int getCount(List<SafeCoinDriveDetail> details, DriveEvent... events) {
		if (details == null || details.size() == 0)
			return 0;
		
		int total = 0;
		for (SafeCoinDriveDetail item : details) {
			for (DriveEvent event : events) {
				if (item.eventtype == event.value)
					total++;
			}
		}
		
		return total;
	}
	
	// 주어진 운전 스타일(drivetype)의 건수
	public static int getCountByDriveType(List<SafeCoinDriveDetail> details, int driveType) {
		if (details == null || details.size() == 0)
			return 0;
		int total = 0;
		for (SafeCoinDriveDetail item : details) {
			if (item.drivetype == driveType)
				total++;
		}
		
		return total;
	}
	
}
