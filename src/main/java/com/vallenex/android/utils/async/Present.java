package com.vallenex.android.utils.async;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Future} that already holds its value. The value may also be a {@link Promise} that a
 * promise's internal callback then follows, so it is taken as any object.
 *
 * @param <T> the value type
 */
public class Present<T> implements Future<T> {

    private final Object value;

    /**
     * Taken as Object rather than T so a Promise can be wrapped for the internal callback to
     * follow.
     */
    public Present(Object value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The value is already there, so there is nothing to cancel.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // Unchecked: with erasure, a value of the wrong type fails where the caller uses it, not
        // here.
        return (T) value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        // The timeout is ignored because the value is already present.
        return get();
    }
}
