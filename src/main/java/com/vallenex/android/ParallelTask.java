package com.vallenex.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A piece of work run on a background thread, in parallel with other such tasks.
 *
 * @param <Params>   the type of the arguments given to {@link #exec(Object[])}
 * @param <Progress> unused progress type, kept for the callers' signatures
 * @param <Result>   the type of the work's result
 */
public abstract class ParallelTask<Params, Progress, Result> {

    /**
     * Shared by all tasks. A cached pool starts a new thread whenever none is idle, so tasks never
     * queue behind one another and run in no fixed order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected abstract Result doInBackground(Params... params);

    /**
     * Starts {@link #doInBackground(Object[])} with the given arguments on a background thread.
     */
    @SafeVarargs
    public final void exec(final Params... params) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The returned result is not kept.
                doInBackground(params);
            }
        });
    }
}
