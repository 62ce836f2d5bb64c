package com.pririria.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class IntLocationTest {
	/** Latitude within ±90 inclusive, longitude from -180 up to but not including +180. */
	@Test
	public void rangeCheck() {
		new IntLocation(90.0, -180.0, 0, 0, 1);
		new IntLocation(-90000000, 179999999, 0, 0, 1);
		for (int[] bad : new int[][] { { 90000001, 0 }, { -90000001, 0 }, { 0, 180000000 }, { 0, -180000001 } }) {
			assertThrows(IllegalArgumentException.class, () -> new IntLocation(bad[0], bad[1], 0, 0, 1));
		}
		assertThrows(IllegalArgumentException.class, () -> new IntLocation(0.0, 180.0, 0, 0, 1));
	}

	/** Fixes are equal when both axes differ by less than NEAR_FACTOR, which is not transitive. */
	@Test
	public void nearEquality() {
		IntLocation a = at(0, 0);
		IntLocation b = at(15, 15);
		IntLocation c = at(30, 30);
		assertEquals(a, b);
		assertEquals(b, c);
		assertNotEquals(a, c);
		assertNotEquals(a, at(0, IntLocation.NEAR_FACTOR));
		assertNotEquals(a, at(-IntLocation.NEAR_FACTOR, 0));
	}

	private static IntLocation at(int latE6, int lonE6) {
		return new IntLocation(25033000 + latE6, 121565000 + lonE6, 0, 0, 1);
	}
}
