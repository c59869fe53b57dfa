package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * One playback request as MinervaActivity's playback pipeline takes it: what to play, from which
 * position, and which screen asked for it (this screen, or a companion through a multi-screen
 * command, which then gets the status back under commandId).
 */
public class MseBundle {

	/** Told when the request fails, after the activity's own error handling. */
	public interface PlaybackCallbacks {
		void onError(Exception error);
	}

	public final ItvScreenDevice commandSource;
	public final int commandId;
	public final CommonInfo playback;
	/** Start position in seconds; negative keeps the playable's own position. */
	public final int position;
	/** Fetch the object again even when the caller already holds a playable. */
	public final boolean forceGet;
	private final boolean parentalRecheck;

	/** Suppresses the user-facing error handling; playbackCallbacks are still told. */
	public boolean skipErrorProcessing;
	public PlaybackCallbacks playbackCallbacks;

	public MseBundle(ItvScreenDevice commandSource, int commandId, CommonInfo playback, int position, boolean forceGet) {
		this(commandSource, commandId, playback, position, forceGet, false);
	}

	private MseBundle(ItvScreenDevice commandSource, int commandId, CommonInfo playback, int position, boolean forceGet, boolean parentalRecheck) {
		this.commandSource = commandSource;
		this.commandId = commandId;
		this.playback = playback;
		this.position = position;
		this.forceGet = forceGet;
		this.parentalRecheck = parentalRecheck;
	}

	/**
	 * A request that only checks again whether the item playing on this screen is still allowed.
	 */
	public static MseBundle parentalRecheck(ItvScreenDevice thisScreen, CommonInfo playback) {
		return new MseBundle(thisScreen, 0, playback, -1, false, true);
	}

	public boolean isParentalRecheck() {
		return parentalRecheck;
	}
}
