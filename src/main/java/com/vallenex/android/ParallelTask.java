package com.vallenex.android;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the thread pool, so tasks run in parallel rather than one after
 * another.
 */
public abstract class ParallelTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> exec(Params... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
