/*
 * Wires the location engines together and offers one facade for reading fixes. The constructor
 * builds HxGSMLocationManager first and shares its cell engine with the Wi-Fi engine. startAll or
 * startCollect must run before the stop, upload and size calls, since only they create the collect
 * engine.
 */
package com.pririria.location;

import android.content.Context;

import com.pririria.location.engine.Cellinfo;
import com.pririria.location.engine.HxGPSEngine;
import com.pririria.location.engine.HxGSMCellEngine;
import com.pririria.location.engine.HxGSMCollectEngine;
import com.pririria.location.engine.HxWifiEngine;
import com.pririria.rpc.RpcWorker;

public class HxLocationManager {

	private HxGSMLocationManager mHxGSMLocationManager;
	private HxGPSEngine mGpsEngine;
	private HxWifiEngine mWifiEngine;
	private HxGSMCellEngine mGsmEngine;
	private HxGSMCollectEngine mGSMCollectEngine;
	
	public static final int GPS_TIMEOUT 	= 2000;
	
	public HxLocationManager(Context context) {
		mHxGSMLocationManager = new HxGSMLocationManager(context);
		mGsmEngine = mHxGSMLocationManager.getGsmEngine();
		mGpsEngine = new HxGPSEngine(context);
		// The Wi-Fi engine receives the same GPS and cell engines used here, so the GPS engine
		// must exist first.
		mWifiEngine = new HxWifiEngine(context, mGpsEngine, mGsmEngine);
		
	}
	
	public void startAll() {
		// Unlike startCollect, this collect engine is also given the GSM location manager, which
		// is started last so cell lookups begin once the other engines run.
		mGSMCollectEngine = new HxGSMCollectEngine(mGpsEngine, mGsmEngine, mHxGSMLocationManager);
		mGpsEngine.start();
		mWifiEngine.start();
		mGSMCollectEngine.start();
		mHxGSMLocationManager.start();
	}
	
	public void stopAll() {
		mHxGSMLocationManager.stop();
		mGSMCollectEngine.stop();
		mWifiEngine.stop();
		mGpsEngine.stop();
		// Also stops the RpcWorker singleton that HxGSMLocationManager queues its cell requests
		// into.
		RpcWorker.getInstance().stop();
	}
	
	public void startCollect(){
		// Collection only: HxGSMLocationManager is not started, so no cell lookups are sent from
		// this path.
		mGSMCollectEngine = new HxGSMCollectEngine(mGpsEngine, mGsmEngine);
		mGpsEngine.start();
		mWifiEngine.start();
		mGSMCollectEngine.start();
	}
	
	public void stopCollect(){
		mGSMCollectEngine.stop();
		mWifiEngine.stop();
		mGpsEngine.stop();
		RpcWorker.getInstance().stop();
	}
	public IntLocation getHybridLocation() {
		IntLocation location;
		
		// The GPS fix is used only when the engine is valid and has one; otherwise the result is
		// the cell choice from HxGSMLocationManager, which may be null.
		if (mGpsEngine.isValid()) {
			location = mGpsEngine.getLatestLocation();
			
			// fall back to the cell location when there is no GPS fix
			if (location==null)
				location = mHxGSMLocationManager.getLatestCellLocation();
			
		}else
			location = mHxGSMLocationManager.getLatestCellLocation();
		
		return location;
	}
	

	public IntLocation getGpsLocation() {
		return mGpsEngine.getLatestLocation();
	}
	
	// whether the GPS engine reports a valid state
	public boolean getGpsIsValid() {
		return mGpsEngine.isValid();
	}
	
	public IntLocation getLatestGpsLocation() {
		return mGpsEngine.getLatestLocation();
	}
	
	public IntLocation getLatestCellLocation() {
		return mHxGSMLocationManager.getLatestCellLocation();
	}

	public IntLocation getLatestPriririaLocation() {
		return mHxGSMLocationManager.getLatestPriririaLocation();
	}

	public IntLocation getLatestAndroidGsmLocation() {
		return mHxGSMLocationManager.getLatestAndroidLocation();
	}

	public Cellinfo getGSMCellinfo() {
		return mGsmEngine.getGSMCellinfo();
	}
	
	public Cellinfo getCDMACellinfo() {
		return mGsmEngine.getCDMACellinfo();
	}
	public HxGSMCellEngine getGsmCellEngine(){
		return mGsmEngine;
	}
	
	public void setID(String id) {
		mWifiEngine.setID(id);
	}
	
	public void uploadCellLocation() {
		mGSMCollectEngine.uploadCellLocation();
	}

	public int getCollectInfoSize(){
		return mGSMCollectEngine.getCollectInfoSize();
	}
	
}
