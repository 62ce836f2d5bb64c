/*
 * Writes a route file named r1 in the path folder and opens ShowPath on it, checking the overlays
 * on its MapView. open sets up the phone and writes the file before the activity is built, and
 * passes the name through the file_name extra; count tallies overlays of one class. A route is
 * four parallel arrays, x latitude, y longitude, then z and t.
 */
package com.pririria.app.DrivingLogger;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pririria.api.GoogleOverlayLib.MarkOverlay;
import com.pririria.api.GoogleOverlayLib.PathOverlay;
import com.pririria.app.DrivingLogger.api.FileManager;

import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowPathTest {
	/**
	 * Counts the overlays that are instances of type, subclasses included.
	 */
	private int count(List<Overlay> o, Class<?> type) {
		int n = 0;
		for (Overlay x : o) {
			n += type.isInstance(x) ? 1 : 0;
		}
		return n;
	}

	private ShowPath open(String route) throws Exception {
		Phone.setUp(Phone.CARD_BLOCKS);
		FileWriter w = new FileWriter(FileManager.getFile("path", "r1"));
		w.write(route);
		w.close();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowPath.class).putExtra("file_name", "r1");
		return Robolectric.buildActivity(ShowPath.class, i).setup().get();
	}

	/** A route file is drawn as its segments, centred on the whole route, with markers that show on demand. */
	@Test
	public void routeCentreAndMarkers() throws Exception {
		// Three points give three path overlays; latitudes span 25 to 25.5 and longitudes 121 to
		// 122, so the centre of that span is 25.25, 121.5, checked below in microdegrees.
		ShowPath s = open("{\"x\":[25,25.25,25.5],\"y\":[121.5,122,121],\"z\":[10,20,30],\"t\":[1000,2000,3000]}");
		MapView map = (MapView) s.findViewById(R.id.MapView_Map);
		List<Overlay> o = map.getOverlays();
		assertEquals(3, count(o, PathOverlay.class));
		GeoPoint c = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(25250000, c.getLatitudeE6());
		assertEquals(121500000, c.getLongitudeE6());
		Button b = (Button) s.findViewById(R.id.Button_ShowIcon);
		b.performClick();
		assertEquals(s.getString(R.string.hide_icon), b.getText());
		// Showing icons adds two mark overlays, and hiding them removes both.
		assertEquals(2, count(o, MarkOverlay.class));
		b.performClick();
		assertEquals(s.getString(R.string.show_icon), b.getText());
		assertEquals(0, count(o, MarkOverlay.class));
	}

	/** A route file with a short array or with no points opens and draws no segment. */
	@Test
	public void brokenRoutes() throws Exception {
		// The first route has one y against two x values, the second no points at all.
		String[] routes = {"{\"x\":[25,25.5],\"y\":[121],\"z\":[1,2],\"t\":[1,2]}", "{\"x\":[],\"y\":[],\"z\":[],\"t\":[]}"};
		for (String route : routes) {
			MapView map = (MapView) open(route).findViewById(R.id.MapView_Map);
			assertEquals(0, count(map.getOverlays(), PathOverlay.class));
		}
	}
}
