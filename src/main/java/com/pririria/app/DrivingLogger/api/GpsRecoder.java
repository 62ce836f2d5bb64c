package com.pririria.app.DrivingLogger.api;

import android.content.Context;

import com.pririria.app.DrivingLogger.api.request.Request;
import com.pririria.location.HxLocationManager;
import com.pririria.location.IntLocation;
import com.pririria.util.worker.Worker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the route while a video is recorded and saves it as a "path" file that ShowPath reads.
 */
public class GpsRecoder {
	private HxLocationManager mLocationManager;
	/**
	 * Non-null while started. The worker's last round may run after stop(), so it logs only
	 * while this is set.
	 */
	private Worker mWorker;
	private List<IntLocation> mPoints = new ArrayList<IntLocation>();
	private long mStartTime;
	/**
	 * Set when routes go to the server as they are saved.
	 */
	private Context mUploadContext;

	public GpsRecoder(HxLocationManager locationManager) {
		mLocationManager = locationManager;
	}

	/**
	 * A context turns automatic upload on, and null turns it off.
	 */
	public synchronized void enableAutoUpload(Context ctx) {
		mUploadContext = ctx;
	}

	/**
	 * Logs the GPS fix once a second until stop().
	 */
	public synchronized void start() {
		mPoints = new ArrayList<IntLocation>();
		mStartTime = System.currentTimeMillis();
		mWorker = new Worker() {
			@Override
			public void process() {
				logLocation();
			}
		};
		mWorker.setInterval(1000);
		mWorker.start();
	}

	private synchronized void logLocation() {
		if (mWorker != null && mLocationManager.getGpsIsValid()) {
			mPoints.add(mLocationManager.getGpsLocation());
		}
	}

	/**
	 * Saves the route, when it has points, as JSON arrays x, y, z and t (latitude, longitude,
	 * altitude and time in ms), and uploads it when automatic upload is on and an account is
	 * stored.
	 */
	public synchronized void stop() {
		if (mWorker == null) {
			return;
		}
		mWorker.stop();
		mWorker = null;
		if (mPoints.isEmpty()) {
			return;
		}

		final String route;
		try {
			JSONArray x = new JSONArray();
			JSONArray y = new JSONArray();
			JSONArray z = new JSONArray();
			JSONArray t = new JSONArray();
			for (IntLocation loc : mPoints) {
				x.put(loc.getLatitude());
				y.put(loc.getLongitude());
				z.put(loc.getAltitude());
				t.put(loc.getTimeSpan());
			}
			JSONObject o = new JSONObject();
			o.put("x", x);
			o.put("y", y);
			o.put("z", z);
			o.put("t", t);
			route = o.toString();
		} catch (JSONException e) {
			return;
		}

		final String name = FileManager.getTimeName(mStartTime) + ".json";
		File file = FileManager.getFile("path", name);
		try {
			FileWriter writer = new FileWriter(file);
			writer.write(route);
			writer.close();
		} catch (IOException e) {
			return;
		}

		if (mUploadContext != null && MyPreference.hasUser(mUploadContext)) {
			final String user = MyPreference.getUserName(mUploadContext);
			final String password = MyPreference.getPassWord(mUploadContext);
			// Runs off the caller's thread, since stop() is called from the UI thread.
			new Thread() {
				public void run() {
					Request.uploadRoute(user, password, name, route);
				}
			}.start();
		}
	}
}
