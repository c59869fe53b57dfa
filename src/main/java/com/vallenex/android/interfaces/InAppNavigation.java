package com.vallenex.android.interfaces;

/**
 * Marks an activity opened from inside the main screen; returning from it counts as navigating
 * back to the main screen, not as a new start.
 */
public interface InAppNavigation {
}
