package com.vallenex.android.utils.async;

/**
 * A promise that already holds its value ({@link Promise#forValue(Object)}). When a producer
 * returns one, the waiting promise takes the value at once instead of subscribing.
 *
 * @param <T> the value type
 */
public class SurePromise<T> extends Promise<T> {

    private final T value;

    public SurePromise(T value) {
        super(null);
        this.value = value;
    }

    /**
     * @return the value this promise was made with
     */
    public T get() {
        // Readable without subscribing or requesting.
        return value;
    }

    @Override
    protected void doRequest(Pipeline.Priority maxPriority) {
        // Answers at once on the requesting thread, wrapped in a Present like any producer's
        // result.
        internalCallback.onFinish(new Present<Object>(value));
    }
}
