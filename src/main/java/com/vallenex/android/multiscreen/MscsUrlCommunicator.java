/*
 * URL-based communicator for the multiscreen service; it can only be created through the static
 * instantiate factory because its constructor is private.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;

class MscsUrlCommunicator extends AbsUrlCommunicator implements MscsCommunicator {

	@SuppressWarnings("unused")
	private static final String TAG = MscsUrlCommunicator.class.getSimpleName();

	public static MscsUrlCommunicator instantiate(Context context, int timeout) {
		return new MscsUrlCommunicator(context, timeout);
	}

	private MscsUrlCommunicator(Context context, int timeout) {
		super(context, timeout);
		// Assigned after the superclass constructor runs, so mTimeout holds 90000 once
		// construction ends.
		mTimeout = 90000;
	}

}
