package com.vallenex.android.multiscreen;

/**
 * Where the content chosen on this screen plays: here, on a multi-screen companion device, or on
 * a cast receiver.
 */
public enum CompanionScreenType {
	THIS_SCREEN, MSE_DEVICE, CAST
}
