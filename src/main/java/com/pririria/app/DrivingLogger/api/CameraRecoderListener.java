package com.pririria.app.DrivingLogger.api;

public interface CameraRecoderListener {
	/**
	 * Called when a locked recording file has ended, so the next file starts unlocked.
	 */
	void onLockedFile();
}
