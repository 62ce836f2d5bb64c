package com.pririria.app.DrivingLogger.api.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pririria.net.HxServiceRequest;

/**
 * Sends jam and police reports and keeps the latest reports fetched near the driver.
 */
public class TrafficRequest {
	
	private static volatile Traffic[] mTrafficJam;
	private static volatile Traffic[] mPolice;

	public static void requestTrafficJam(double lat, double lon, int radius) {
		mTrafficJam = fetch("jam", lat, lon, radius, mTrafficJam);
	}

	public static void requestPolice(double lat, double lon, int radius) {
		mPolice = fetch("police", lat, lon, radius, mPolice);
	}

	/**
	 * The same array object comes back while the fetched reports stay the same, since
	 * DrivingLogger compares by reference to decide whether to alert.
	 */
	public static Traffic[] getTrafficJam() {
		return mTrafficJam;
	}

	public static Traffic[] getPolice() {
		return mPolice;
	}

	public static void clear() {
		mTrafficJam = null;
		mPolice = null;
	}

	public static boolean sendReport(String lat, String lon) {
		return report("jam", lat, lon);
	}

	public static boolean sendPoliceReport(String lat, String lon) {
		return report("police", lat, lon);
	}

	private static boolean report(String type, String lat, String lon) {
		HxServiceRequest request = new HxServiceRequest("traffic", "report") {};
		request.addParam("type", type);
		request.addParam("lat", lat);
		request.addParam("lon", lon);
		return Request.isOk(Request.call(request));
	}

	/**
	 * Returns the reports within radius metres of the point. Without an answer the old array
	 * stays; when the reports are at the same positions, the old array stays too, with its
	 * seconds left brought up to date.
	 */
	private static Traffic[] fetch(String type, double lat, double lon, int radius, Traffic[] old) {
		HxServiceRequest request = new HxServiceRequest("traffic", "nearby") {};
		request.addParam("type", type);
		request.addParam("lat", String.valueOf(lat));
		request.addParam("lon", String.valueOf(lon));
		request.addParam("radius", String.valueOf(radius));
		JSONObject reply = Request.call(request);
		if (reply == null) {
			return old;
		}
		try {
			JSONArray reports = reply.getJSONArray("reports");
			Traffic[] traffics = new Traffic[reports.length()];
			for (int i = 0; i < traffics.length; i++) {
				JSONObject report = reports.getJSONObject(i);
				traffics[i] = new Traffic();
				traffics[i].latitude = report.getDouble("latitude");
				traffics[i].longitude = report.getDouble("longitude");
				traffics[i].exp_secs = report.getString("exp_secs");
			}
			if (samePositions(old, traffics)) {
				for (int i = 0; i < old.length; i++) {
					old[i].exp_secs = traffics[i].exp_secs;
				}
				return old;
			}
			return traffics;
		} catch (JSONException e) {
			return old;
		}
	}

	private static boolean samePositions(Traffic[] old, Traffic[] traffics) {
		if (old == null || old.length != traffics.length) {
			return false;
		}
		for (int i = 0; i < old.length; i++) {
			if (old[i].latitude != traffics[i].latitude || old[i].longitude != traffics[i].longitude) {
				return false;
			}
		}
		return true;
	}
}
