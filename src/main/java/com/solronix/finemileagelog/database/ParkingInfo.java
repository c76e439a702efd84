/*
 * Copies the current row of a cursor into public fields describing a parking record: its address,
 * two image paths, a thumbnail, coordinates, creation time, a flag, and building, floor and zone
 * details. Any exception while reading stops the copying and leaves the fields not yet set at
 * their Java defaults.
 */
package com.solronix.finemileagelog.database;

import android.database.Cursor;

import java.util.Date;

public class ParkingInfo {

	public long id;
	public String addr;
	public String[] images;
	public String thumbnail;
	public double longitude;
	public double latitude;
	public Date time;
	public String newFlag;
	public String detail_buildingName;
	public int detail_floor;
	public String detail_zone;
	
	public ParkingInfo(Cursor c){
		// Two slots, filled from the IMAGE1 and IMAGE2 columns; the array is allocated before the
		// try so it exists even if reading fails.
		images = new String[2];
		try {

			id = c.getLong(c.getColumnIndex("_id"));
			addr = c.getString(c.getColumnIndex("ADDR"));
			images[0] = c.getString(c.getColumnIndex("IMAGE1"));
			images[1] = c.getString(c.getColumnIndex("IMAGE2"));
			thumbnail = c.getString(c.getColumnIndex("THUMBNAIL"));
			longitude = c.getDouble(c.getColumnIndex("LONGITUDE"));
			latitude = c.getDouble(c.getColumnIndex("LATITUDE"));
	    	// The stored date text is parsed with HistoryProvider's shared formatter; a parse
	    	// failure jumps to the catch and leaves newFlag and the detail fields unset.
	    	time = HistoryProvider.DATE_FORMAT.parse(c.getString(c.getColumnIndex("CREATE_DATE")));
	    	newFlag = c.getString(c.getColumnIndex("NEW_FLAG"));
			detail_buildingName = c.getString(c.getColumnIndex("DET_BUILDING"));
			detail_floor = c.getInt(c.getColumnIndex("DET_FLOOR"));
			detail_zone = c.getString(c.getColumnIndex("DET_ZONE"));
		}catch(Exception e){

		}
	}
}
