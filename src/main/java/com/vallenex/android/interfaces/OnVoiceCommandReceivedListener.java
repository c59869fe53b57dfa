package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.StbManager;

/**
 * Receives voice commands already parsed into StbManager.VoiceCommand objects.
 */
public interface OnVoiceCommandReceivedListener {

	void onVoiceCommandReceived(StbManager.VoiceCommand command);
}
