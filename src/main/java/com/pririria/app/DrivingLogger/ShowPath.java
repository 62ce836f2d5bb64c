/*
 * Draws a recorded route on a map, using a file name taken from the launching intent. loadJson
 * reads that route file's JSON into point, altitude and timestamp arrays. initMap adds one
 * PathOverlay per point, collects the route's bounding box, then zooms and centers on it. Start
 * and end markers are built once but only go on the map when the button toggles them on.
 */
package com.pririria.app.DrivingLogger;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.pririria.api.GoogleOverlayLib.MarkOverlay;
import com.pririria.api.GoogleOverlayLib.PathOverlay;
import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.MyViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPath extends MapActivity {
	private MapView mMapView;

	private Button mButtonShowIcon;
	
	/**
	 * Built in initMap and added or removed by the show-icon button; isShowIcon tracks whether
	 * they are currently on the map.
	 */
	private MarkOverlay mStartOverlay;
	private MarkOverlay mEndOverlay;
	
	private boolean isShowIcon = false;

	// Route file and its points
	private String mFileName;
	private GeoPoint mGeoPoints[];
	private int mAlt[];
	private long mTs[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_path);

		// Order matters: loadJson needs mFileName, and initMap needs both the map view from
		// initLayout and the points from loadJson.
		readBundle();
		initLayout();
		loadJson();
		initMap();
		mButtonShowIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Overlay> o = mMapView.getOverlays();
				if (isShowIcon) {
					isShowIcon = false;
					o.remove(mStartOverlay);
					o.remove(mEndOverlay);
					
					mButtonShowIcon.setText(getString(R.string.show_icon));
				} else {
					isShowIcon = true;
					o.add(mStartOverlay);
					o.add(mEndOverlay);
					mButtonShowIcon.setText(getString(R.string.hide_icon));
				}
				
				MapController mc = mMapView.getController();
				// Recentering reuses the bounding box stored by initMap.
				mc.setCenter(new GeoPoint((maxLat + minLat)/2, (maxLon + minLon)/2 ));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void readBundle() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Requires extras on the intent that hold the file name, keyed by the bundle_file_name
		// string.
		mFileName = bundle.getString(getString(R.string.bundle_file_name));
	}

	protected void initLayout() {
		mMapView = (MapView) findViewById(R.id.MapView_Map);
		mButtonShowIcon = (Button) findViewById(R.id.Button_ShowIcon);
		MyViews.setViewTouchListener(mButtonShowIcon, R.drawable.file_item_btn_click, R.drawable.file_item_btn);
		mMapView.setBuiltInZoomControls(true);
	}

	private void loadJson() {
		try {
			// Arrays x, y, z and t hold latitude, longitude, altitude and timestamp. Their length
			// is taken from x, and a shorter array or bad value throws, which leaves no points.
			String content = FileManager.readFile(this, FileManager.getFile("path", mFileName));
			JSONObject o = new JSONObject(content);
			JSONArray lats = o.getJSONArray("x");
			JSONArray lons = o.getJSONArray("y");
			JSONArray alt = o.getJSONArray("z");
			JSONArray ts = o.getJSONArray("t");
			int size = lats.length();
			mGeoPoints = new GeoPoint[size];
			mAlt = new int[size];
			mTs = new long[size];
			for (int i = 0; i < size; i++) {
				double lat = lats.getDouble(i);
				double lon = lons.getDouble(i);
				mAlt[i] = alt.getInt(i);
				mTs[i] = ts.getLong(i);
				// Converts degrees to microdegrees and truncates, so 35.6812369 becomes 35681236.
				mGeoPoints[i] = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
			}
		} catch (JSONException e) {
			// Only the point array is reset, so initMap sees an empty route.
			mGeoPoints = new GeoPoint[0];
		}
	}

	/**
	 * Bounding box in microdegrees, filled by initMap and reused by the show-icon button. A value
	 * of 0 counts as not yet set, and with no points all four stay 0.
	 */
	int minLat = 0;
	int maxLat = 0;
	int minLon = 0;
	int maxLon = 0;

	private void initMap() {
		// process path
		List<OverlayItem> itemStart = new ArrayList<OverlayItem>();
		List<OverlayItem> itemEnd = new ArrayList<OverlayItem>();
		int size = mGeoPoints.length;
		// gp2 starts at point 0, so the first segment runs from point 0 to itself and is drawn as
		// the start segment. A route without points draws none.
		GeoPoint gp2 = size > 0 ? mGeoPoints[0] : null;
		for (int i = 0; i < size;) {
			GeoPoint gp1 = gp2;
			gp2 = mGeoPoints[i];
			// Bounds are taken from gp2, so every point of the route, the last one included, is in them.
			int latE6 = gp2.getLatitudeE6();
			int lonE6 = gp2.getLongitudeE6();
			if (minLat > latE6 || minLat == 0) {
				minLat = latE6;
			}
			if (maxLat < latE6 || maxLat == 0) {
				maxLat = latE6;
			}
			if (minLon > lonE6 || minLon == 0) {
				minLon = lonE6;
			}
			if (maxLon < lonE6 || maxLon == 0) {
				maxLon = lonE6;
			}
			
			// 1 = start segment, 2 = middle segment, 3 = end segment
			int mode = 2;
			// With a single point this branch is taken, so that point gets a start mark and no end
			// mark.
			if (i == 0) {
				// The marker title carries the altitude and the snippet carries the timestamp,
				// both as text.
				itemStart.add(new OverlayItem(gp2, String.valueOf(mAlt[i]), String.valueOf(mTs[i])));
				mode = 1;
			} else if (i == size - 1) {
				itemEnd.add(new OverlayItem(gp2, String.valueOf(mAlt[i]), String.valueOf(mTs[i])));
				mode = 3;
			}
			PathOverlay po = new PathOverlay(gp1, gp2, mode);
			mMapView.getOverlays().add(po);

			i++;
		}

		Drawable d = getResources().getDrawable(R.drawable.mapicon_start);
		// These bounds put the icon's bottom centre on the point; for a 20 by 30 icon they are
		// -10, -30, 10, 0.
		d.setBounds(-d.getMinimumWidth() / 2, -d.getMinimumHeight(), d.getMinimumWidth() / 2, 0);
		mStartOverlay = new MarkOverlay(d, itemStart);
		
		Drawable d1 = getResources().getDrawable(R.drawable.mapicon_end);
		d1.setBounds(-d1.getMinimumWidth() / 2, -d1.getMinimumHeight(), d1.getMinimumWidth() / 2, 0);
		mEndOverlay = new MarkOverlay(d1, itemEnd);


		MapController mc = mMapView.getController();
		// Spans and center are in microdegrees; a latitude range from 35000000 to 35100000 gives a
		// span of 100000 and a center latitude of 35050000.
		mc.zoomToSpan(maxLat - minLat, maxLon - minLon);
		mc.setCenter(new GeoPoint((maxLat + minLat)/2, (maxLon + minLon)/2 ));
	}

	@Override
	protected boolean isRouteDisplayed() {
		return true;
	}
}
