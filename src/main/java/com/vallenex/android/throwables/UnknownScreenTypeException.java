package com.vallenex.android.throwables;

/**
 * Thrown when a multiscreen device reports a screen type the client doesn't know.
 */
public class UnknownScreenTypeException extends Exception {
    /**
     * Fixed so that serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public UnknownScreenTypeException(String message) {
        super(message);
    }
}
