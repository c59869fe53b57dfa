package com.vallenex.android;

/**
 * Callback with one method, release(), which implementers use to free whatever they hold when
 * notified.
 */
public interface SessionExpireListener {
    void release();
}
