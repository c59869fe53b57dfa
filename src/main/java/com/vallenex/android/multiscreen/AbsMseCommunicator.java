package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.OnCommandReceivedListener;

import java.lang.ref.WeakReference;

/**
 * Base of the MSE transports (local UDP and MSCS). Every transport hands what it receives to the
 * one listener set here. Each subclass also has a static getInstance(), which ItvScreenDevice
 * calls by reflection.
 */
public abstract class AbsMseCommunicator {

	/**
	 * Weak, so the listener is not kept alive by a transport. Readers must check get() for null.
	 */
	protected static WeakReference<OnCommandReceivedListener> mListenerRef;

	public static void setOnCommandReceivedListener(OnCommandReceivedListener listener) {
		mListenerRef = new WeakReference<OnCommandReceivedListener>(listener);
	}

	public void sendCommand(ItvScreenDevice target, String command, boolean needsResponse) {
		// A plain send is a delayed send with a delay of 0.
		sendCommandDelayed(target, command, needsResponse, 0);
	}

	public abstract void sendCommandDelayed(ItvScreenDevice target, String command, boolean needsResponse, int delay);

	public abstract void cleanup();
}
