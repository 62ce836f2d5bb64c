/*
 * Stand-in for Google Maps for Android (com.google.android.maps), the library that the phone provides and no
 * package registry serves. It keeps the members that DrivingLogger calls; it draws no map tiles.
 */
package com.google.android.maps;

/**
 * A point in microdegrees.
 */
public class GeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
