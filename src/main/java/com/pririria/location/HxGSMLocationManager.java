/*
 * Turns the phone's current cell into a location by queuing lookup requests on the shared
 * RpcWorker, and keeps the Android network-provider fix alongside it. start() subscribes to
 * Android network updates and to cell changes from its HxGSMCellEngine, then sends a first
 * request. Each cell change passes through requestLocation, which throttles and hands off to
 * sendLocationRequest. The worker calls jobStart before running a request and jobDone with its
 * reply, which stores the fix and the RSSI band that later requestLocation calls use to decide
 * whether signal strength moved.
 */
package com.pririria.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.pririria.location.engine.Cellinfo;
import com.pririria.location.engine.HxGSMCellEngine;
import com.pririria.location.engine.OnCellinfoChangeListener;
import com.pririria.rpc.RpcWorker;
import com.pririria.util.worker.Job;
import com.pririria.util.worker.JobListener;

public class HxGSMLocationManager implements JobListener, LocationListener, OnCellinfoChangeListener{
	private HxGSMCellEngine mGsmEngine;

	/**
	 * Set together with mLastUsedCellinfo on each send; requestLocation compares this one by
	 * equals to detect a cell change, while jobStart compares mLastUsedCellinfo by identity.
	 */
	private Cellinfo mLastCellinfo = null;
	private Cellinfo mLastUsedCellinfo = null;
	/**
	 * Time of the last send; because it starts at 0, the first valid cell always exceeds
	 * CELLID_TIMEOUT and is sent.
	 */
	private long mLastUpdate = 0L;
	
	protected static final int	MIN_UPDATE_TIME = 1000;
	/**
	 * Ten minutes in milliseconds: after this long the same cell is requested again even when
	 * nothing else changed.
	 */
	protected static final int	CELLID_TIMEOUT = 10 * 60 * 1000;
	/**
	 * RSSI band from the last CID-Rss reply, held as signed bytes; a cell RSSI outside it triggers
	 * a request while bHasRssi is true.
	 */
	private byte mRssiBottom;
	private byte mRssiTop;
	
	private IntLocation mLatestPriririaLocation = null;
	private IntLocation mLatestAndroidLocation;
	
	private RpcWorker mRpcWorker = RpcWorker.getInstance();
	private LocationManager mAndroidLocationManager;
	
	private boolean bHasRssi = false;
	private boolean isEnableRequest = true;
	
	private int mIntRssiTop = 0;
	private int mIntRssiBottom = 0;

	public HxGSMLocationManager(Context context) {
		mGsmEngine = new HxGSMCellEngine(context);
		mAndroidLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void start() {
		mAndroidLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000,
				10, this);
		mGsmEngine.registerOnCellinfoChangeListener(this);
		// Sends a first request right away, using the GSM cell and falling back to the CDMA cell
		// when the GSM one is invalid.
		requestLocation(mGsmEngine.getGSMCellinfo().isValid() ? mGsmEngine.getGSMCellinfo() : mGsmEngine.getCDMACellinfo());
	}
	public void stop() {
		mAndroidLocationManager.removeUpdates(this);
		mGsmEngine.removeOnCellinfoChangeListener(this);
	}
	
	public void setEnableRequest(boolean enable) {
		isEnableRequest = enable;
	}
	
	public boolean isEnableRequest() {
		return isEnableRequest;
	}
	
	// when engine detects valid cell, it would inform us
	public synchronized void requestLocation(Cellinfo ci) {
		
		long cur = System.currentTimeMillis();
		long timeSpan = cur - mLastUpdate;
		
		if(ci == null)
			return;
		
		if(!ci.isValid())
			return;
		boolean rssiChanged = false;
		if (bHasRssi && (ci.getRssi()<mRssiBottom ||ci.getRssi()>mRssiTop)) {
			rssiChanged = true;
		}
			
		// A send needs more than 1 s since the last one plus one trigger: 10 minutes elapsed, RSSI
		// outside the stored band, or a valid previous cell that differs. E.g. a call 500 ms after
		// a send is dropped whatever changed, and the same cell 2 minutes later with RSSI inside
		// the band is dropped too.
		if (timeSpan>MIN_UPDATE_TIME && (timeSpan>CELLID_TIMEOUT || rssiChanged || (mLastCellinfo!=null && mLastCellinfo.isValid() && !mLastCellinfo.equals(ci))) ) {
			sendLocationRequest(ci);
		}
	}

