package com.pririria.location.engine;

import java.util.ArrayList;
import java.util.List;

import com.pririria.location.HxGSMLocationManager;
import com.pririria.location.IntLocation;
import com.pririria.net.HxServiceRequest;
import com.pririria.rpc.RpcWorker;
import com.pririria.util.worker.Worker;

/**
 * Once a second, while started, pairs the current cell with a GPS fix not yet recorded, and keeps
 * the pairs until uploadCellLocation sends them. The server answers cell lookups from them.
 */
public class HxGSMCollectEngine extends Worker {
	private HxGPSEngine mGpsEngine;
	private HxGSMCellEngine mGsmEngine;

	// Samples waiting for upload, one cell and one fix at each index; both guarded by mCells.
	private List<Cellinfo> mCells = new ArrayList<Cellinfo>();
	private List<IntLocation> mFixes = new ArrayList<IntLocation>();
	private IntLocation mLastFix = null;

	public HxGSMCollectEngine(HxGPSEngine gps, HxGSMCellEngine gsm) {
		mGpsEngine = gps;
		mGsmEngine = gsm;
		setInterval(1000);
	}

	/**
	 * Collecting needs nothing from the manager.
	 */
	public HxGSMCollectEngine(HxGPSEngine gps, HxGSMCellEngine gsm, HxGSMLocationManager manager) {
		this(gps, gsm);
	}

	@Override
	public void process() {
		Cellinfo cell = mGsmEngine.getCellinfo();
		if (!cell.isValid() || !mGpsEngine.isValid())
			return;

		// Read after isValid, so it is not null; the same object means the fix is recorded already.
		IntLocation fix = mGpsEngine.getLatestLocation();
		if (fix != mLastFix) {
			mLastFix = fix;
			synchronized (mCells) {
				mCells.add(cell);
				mFixes.add(fix);
			}
		}
	}

	public int getCollectInfoSize() {
		synchronized (mCells) {
			return mCells.size();
		}
	}

	/**
	 * Queues one cell/upload request with every waiting sample and forgets them.
	 */
	public void uploadCellLocation() {
		synchronized (mCells) {
			if (mCells.isEmpty())
				return;
			HxServiceRequest request = new HxServiceRequest("cell", "upload") {};
			for (int i = 0; i < mCells.size(); i++) {
				request.addParam("cell", mCells.get(i).getHexString());
				request.addParam("lat", String.valueOf(mFixes.get(i).getLatitude()));
				request.addParam("lon", String.valueOf(mFixes.get(i).getLongitude()));
				request.addParam("rssi", String.valueOf(mCells.get(i).getRssi()));
			}
			mCells.clear();
			mFixes.clear();
			RpcWorker.getInstance().addJob(request, true);
		}
	}
}
