package com.vallenex.android.multiscreen;

/**
 * The UI side of an emergency alert, called by EasController.
 */
public interface EASListener {

	void onEasStart();

	void onEasSignal(StbManager.EASCommand command);

	void onEasSwitchToChannel(StbManager.EASCommand command);

	void onEasStop(int delay);
}
