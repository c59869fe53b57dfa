package com.vallenex.android.utils.async;

/**
 * A promise that already failed ({@link Promise#forError(Exception)}); subscribers get the error.
 *
 * @param <T> the value type
 */
public class BrokenPromise<T> extends Promise<T> {

    private final Exception error;

    public BrokenPromise(Exception error) {
        // There is no producer; doRequest answers by itself.
        super(null);
        this.error = error;
    }

    @Override
    protected void doRequest(Pipeline.Priority maxPriority) {
        // Answers at once on the requesting thread with the stored error; nothing goes to a
        // pipeline.
        internalCallback.onFinish(new HopelessFuture<Object>(error));
    }
}
