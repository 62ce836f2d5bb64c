/*
 * Holds one position fix both in degrees and in integer millionths of a degree, together with
 * uncertainty, altitude, a type code and a creation timestamp. Every constructor goes through one
 * of two init overloads, which range-check the coordinates and throw IllegalArgumentException when
 * they are out of range, so each constructed object reports isValid as true. Equality is based on
 * proximity, and distance, bearing and street address are computed through Android's Location and
 * Geocoder.
 */
package com.pririria.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class IntLocation {

    private double _altitude;
    private int _latitudeE6;
    private int _longitudeE6;
    private double _latitude;
    private double _longitude;
    private int _velocity;
    private int _heading;
    // 1: GPS
    private int _type = 1;
    private boolean _isValid = false;
    private long _timespan;
    private int _hUncertainty = 0;
    
	private boolean bHasSpeed = false;
	private boolean bHasBearing = false;
    
    /**
     * Float speed and bearing are set only through setSpeed and setBearing and are separate from
     * the int velocity and heading given to the constructors; hasSpeed and hasBearing reflect only
     * these float setters.
     */
    private float fSpeed = 0;
    private float fBearing = 0;

    public static final int NEAR_FACTOR = 20;	// in 1E-6 degrees
    public static final int FAR_FACTOR  = 10000;
    public static final int INVALID_INT_HEADING = 360000001;
    public static final int INVALID_INT_SPEED = -1; // speed > 0 means meaningful value.

    /**
     * The double forms take uncertainty before altitude while init takes altitude first; the int
     * forms below take altitude before uncertainty.
     */
    public IntLocation(double lat, double lng, int hUncert, int altitude, int type) {
        init(lat, lng, altitude, hUncert, INVALID_INT_SPEED, INVALID_INT_HEADING, type);
    }

    public IntLocation(double lat, double lng, int hUncert, int altitude, int speed, int heading) {
        init(lat, lng, altitude, hUncert, speed, heading, 1);
    }

    /**
     * The int forms take coordinates in millionths of a degree: 25033000 becomes 25.033.
     */
    public IntLocation(int lat, int lng, int altitude, int hUncert, int type) {
        init(lat, lng, altitude, hUncert, INVALID_INT_SPEED, INVALID_INT_HEADING, type);
    }

    public IntLocation(int lat, int lng, int altitude, int hUncert, int speed, int heading) {
        init(lat, lng, altitude, hUncert, speed, heading, 1);
    }

    private void init(int lat, int lng, int altitude, int hUncert, int speed, int heading, int type) {

        checkParam(lat, lng, "Invalid value");
        _isValid = true;
        _latitudeE6 = lat;
        _latitude = (double)_latitudeE6 / 1000000;
        _longitudeE6 = lng;
        _longitude = (double)_longitudeE6 / 1000000;
        _altitude = altitude;
        _velocity = speed;
        _heading = heading;
        _type = type;
        _hUncertainty = hUncert;
        
        // Creation time in milliseconds, which getAge measures against.
        _timespan = System.currentTimeMillis();
    }

    private void init(double lat, double lng, double altitude, int hUncert, int speed, int heading, int type) {

        // Casting truncates toward zero: 25.0330009 gives 25033000 and -0.0000005 gives 0, while
        // the double fields keep the exact input.
        int latitudeE6 = (int)(lat*1.0e6);
        int longitudeE6 = (int)(lng*1.0e6);

        checkParam(latitudeE6, longitudeE6, "Invalid value");
        _isValid = true;
        _latitude = lat;
        _latitudeE6 = latitudeE6;
        _longitude = lng;
        _longitudeE6 = longitudeE6;
        _altitude = altitude;
        _velocity = speed;
        _heading = heading;
        _type = type;
        _hUncertainty = hUncert;
        
        _timespan = System.currentTimeMillis();
    }
    
    public boolean isValid() {
        return _isValid;
    }
    
    
    /**
     * Rejecting out-of-range values keeps the E6 differences computed in equals within int range.
     */
    private void checkParam(int latE6, int lngE6, String msg)
    {
        //latitude and longitude range
        // -90 <= lat <= 90 && -180 <= lng < 180
        if( latE6 < -90 * 1000000 || latE6 > 90 * 1000000
                || lngE6 < -180 * 1000000 || lngE6 >= 180 * 1000000 ) {
            throw new IllegalArgumentException(msg + ":" + latE6 + "," + lngE6 );
        }
    }
    
    @Override
    public boolean equals(Object o) {
    	boolean bret = false;
    	
    	if (o instanceof IntLocation) {
    		IntLocation target = (IntLocation)o;
    	
    		// Two fixes are equal when both coordinate differences are under NEAR_FACTOR: 25033000
    		// against 25033019 matches, 25033020 does not. Because closeness chains, a equals b
    		// and b equals c need not give a equals c.
    		int latDis = Math.abs(target._latitudeE6 - this._latitudeE6);
    		int lngDis = Math.abs(target._longitudeE6 - this._longitudeE6);
    		if ( latDis < NEAR_FACTOR && lngDis < NEAR_FACTOR ) {
    			bret = true;
    		}
    	}
    	return bret;
    }

    public String getTypeName() {
        String typeName = "UNKNOWN";
        if (_type==1)
            typeName = "GPS";
        else if (_type==8)
            typeName = "CID-Rss";
        else if (_type==1048576)
            typeName = "WiFi";
        else if (_type==16)
            typeName = "LAC";
        else if (_type==32)
            typeName = "GOOGLE POS";

        return typeName;
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        this._type = type;
    }
    
    public int getLatitudeE6() {
        return _latitudeE6;
    }
    public int getLongitudeE6() {
        return _longitudeE6;
    }
    
    public double getLatitude() {
        return _latitude;
    }
    public double getLongitude() {
        return _longitude;
    }

    public double getAltitude() {
        return _altitude;
    }
    public int getVelocity() {
        return _velocity;
    }
    public int getHeading() {
        return _heading;
    }
    
    void setHUncertainty(int uncertainty) {
    	_hUncertainty = uncertainty;
    }
    
    public int getHUncertainty() {
    	return _hUncertainty;
    }
    
    public long getTimeSpan() {
    	return _timespan;
    }
    
    public void setTimespan(long timespan) {
    	_timespan = timespan;
    }
    
    //Return time period from location measurement, in milliseconds
    public long getAge() {
    	// Measured from the creation time or whatever setTimespan stored, so the result grows with
    	// each call.
    	return System.currentTimeMillis() - _timespan;
    }
    
    public void setAltitude(double altitude) {
        _altitude = altitude;   
    }

    public void setSpeed(float speed) {
    	// Only positive values set the flag; zero or a negative value clears it but is still
    	// stored in fSpeed.
    	if (speed>0)
    		bHasSpeed = true;
    	else
    		bHasSpeed = false;
        fSpeed = speed;
    }

    public void setBearing(float bearing) {
    	// Same rule as setSpeed: a bearing of exactly 0 degrees clears hasBearing.
    	if (bearing>0)
    		bHasBearing = true;
    	else
    		bHasBearing = false;
    	
        fBearing = bearing;
    }

    
    // get bearing in degrees towards dest
    public float bearingTo(IntLocation dest) {
        // Only latitude and longitude are copied, so altitude is ignored; Location.bearingTo
        // returns degrees east of true north on the WGS84 ellipsoid.
        Location loc1 = new Location("gps");
        Location loc2 = new Location("gps");

        loc1.setLatitude(getLatitude());
        loc1.setLongitude(getLongitude());

        loc2.setLatitude(dest.getLatitude());
        loc2.setLongitude(dest.getLongitude());

        return loc1.bearingTo(loc2);
    }

    // get distance between two points
    public float distanceTo(IntLocation dest) {
        Location loc1 = new Location("gps");
        Location loc2 = new Location("gps");

        loc1.setLatitude(getLatitude());
        loc1.setLongitude(getLongitude());

        loc2.setLatitude(dest.getLatitude());
        loc2.setLongitude(dest.getLongitude());

        // Location.distanceTo returns meters on the WGS84 ellipsoid, again ignoring altitude.
        return loc1.distanceTo(loc2);
    }

    // get address of this location
    public String getAddress(Context context) {
        // Results are localized for Taiwan; the lookup runs synchronously and may need the
        // network.
        Geocoder gc = new Geocoder(context, Locale.TAIWAN);
        String address = null;

        try
        {
            List<Address> addrs = gc.getFromLocation(this.getLatitude(), this.getLongitude(), 1);
            // Returns the first address line of the first match, or null when there is no match or
            // an IOException occurs.
            if (null!=addrs) {
                if (addrs.size()>0) {
                    Address addr = addrs.get(0);
                    address = addr.getAddressLine(0);
                }
            }
        }
        catch(IOException e)
        {
            // when exception occurs, return null string
        }

        return address;
    }

    public boolean hasSpeed() {
        return bHasSpeed;
    }

    public boolean hasBearing() {
        return bHasBearing;
    }

    public float getSpeed() {
        return fSpeed;
    }

    public float getBearing() {
        return fBearing;
    }
    
}
