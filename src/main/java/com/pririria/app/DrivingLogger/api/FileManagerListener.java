package com.pririria.app.DrivingLogger.api;

public interface FileManagerListener {
	/**
	 * Called when a new file cannot be made for lack of free space.
	 */
	void onFilingError();
}
