package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.StbManager;

/**
 * Receives EAS commands already parsed into StbManager.EASCommand objects.
 */
public interface OnEASCommandReceivedListener {

	void onEASCommandReceived(StbManager.EASCommand command);
}
