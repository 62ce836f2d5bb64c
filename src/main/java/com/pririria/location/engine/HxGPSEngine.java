package com.pririria.location.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.pririria.location.HxLocationManager;
import com.pririria.location.IntLocation;

/**
 * Keeps the latest GPS fix. The last fix stays after updates stop; isValid tells whether it is
 * still fresh.
 */
public class HxGPSEngine implements LocationListener {
	private LocationManager mLocationManager;

	// Read from the collect and Wi-Fi threads too.
	private volatile IntLocation mLatestLocation = null;

	public HxGPSEngine(Context context) {
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Asks for a fix every second, whatever the distance moved. Call it on a thread with a Looper.
	 */
	public void start() {
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
	}

	public void stop() {
		mLocationManager.removeUpdates(this);
	}

	/**
	 * Returns null before the first fix.
	 */
	public IntLocation getLatestLocation() {
		return mLatestLocation;
	}

	/**
	 * True while the last fix is younger than HxLocationManager.GPS_TIMEOUT.
	 */
	public boolean isValid() {
		IntLocation location = mLatestLocation;
		return location != null && location.getAge() < HxLocationManager.GPS_TIMEOUT;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The constructor takes whole metres, m/s and microdegrees of heading, so the setters keep
		// the exact altitude, speed and bearing.
		IntLocation fix = new IntLocation(location.getLatitude(), location.getLongitude(), (int)location.getAccuracy(),
				(int)location.getAltitude(), (int)location.getSpeed(), (int)(location.getBearing() * 1000000));
		fix.setAltitude(location.getAltitude());
		fix.setSpeed(location.getSpeed());
		fix.setBearing(location.getBearing());
		mLatestLocation = fix;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
