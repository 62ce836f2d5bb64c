/*
 * Runs HxLocationManager and HxGSMLocationManager under Robolectric against a Server started in
 * each setUp, with GPS and network fixes, GSM cell changes and Wi-Fi scans fed in through the
 * platform shadows. Each test seeds cell samples with upload, sets the phone's state with fix and
 * cell, then polls with Phone.waitFor, because the results show up later rather than on return.
 * Each check compares what the manager reports, or what the server received, with the seeded
 * numbers.
 */
package com.pririria.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.pririria.app.DrivingLogger.Phone;
import com.pririria.location.engine.Cellinfo;
import com.pririria.net.HxServiceRequest;
import com.pririria.rpc.RpcWorker;
import com.pririria.stub.Server;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/**
	 * Cell hex for the samples seeded in lookupAndHybrid; the two samples stored under it average
	 * to latitude 25.001, which the lookup after cell(1, 1, -65) returns.
	 */
	static final String A = "01d2005c000100000001";
	Application app = RuntimeEnvironment.getApplication();
	Server server;
	HxLocationManager m;

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE");
		server = Phone.startServer("1.0", 60);
		m = new HxLocationManager(app);
		// This id comes back as the id field of each Wi-Fi upload, as collectAndUpload checks.
		m.setID("4");
		m.startAll();
	}

	@After
	public void tearDown() {
		m.stopAll();
		server.stop();
	}

	/** Job: GPS fix and its timeout, cell lookups (CID-Rss, LAC, unknown), network fix and the hybrid choice. */
	@Test
	public void lookupAndHybrid() throws Exception {
		// Two samples for A; the server masks RSSI with 0xff, so -71 gives the bottom bound 185
		// and -61 the top bound 195 checked below.
		upload(A, 25.0, 121.5, -71, A, 25.002, 121.5, -61);
		fix("gps", 25.1, 12.5f);
		assertEquals(12.5f, m.getGpsLocation().getSpeed(), 0);
		assertEquals(33.5, m.getGpsLocation().getAltitude(), 0);
		assertTrue(m.getGpsIsValid());
		// While the GPS fix is valid, the hybrid location is that very object.
		assertSame(m.getGpsLocation(), m.getHybridLocation());
		cell(1, 1, -65);
		assertTrue(Phone.waitFor(() -> m.getLatestCellLocation() != null, 5000));
		// The test expects type 8 for an answer built from the cell's own samples.
		assertEquals(8, m.getLatestCellLocation().getType());
		assertEquals(25.001, m.getLatestCellLocation().getLatitude(), 1e-9);
		IntLocation l = m.getLatestCellLocation();
		HxGSMLocationManager g = ReflectionHelpers.getField(m, "mHxGSMLocationManager");
		assertEquals(185, g.getRssiBottom());
		assertEquals(195, g.getRssiTop());
		// A condition that never holds makes waitFor just pause; 1100 ms lets more than a second
		// pass before the next cell change.
		Phone.waitFor(() -> false, 1100);
		// This is the javadoc's unknown case: its result must leave the location kept in l in
		// place.
		cell(2, 9, -65);
		Phone.waitFor(() -> false, 1100);
		assertSame(l, m.getLatestCellLocation());
		cell(1, 2, -65);
		// The test expects type 16 here, not the 8 of a lookup from the cell's own samples.
		assertTrue(Phone.waitFor(() -> m.getLatestCellLocation().getType() == 16, 5000));
		// More than 2.2 s of pauses have passed since the GPS fix, which is expected to have timed
		// out, so the hybrid falls back to the cell location.
		assertFalse(m.getGpsIsValid());
		assertSame(m.getLatestCellLocation(), m.getHybridLocation());
		// A network-provider fix is expected to become the latest cell location, with type 32.
		fix("network", 25.2, 0);
		assertEquals(32, m.getLatestAndroidGsmLocation().getType());
		assertSame(m.getLatestAndroidGsmLocation(), m.getLatestCellLocation());
	}

	/** Job: cell samples and Wi-Fi scans go to the server; stopAll stops everything and a new manager works. */
	@Test
	public void collectAndUpload() throws Exception {
		// This reading plus the GPS fix make the one sample later sent: cell A, latitude 25.0,
		// fix's fixed longitude 121.5, rssi -65.
		cell(1, 1, -65);
		fix("gps", 25.0, 1);
		ScanResult s = new ScanResult();
		s.BSSID = "00:11:22:33:44:55";
		s.level = -40;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(s));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertTrue(Phone.waitFor(() -> server.getWifiUploads().size() == 1, 5000));
		assertEquals(List.of("4"), server.getWifiUploads().get(0).get("id"));
		assertEquals(List.of(s.BSSID), server.getWifiUploads().get(0).get("bssid"));
		assertTrue(Phone.waitFor(() -> m.getCollectInfoSize() == 1, 3000));
		// The pending collection empties at once, while the server receives the sample later,
		// hence the wait after the size check.
		m.uploadCellLocation();
		assertEquals(0, m.getCollectInfoSize());
		assertTrue(Phone.waitFor(() -> server.getCellSamples().size() == 1, 5000));
		assertArrayEquals(new Object[] {A, 25.0, 121.5, -65}, server.getCellSamples().get(0));
		// Taken before stopAll so the check after it can show that getInstance no longer returns
		// the same worker.
		RpcWorker w = RpcWorker.getInstance();
		m.stopAll();
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertFalse((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(m, "mGSMCollectEngine"), "mRunning"));
		assertNotSame(w, RpcWorker.getInstance());
		// The expected 25.0 below is the latitude of the sample uploaded above.
		m = new HxLocationManager(app);
		m.setID("4");
		m.startAll();
		assertTrue(Phone.waitFor(() -> m.getLatestCellLocation() != null, 5000));
		assertEquals(25.0, m.getLatestCellLocation().getLatitude(), 0);
	}

	/** Rule: which readings make requestLocation send, and jobStart runs only the last sent cell's request. */
	@Test
	public void requestRule() throws Exception {
		upload("01d2005c000200000007", 25.0, 121.5, -71, "01d2005c000200000007", 25.0, 121.5, -61);
		HxGSMLocationManager g = new HxGSMLocationManager(app);
		Cellinfo a = new Cellinfo(466, 92, 1, 1, -65), b = new Cellinfo(466, 92, 2, 7, -65);
		// An empty Cellinfo is expected not to be sent: jobStart still runs a request for a, which
		// has not been requested yet.
		g.requestLocation(new Cellinfo());
		assertTrue(runs(g, a));
		g.requestLocation(a);
		assertTrue(runs(g, a));
		// jobStart matches the cell last sent by identity: a fresh Cellinfo with the same fields
		// as a is expected not to run.
		assertFalse(runs(g, new Cellinfo(466, 92, 1, 1, -65)));
		Phone.waitFor(() -> false, 1100);
		// After more than a second, asking again with a's values is expected not to send, since
		// a's request still runs below.
		g.requestLocation(new Cellinfo(466, 92, 1, 1, -65));
		assertTrue(runs(g, a));
		g.requestLocation(b);
		assertTrue(runs(g, b));
		assertFalse(runs(g, a));
		// Waits for the lookup result so that later readings are compared with its RSSI bounds
		// (185 and 195, as in lookupAndHybrid).
		assertTrue(Phone.waitFor(() -> g.getLatestPriririaLocation() != null, 5000));
		Phone.waitFor(() -> false, 1100);
		// -61 & 0xff is 195, inside 185..195, so this reading is expected not to send and b stays
		// the request that runs.
		g.requestLocation(new Cellinfo(466, 92, 2, 7, -61));
		assertTrue(runs(g, b));
		// -55 & 0xff is 201, above the top bound 195, so this reading is expected to send and c
		// becomes the request that runs.
		Cellinfo c = new Cellinfo(466, 92, 2, 7, -55);
		g.requestLocation(c);
		assertTrue(runs(g, c));
	}

	/**
	 * Builds a request carrying c and returns whether g's jobStart would run it.
	 */
	private static boolean runs(HxGSMLocationManager g, Cellinfo c) {
		HxLocationRequest r = new HxLocationRequest("", false);
		r.setObject(c);
		return g.jobStart(r);
	}

	/**
	 * Seeds the server with one /cell/upload call; arguments come in groups of four, named cell,
	 * lat, lon and rssi by i % 4, so eight arguments make two samples. Callers pass whole groups,
	 * because the server reads lat, lon and rssi at each cell's index.
	 */
	private static void upload(Object... s) {
		HxServiceRequest r = new HxServiceRequest("cell", "upload") {};
		for (int i = 0; i < s.length; i++)
			r.addParam(new String[] {"cell", "lat", "lon", "rssi"}[i % 4], "" + s[i]);
		r.execute();
	}

	/**
	 * Longitude is always 121.5 and altitude 33.5, whatever the provider. Idling the main looper
	 * runs callbacks posted there before the method returns.
	 */
	private void fix(String provider, double lat, float speed) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(121.5);
		l.setAltitude(33.5);
		l.setSpeed(speed);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Operator and signal strength are set before the cell location, so they are already in place
	 * when the location changes.
	 */
	private void cell(int lac, int cid, int rssi) {
		ShadowTelephonyManager t = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		t.setNetworkOperator("46692");
		t.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build());
		GsmCellLocation l = new GsmCellLocation();
		l.setLacAndCid(lac, cid);
		t.setCellLocation(l);
	}
}
