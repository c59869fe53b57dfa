package com.vallenex.android.throwables;

/**
 * Thrown when a screen finds the session already released, e.g. after the process was restarted.
 */
public class EmergencyReleaseException extends Exception {
    /**
     * Fixed so that serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public EmergencyReleaseException() {
        super();
    }
}
