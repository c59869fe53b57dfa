package com.vallenex.android.utils.async;

import java.util.concurrent.Callable;

/**
 * A promise whose producer runs as a task on a {@link Pipeline}; the producer's returned promise is
 * then followed by this one. Cancelling drops the task if it has not started yet.
 *
 * @param <T> the value type
 */
public class PipelinePromise<T> extends Promise<T> {

    private final Pipeline pipeline;
    private Pipeline.Task task;

    public PipelinePromise(Pipeline pipeline, Callable<Promise<T>> producer) {
        super(producer);
        this.pipeline = pipeline;
    }

    @Override
    protected void doRequest(Pipeline.Priority priority) {
        // The task yields the producer's promise, which the internal callback then follows.
        Pipeline.Task newTask = new Pipeline.Task(upcast(producer), internalCallback, priority);
        // A tag set on this promise goes onto the task only when there is one.
        if (tag != null) {
            newTask.setTag(tag);
        }
        // The task is stored under the lock so a doCancel on another thread sees it. Submitting
        // stays outside the lock.
        synchronized (this) {
            task = newTask;
        }
        pipeline.submit(newTask);
    }

    @Override
    protected void doCancel() {
        Pipeline.Task current;
        // Swapping to null under the lock means a task is cancelled at most once. The cancel call
        // itself runs outside the lock.
        synchronized (this) {
            current = task;
            task = null;
        }
        if (current != null) {
            // false: a task that has already started is not interrupted.
            current.cancel(false);
        }
    }
}
