package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;

/**
 * Obtained through Builder.newInstance, which returns MscsUrlCommunicator's instance.
 */
public interface MscsCommunicator extends Communicator {

	/**
	 * Hides the URL-based implementation behind the interface.
	 */
	class Builder {
		public static MscsCommunicator newInstance(Context context, int timeout) {
			return MscsUrlCommunicator.instantiate(context, timeout);
		}
	}
}
