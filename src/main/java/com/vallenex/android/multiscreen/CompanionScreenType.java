package com.vallenex.android.multiscreen;

/**
 * What the chosen companion screen is: this device itself, another screen that plays pushed
 * content, or a screen that also takes soft-remote keys (an STB).
 */
public enum CompanionScreenType {
	THIS_SCREEN, SCREEN, REMOTE_CONTROLLED
}
