package com.pririria.app.DrivingLogger.api.request;

/**
 * One jam or police report near the driver, as the server lists it.
 */
public class Traffic {
	public double latitude;
	public double longitude;
	
	/**
	 * Seconds left before the report expires.
	 */
	public String exp_secs;
}
