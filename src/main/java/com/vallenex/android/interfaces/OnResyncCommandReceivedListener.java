package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.StbManager;

/**
 * Receives resync commands already parsed into StbManager.ResyncCommand objects.
 */
public interface OnResyncCommandReceivedListener {

	void onResyncCommandReceived(StbManager.ResyncCommand command);
}
