/*
 * Immutable destination value that passes between Android components as a Parcelable.
 * writeToParcel writes name, address, longitude and latitude, and CREATOR reads them back in
 * exactly that order through the constructor. The two sequences must therefore change together, or
 * fields would shift into the wrong slots.
 */
package com.solronix.send2navi.poi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 네비게이션에 보낼 목적지: 이름, 주소, 경도, 위도.
 */
public class POI implements Parcelable {

	private final String mstrName;
	private final String mstrAddress;
	private final double mdLongitude;
	private final double mdLatitude;

	public POI(String psName, String psAddr, double pdLongitude, double pdLatitude) {
		mstrName = psName;
		mstrAddress = psAddr;
		mdLongitude = pdLongitude;
		mdLatitude = pdLatitude;
	}

	public String getName() {
		return mstrName;
	}

	public String getAddress() {
		return mstrAddress;
	}

	public double getLongitude() {
		return mdLongitude;
	}

	public double getLatitude() {
		return mdLatitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mstrName);
		dest.writeString(mstrAddress);
		dest.writeDouble(mdLongitude);
		dest.writeDouble(mdLatitude);
	}

	public static final Parcelable.Creator<POI> CREATOR = new Parcelable.Creator<POI>() {
		@Override
		public POI createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the write order: two
			// strings, then longitude, then latitude.
			return new POI(in.readString(), in.readString(), in.readDouble(), in.readDouble());
		}

		@Override
		public POI[] newArray(int size) {
			return new POI[size];
		}
	};
}
