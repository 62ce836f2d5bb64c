package com.pririria.location.engine;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the phone's serving cell and signal strength, and tells its listeners of each new valid
 * reading. Build it on a thread with a Looper, since the phone state callbacks come on that thread.
 */
public class HxGSMCellEngine {
	private TelephonyManager mTelephonyManager;
	private CellLocation mCellLocation;
	private SignalStrength mSignalStrength;

	// Read from the collect and Wi-Fi threads too.
	private volatile Cellinfo mGsmCellinfo = new Cellinfo();
	private volatile Cellinfo mCdmaCellinfo = new Cellinfo();

	private List<OnCellinfoChangeListener> mListeners = new CopyOnWriteArrayList<OnCellinfoChangeListener>();

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCellLocationChanged(CellLocation location) {
			mCellLocation = location;
			update();
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			mSignalStrength = signalStrength;
			update();
		}
	};

	public HxGSMCellEngine(Context context) {
		mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Reads the current cell now, so callers have it before the first callback.
		mCellLocation = mTelephonyManager.getCellLocation();
		mSignalStrength = mTelephonyManager.getSignalStrength();
		update();
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	public Cellinfo getGSMCellinfo() {
		return mGsmCellinfo;
	}

	public Cellinfo getCDMACellinfo() {
		return mCdmaCellinfo;
	}

	/**
	 * The GSM cell, or the CDMA cell when the GSM one is invalid; invalid when there is neither.
	 */
	public Cellinfo getCellinfo() {
		Cellinfo gsm = mGsmCellinfo;
		return gsm.isValid() ? gsm : mCdmaCellinfo;
	}

	public void registerOnCellinfoChangeListener(OnCellinfoChangeListener listener) {
		mListeners.add(listener);
	}

	public void removeOnCellinfoChangeListener(OnCellinfoChangeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Rebuilds both readings from the last cell location and signal; the kind of network the phone
	 * is not on reads as invalid.
	 */
	private void update() {
		Cellinfo gsm = new Cellinfo();
		Cellinfo cdma = new Cellinfo();

		if (mCellLocation instanceof GsmCellLocation) {
			GsmCellLocation cell = (GsmCellLocation)mCellLocation;
			// mcc and mnc come from the operator code, e.g. "46692" is mcc 466, mnc 92.
			String operator = mTelephonyManager.getNetworkOperator();
			if (cell.getCid() >= 0 && operator.length() >= 5) {
				// The GSM signal comes in asu; dBm = -113 + 2 * asu.
				int rssi = (mSignalStrength == null) ? 0 : -113 + 2 * mSignalStrength.getGsmSignalStrength();
				gsm = new Cellinfo(Integer.parseInt(operator.substring(0, 3)), Integer.parseInt(operator.substring(3)),
						cell.getLac(), cell.getCid(), rssi);
			}
		}
		else if (mCellLocation instanceof CdmaCellLocation) {
			CdmaCellLocation cell = (CdmaCellLocation)mCellLocation;
			if (cell.getBaseStationId() >= 0) {
				int rssi = (mSignalStrength == null) ? 0 : mSignalStrength.getCdmaDbm();
				cdma = new Cellinfo(cell.getSystemId(), cell.getNetworkId(), 0, cell.getBaseStationId(), rssi);
			}
		}

		mGsmCellinfo = gsm;
		mCdmaCellinfo = cdma;

		Cellinfo current = getCellinfo();
		if (current.isValid()) {
			for (OnCellinfoChangeListener listener : mListeners)
				listener.onCellinfoChange(current);
		}
	}
}
