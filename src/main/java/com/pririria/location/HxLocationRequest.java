package com.pririria.location;

import org.json.JSONObject;

import com.pririria.net.HxServiceRequest;

/**
 * Asks the server where a cell is, from the samples collected for it.
 */
public class HxLocationRequest extends HxServiceRequest {

	/**
	 * @param cellHex the cell identity from Cellinfo.getHexString()
	 * @param useTest true to send the request to the test service
	 */
	public HxLocationRequest(String cellHex, boolean useTest) {
		super("location", "lookup");
		addParam("cell", cellHex);
		if (useTest) {
			setUseTestService();
		}
	}

	/**
	 * The position found, or null when there was no answer or the server knows nothing of the
	 * cell, which it tells with an empty reply.
	 */
	public HxLocationResponse getResult() {
		JSONObject reply = getResponse();
		if (reply == null || !reply.has("latitude")) {
			return null;
		}
		HxLocationResponse result = new HxLocationResponse();
		result.latitude = reply.optDouble("latitude");
		result.longitude = reply.optDouble("longitude");
		result.hAccuracy = reply.optInt("hAccuracy");
		result.lRssiBound = reply.optInt("lRssiBound");
		result.hRssiBound = reply.optInt("hRssiBound");
		return result;
	}
}
