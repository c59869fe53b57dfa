package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;

/**
 * Stores the last UI state: info about the last played content, the last displayed child
 * and the player's subtitle and mute state.
 */
public class UIState {

	public static enum EasState {
		SIGNAL, SWITCH, OFF
	}

	// Last played content info
	public CommonInfo lastPlayable;
	public PlayMode   lastPlayMode;
	public int        lastDisplayedChild;
	public boolean    isSubtitlesEnabled, isPlayerMuted;
	
}