	private void sendLocationRequest(Cellinfo ci) {
		mLastCellinfo = ci;
		mLastUsedCellinfo = ci;
		HxLocationRequest request = new HxLocationRequest(ci.getHexString(), false);
		request.setListener(this);
		request.setObject(ci);
		// add job in worker queue
		mRpcWorker.addJob(request, false);
		mLastUpdate = System.currentTimeMillis();
	}
	public IntLocation getLatestPriririaLocation() {
		return mLatestPriririaLocation;
	}
	
	public IntLocation getLatestAndroidLocation() {
		return mLatestAndroidLocation;
	}
	
	public long getLatestUpdateTime() {
		// mLastCellinfo is null until the first request is sent, so call this only after that.
		return mLastCellinfo.getTimespan();
	}

	// callback of HxLocationRequest
	@Override
	public void jobDone(Job job) {
		if (job instanceof HxLocationRequest) {
			HxLocationRequest request = (HxLocationRequest)job;
			
			HxLocationResponse response = request.getResult();
			if (response!=null) {
				
				int type;
				if (response.lRssiBound ==0xff) {
					// LAC
					type = 16;
				}
				else {
					// CID-Rss
					type = 8;
				}
				
				// Type codes match IntLocation.getTypeName; altitude is passed as 0.
				IntLocation iloc = new IntLocation(response.latitude, response.longitude, response.hAccuracy, 0, type);
			
				// A LAC reply clears bHasRssi, so requestLocation stops using RSSI as a trigger
				// while the old bounds stay stored.
				bHasRssi = (type == 8);
				if (bHasRssi) {
					// keep value as unsigned, then return to applications.
					mIntRssiBottom = response.lRssiBound;
					mIntRssiTop   = response.hRssiBound;
					
					// The byte casts make the bounds signed for the comparison with ci.getRssi():
					// a bound of 200 becomes -56.
					mRssiBottom = (byte)response.lRssiBound;
					mRssiTop   = (byte)response.hRssiBound;
				}
				mLatestPriririaLocation = iloc;
			}
		}
	}

	@Override
	public boolean jobStart(Job job) {
		if (job instanceof HxLocationRequest) {
			HxLocationRequest request = (HxLocationRequest)job;
			// Returns true when nothing has been sent yet or when this request's cell is the very
			// instance most recently sent; a request queued before a newer cell was sent, or any
			// other job type, gets false.
			Cellinfo info = (Cellinfo)request.getObject();
			
			if (mLastUsedCellinfo==null)
				return true;
			
			if (info==mLastUsedCellinfo)
				return true;
		}
		return false;
	}
	
	// in signed value
	public byte[] getRssiBoundary() {
		return new byte[] {mRssiBottom,mRssiTop};
	}
	
	public int getRssiBottom() {
		return mIntRssiBottom;
	}
	
	public int getRssiTop() {
		return mIntRssiTop;
	}
	
	/**
	 * Prefers the Pririria fix when it is CID-Rss, and otherwise the Android fix if there is one.
	 * Returns null until a Pririria reply arrives, even when an Android fix exists.
	 */
	public IntLocation getLatestCellLocation() {
		if(mLatestPriririaLocation != null) {
			if (mLatestAndroidLocation != null) {
				switch(mLatestPriririaLocation.getType()) {
					// CID-Rss
					case 8:
						return mLatestPriririaLocation;
					default:
						return mLatestAndroidLocation;
				}
			}
			else
				return mLatestPriririaLocation;
		}
		else {
			return null;
		}
	
	}
	
	public HxGSMCellEngine getGsmEngine() {
		return mGsmEngine;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Accuracy and altitude are truncated to whole numbers.
		if (location!=null) {
			// type 32: GOOGLE POS
			mLatestAndroidLocation = new IntLocation(location.getLatitude(), location.getLongitude(), (int)location.getAccuracy(), (int)location.getAltitude(), 32);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	@Override
	public void onCellinfoChange(Cellinfo cellinfo) {
		// RPC when cell-id is available
		requestLocation(cellinfo);
	}
}
