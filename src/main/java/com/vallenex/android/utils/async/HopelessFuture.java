package com.vallenex.android.utils.async;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Future} that already failed. {@link #get()} throws a {@link CancellationException} as
 * it is (so callbacks see a cancellation) and wraps any other error in an
 * {@link ExecutionException}.
 *
 * @param <T> the value type
 */
public class HopelessFuture<T> implements Future<T> {

    private final Exception error;

    public HopelessFuture(Exception error) {
        this.error = error;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Already finished, so there is nothing to cancel.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return error instanceof CancellationException;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // A cancellation is thrown unwrapped, matching isCancelled, so callers can tell it from a
        // failure.
        if (error instanceof CancellationException) {
            throw (CancellationException) error;
        }
        // get declares InterruptedException, so it goes out as it is rather than wrapped.
        if (error instanceof InterruptedException) {
            throw (InterruptedException) error;
        }
        throw new ExecutionException(error);
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException {
        // Already finished: the timeout is ignored and TimeoutException is never thrown.
        return get();
    }
}
