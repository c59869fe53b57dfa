package com.vallenex.android.interfaces;

import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.multiscreen.ItvScreenDevice;

/**
 * The player side of multiscreen: what StbManager hands on from a companion screen's commands.
 */
public interface PlayerCommunicator {

	/**
	 * A companion pushed content: play uri (of the given ExternalSourceType's type string) from
	 * position.
	 */
	void pushContent(ItvScreenDevice source, int commandId, String uri, int position, String contentSource);

	/**
	 * @return what this device plays now, for a companion's pull, or null
	 */
	Playable pullContent();

	/**
	 * A companion made the content at uri available for playback at playbackUrl.
	 */
	void availableContent(ItvScreenDevice source, int commandId, String uri, String playbackUrl);

	/**
	 * source is the companion that sent the notification.
	 */
	void onNotificationReceived(ItvScreenDevice source, int commandId, PlayStatus status);
}
