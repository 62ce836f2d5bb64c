package com.pririria.location.engine;

/**
 * One reading of the serving cell: its identity, its signal in dBm and when it was read.
 * An invalid Cellinfo stands for no such cell.
 */
public class Cellinfo {
	private boolean mValid = false;
	private int mMcc;
	private int mMnc;
	private int mLac;
	private int mCid;
	private int mRssi;
	private long mTimespan = System.currentTimeMillis();

	public Cellinfo() {
	}

	/**
	 * A CDMA cell passes its system id, network id, 0 and base station id as mcc, mnc, lac and cid.
	 */
	public Cellinfo(int mcc, int mnc, int lac, int cid, int rssi) {
		mValid = true;
		mMcc = mcc;
		mMnc = mnc;
		mLac = lac;
		mCid = cid;
		mRssi = rssi;
	}

	public boolean isValid() {
		return mValid;
	}

	public int getRssi() {
		return mRssi;
	}

	/**
	 * The cell's identity for the server; the first 12 digits name its area.
	 */
	public String getHexString() {
		return String.format("%04x%04x%04x%08x", mMcc, mMnc, mLac, mCid);
	}

	public long getTimespan() {
		return mTimespan;
	}

	/**
	 * Two readings are equal when they name the same cell, whatever their signal or time.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Cellinfo))
			return false;
		Cellinfo other = (Cellinfo)o;
		return mValid == other.mValid && mMcc == other.mMcc && mMnc == other.mMnc
				&& mLac == other.mLac && mCid == other.mCid;
	}

	@Override
	public int hashCode() {
		return getHexString().hashCode();
	}
}
