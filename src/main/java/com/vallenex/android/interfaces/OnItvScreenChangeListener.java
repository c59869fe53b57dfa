package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.ItvScreenDevice;

public interface OnItvScreenChangeListener {

	void itvScreenAdded(ItvScreenDevice device);

	void itvScreenRemoved(ItvScreenDevice device);

	/**
	 * Gets the whole current device list, not just the change.
	 */
	void itvScreenListUpdated(ItvScreenDevice[] devices);

	void itvScreenAddCompanionDeviceIfPresentedToList();
}
