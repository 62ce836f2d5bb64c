package com.pririria.location.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.pririria.location.IntLocation;
import com.pririria.net.HxServiceRequest;
import com.pririria.rpc.RpcWorker;

/**
 * While started, sends each Wi-Fi scan that comes with a fresh GPS fix to the server, with the
 * current cell and the ID set by setID.
 */
public class HxWifiEngine {
	private Context mContext;
	private WifiManager mWifiManager;
	private HxGPSEngine mGpsEngine;
	private HxGSMCellEngine mGsmEngine;
	private String mID;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mGpsEngine.isValid())
				upload(mGpsEngine.getLatestLocation());
		}
	};

	public HxWifiEngine(Context context, HxGPSEngine gps, HxGSMCellEngine gsm) {
		mContext = context;
		// The application context keeps the WifiManager from holding on to an activity.
		mWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mGpsEngine = gps;
		mGsmEngine = gsm;
	}

	public void setID(String id) {
		mID = id;
	}

	/**
	 * Asks for one scan; later results also come from the scans the system makes on its own.
	 */
	public void start() {
		mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		mWifiManager.startScan();
	}

	public void stop() {
		mContext.unregisterReceiver(mReceiver);
	}

	private void upload(IntLocation fix) {
		Cellinfo cell = mGsmEngine.getCellinfo();

		HxServiceRequest request = new HxServiceRequest("wifi", "upload") {};
		request.addParam("id", mID);
		request.addParam("cell", cell.isValid() ? cell.getHexString() : "");
		request.addParam("lat", String.valueOf(fix.getLatitude()));
		request.addParam("lon", String.valueOf(fix.getLongitude()));
		for (ScanResult result : mWifiManager.getScanResults()) {
			request.addParam("bssid", result.BSSID);
			request.addParam("level", String.valueOf(result.level));
		}
		RpcWorker.getInstance().addJob(request, true);
	}
}
