package com.vallenex.android.throwables;

/**
 * Thrown when the session needs credentials and neither a credentials provider nor saved login data gives them.
 */
public class MissingCredentialsProvider extends Exception {
    /**
     * Fixed so that serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public MissingCredentialsProvider(String message) {
        super(message);
    }
}
