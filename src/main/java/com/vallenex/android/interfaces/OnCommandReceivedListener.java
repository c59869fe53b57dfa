package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.AbsMseCommunicator;

import java.net.InetAddress;

/**
 * Receives what the MSE transports read. onCommandReceived gets an MSE message (JSON or pipe
 * format, null when the transport lost its device list) and returns an answer to send back, or
 * null.
 */
public interface OnCommandReceivedListener {

	/**
	 * communicatorClass identifies which MSE transport read the command; a null return sends no
	 * answer.
	 */
	String onCommandReceived(InetAddress recipient, String mseCommand, Class<? extends AbsMseCommunicator> communicatorClass);

	void onResyncCommandReceived(String payLoad);

	void onEASCommandReceived(String payLoad);

	void onVoiceCommandReceived(String payLoad);
}
