package com.vallenex.android.throwables;

/**
 * Thrown when a method that must run on the main thread is called from another one.
 */
public class CalledFromWrongThreadException extends Exception {
    /**
     * Fixed so that serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public CalledFromWrongThreadException(String message) {
        super(message);
    }
}
