package com.vallenex.android.throwables;

/**
 * Thrown when a recording can't be scheduled because the recording quota is used up.
 */
public class InsufficientQuotaException extends Exception {
    /**
     * Fixed so that serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public InsufficientQuotaException() {
        super();
    }
}
