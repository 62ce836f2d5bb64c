/*
 * Checks TrafficRequest's jam queries against a local Server, whose report lifetime in seconds
 * start passes in. start also clears TrafficRequest's stored results, so jams from one test cannot
 * show up in the next. Each query is followed by getTrafficJam, which reads what the query left
 * behind.
 */
package com.pririria.app.DrivingLogger.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pririria.app.DrivingLogger.Phone;
import com.pririria.stub.Server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficRequestTest {
	private Server server;

	@After
	public void tearDown() {
		server.stop();
	}

	/** A jam comes back within 1500 m and not from 5 km; the same reports keep the array, other reports replace it. */
	@Test
	public void nearbyJams() throws Exception {
		start(1800);
		assertTrue(TrafficRequest.sendReport("25.033", "121.5654"));
		// 0.05 degrees of longitude east at latitude 25 is about 5 km, well outside 1500 m.
		TrafficRequest.requestTrafficJam(25.033, 121.6154, 1500);
		assertEquals(0, TrafficRequest.getTrafficJam().length);
		// 0.009 degrees of latitude north is about 1 km, inside 1500 m.
		TrafficRequest.requestTrafficJam(25.042, 121.5654, 1500);
		Traffic[] jams = TrafficRequest.getTrafficJam();
		assertEquals(25.033, jams[0].latitude, 0);
		TrafficRequest.requestTrafficJam(25.042, 121.5654, 1500);
		// An unchanged answer keeps the very same array object, not an equal copy.
		assertSame(jams, TrafficRequest.getTrafficJam());
		// 25.04 is about 220 m from 25.042, so both reports now fall inside 1500 m.
		TrafficRequest.sendReport("25.04", "121.5654");
		TrafficRequest.requestTrafficJam(25.042, 121.5654, 1500);
		assertEquals(2, TrafficRequest.getTrafficJam().length);
	}

	/** A jam is gone once it expires. */
	@Test
	public void jamExpires() throws Exception {
		start(1);
		TrafficRequest.sendReport("25.033", "121.5654");
		TrafficRequest.requestTrafficJam(25.033, 121.5654, 1500);
		assertEquals(1, TrafficRequest.getTrafficJam().length);
		// Reports live one second on this server, so after 1.1 s the jam has expired.
		Thread.sleep(1100);
		TrafficRequest.requestTrafficJam(25.033, 121.5654, 1500);
		assertEquals(0, TrafficRequest.getTrafficJam().length);
	}

	private void start(int reportSeconds) throws Exception {
		server = Phone.startServer("1.0", reportSeconds);
		TrafficRequest.clear();
	}
}
