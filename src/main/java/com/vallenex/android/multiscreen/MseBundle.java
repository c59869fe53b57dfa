package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * One playback request and where it came from: this screen or a companion's MSE command (then
 * commandSource and commandId are those of the command, and status updates go back to it).
 */
public class MseBundle {

	public interface PlaybackCallbacks {
		void onError(Exception error);
	}

	/**
	 * Fixed at construction, so another playback or source needs a new bundle.
	 */
	public final CommonInfo playback;
	/** Start position in milliseconds; negative keeps the playable's own position. */
	public final int position;
	public final ItvScreenDevice commandSource;
	public final int commandId;
	private final boolean parentalRecheck;

	/** Fetch the object again even when the request already holds a playable. */
	public boolean forceGet;
	/** Leave error handling to playbackCallbacks only. */
	public boolean skipErrorProcessing;
	public PlaybackCallbacks playbackCallbacks;
	/** Plays on this device whatever companion is set (an emergency alert's channel). */
	public boolean playHere;

	/**
	 * forceGet, skipErrorProcessing, playbackCallbacks and playHere stay false or null unless set
	 * after construction.
	 */
	public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, int commandId, boolean parentalRecheck) {
		this.playback = playback;
		this.position = position;
		this.commandSource = commandSource;
		this.commandId = commandId;
		this.parentalRecheck = parentalRecheck;
	}

	public boolean isParentalRecheck() {
		return parentalRecheck;
	}
}
