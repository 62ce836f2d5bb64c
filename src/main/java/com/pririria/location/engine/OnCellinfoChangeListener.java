package com.pririria.location.engine;

/**
 * Hears each new valid cell reading of HxGSMCellEngine.
 */
public interface OnCellinfoChangeListener {
	void onCellinfoChange(Cellinfo cellinfo);
}
