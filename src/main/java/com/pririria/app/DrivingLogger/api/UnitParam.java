package com.pririria.app.DrivingLogger.api;

/**
 * Speed units. The ordinal is the value stored as the speed unit preference and the position in
 * the unit spinner.
 */
public enum UnitParam {
	KMH("km/h"), MPH("mph");

	private final String mUnitCode;

	private UnitParam(String unitCode) {
		mUnitCode = unitCode;
	}

	public static UnitParam getItem(int i) {
		return values()[i];
	}

	/**
	 * The label shown next to the speed.
	 */
	public String getUnitCode() {
		return mUnitCode;
	}

	public int getInt() {
		return ordinal();
	}
}
