package com.pririria.location;

/**
 * The server's answer to a cell lookup. The rssi bounds are unsigned bytes, and an lRssiBound of
 * 0xff marks an answer made from the cell's area (LAC) alone.
 */
public class HxLocationResponse {
	public double latitude;
	public double longitude;
	
	/**
	 * Spread of the position, in metres.
	 */
	public int hAccuracy;
	public int lRssiBound;
	public int hRssiBound;
}
