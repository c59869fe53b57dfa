package com.vallenex.android.utils;

/**
 * Checks of conditions the code relies on.
 */
public final class Assert {

    private Assert() {
    }

    /**
     * @throws IllegalStateException when the object is null
     */
    public static void assertNotNull(Object object) {
        // Uses a generic message. Pass your own message to tell failures apart.
        assertNotNull("unexpected null", object);
    }

    /**
     * @throws IllegalStateException with the message when the object is null
     */
    public static void assertNotNull(String message, Object object) {
        if (object == null) {
            throw new IllegalStateException(message);
        }
    }
}
