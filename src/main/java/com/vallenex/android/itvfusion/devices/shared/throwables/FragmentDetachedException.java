package com.vallenex.android.itvfusion.devices.shared.throwables;

/**
 * Thrown when a fragment needs its hosting activity and is no longer attached to one.
 */
public class FragmentDetachedException extends Exception {

    /**
     * No cause is taken: the detached state is the whole failure.
     */
    public FragmentDetachedException(String message) {
        super(message);
    }
}
