package com.vallenex.android.pushnotifications;

/**
 * Receives what the push notifications handler reports; the handler that a push library sets
 * through {@link PushNotifications#setImpl(PushNotificationsHandler)} defines the calls.
 */
public interface PushNotificationsListener {
}
