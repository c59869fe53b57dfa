package com.vallenex.android.utils.async;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits on the calling thread for a promise's result. Results are delivered on the main thread,
 * so this must not be used there.
 *
 * @param <T> the value type
 */
public class SyncAdapter<T> implements Future<T> {

    private final Promise<T> promise;
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile Future<T> result;

    public SyncAdapter(Promise<T> promise) {
        this.promise = promise;
        // Subscribing in the constructor catches a result that arrives before get is called.
        promise.subscribe(new Promise.Callback<T>() {
            @Override
            public void onFinish(Future<T> what) {
                // The result is written before countDown, so any thread released by the latch sees
                // it.
                result = what;
                latch.countDown();
            }
        });
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        promise.cancel();
        // Returns true whatever state the promise is in.
        return true;
    }

    @Override
    public boolean isCancelled() {
        // isDone is checked first, because result stays null until the callback has run.
        return isDone() && result.isCancelled();
    }

    @Override
    public boolean isDone() {
        return latch.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // Waits without limit. On the main thread it would never return, since results are
        // delivered there.
        latch.await();
        return result.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Only the wait on the latch is timed; result.get afterwards does not block.
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result.get();
    }
}
