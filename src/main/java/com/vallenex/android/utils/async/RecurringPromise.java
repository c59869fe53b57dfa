package com.vallenex.android.utils.async;

import com.vallenex.android.utils.Functions;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p> Essentially, a promise that can be reused. When a request for it is performed, an <b>init</b> request is sent to the data source and,
 * depending on the {@link Refresh} mode, a <b>refresh</b> request as well, either concurrently or after the init completes.
 * The results for the sources are then transformed by {@code transformer}, then broadcasted.
 * <p/>
 * <p> A renewal can also be manually requested by calling {@link #refresh(Pipeline.Priority)}, in which case the source transformation function will receive
 * <b>refresh == true</b>
 *
 * @param <T> The type of the result that can be provided
 */
public class RecurringPromise<T> extends Promise<T> {

	public enum Refresh {CONCURRENT, AFTER_INIT}
	
	/**
	 * Casting the transformer to Object input is sound only because both sources share the type S.
	 */
	private Functions.F2<T, Object, Boolean> transformer; //second(boolean) parameter signals the refresh origin
	private Promise<Object> init;
	private Promise<Object> refresh;
	private Promise<T> refreshView;
	private Refresh refreshMode;
	/**
	 * Counts failures in init and refresh together, so an error is only passed on once both have
	 * failed. A lone success wins.
	 */
	private AtomicInteger errorCount;
	private Pipeline.Priority lastRefreshUrgency;
	private Callback<Object> initCallback;
	private Callback<Object> refreshCallback;

	public <S> RecurringPromise(Promise<S> init, Promise<S> refresh) {
		this(init, refresh, Refresh.CONCURRENT);
	}

	public <S> RecurringPromise(Promise<S> init, Promise<S> refresh, Refresh refreshMode) {
		this(init, refresh, refreshMode, new Functions.F2<T, S, Boolean>() {
			@Override
			public T apply(S source, Boolean refresh) {
				return (T) source;
			}
		});
	}

	public <S> RecurringPromise(Promise<S> init, Promise<S> refresh, Functions.F2<T, S, Boolean> transformer) {
		this(init, refresh, Refresh.CONCURRENT, transformer);
	}

	public <S> RecurringPromise(final Promise<S> init, final Promise<S> refresh, final Refresh refreshMode, final Functions.F2<T, S, Boolean> transformer) {
		super(null);

		this.init = upcast(init);
		this.refresh = upcast(refresh);
		this.refreshMode = refreshMode;
		this.transformer = (Functions.F2<T, Object, Boolean>) transformer;

		// The refresh view does no work of its own; it only re-broadcasts refresh outcomes handed
		// to its callback.
		refreshView = new Promise<T>(null) {
			@Override
			protected void doRequest(Pipeline.Priority priority) {
				//dummy
			}
		};

		errorCount = new AtomicInteger();
		// OFFLINE is the lowest urgency, used when AFTER_INIT starts a refresh before any priority
		// was recorded.
		lastRefreshUrgency = Pipeline.Priority.OFFLINE;

		initCallback = new Callback<Object>() {
			@Override
			public void onFinish(Future<Object> future) {
				synchronized(RecurringPromise.this) {
					//ignore the init result once this promise is already fulfilled
					if(isFullfilled()) return;

					try {
						future.get();
						sendResult(future, false);
					} catch(Exception e) {
						// The first error is held back while the other source may still succeed;
						// the second error is passed on.
						if(errorCount.incrementAndGet() > 1)
							sendResult(future, false);
					}

					//if AFTER_INIT, start the refresh now
					if(refreshMode == Refresh.AFTER_INIT)
						subscribeForRefresh(lastRefreshUrgency);
				}
			}
		};

		refreshCallback = new Callback<Object>() {
			@Override
			public void onFinish(Future<Object> future) {
				synchronized(RecurringPromise.this) {
					try {
						future.get();
						// A successful refresh always replaces the current result, including one
						// produced by init.
						sendResult(future, true);
					} catch(Exception e) {
						if(errorCount.incrementAndGet() > 1)
							if(!isFullfilled()) {
								sendResult(future, true);
							}
					}

					//broadcast to the refresh view as well
					refreshView.internalCallback.onFinish(future);
				}
			}
		};
	}

	public Promise<T> refresh(Pipeline.Priority priority) {
		synchronized(this) {
			// A refresh already in progress is not restarted; only the recorded urgency is
			// updated.
			if(refresh.getStatus() != Status.RUNNING) {
				refresh.forgetResult(Amnesia.FULL);

				refreshView.forgetResult(Amnesia.FULL);

				if(refreshMode == Refresh.CONCURRENT) //if concurrent mode
					subscribeForRefresh(priority); //do it
				else {
					//if init is pending, poke this promise, if it has finished, initiate the refresh directly
					switch(init.getStatus()) {
						case PENDING:
							poke(priority);
							break;

						case FINISHED:
							subscribeForRefresh(priority);
							break;
					}
				}
			}

			lastRefreshUrgency = priority;
		}

		return refreshView;
	}

	@Override
	protected void doRequest(Pipeline.Priority priority) {
		//subscribe for init
		init.subscribe(initCallback, priority);

		//if concurrent refresh, subscribe for it as well
		if(refreshMode == Refresh.CONCURRENT)
			subscribeForRefresh(priority);

		lastRefreshUrgency = priority;
	}

	@Override
	public synchronized void forgetResult(Amnesia amnesia) {
		// State is kept while running so that callbacks in flight stay consistent with the error
		// count.
		if(status != Status.RUNNING) {
			errorCount.set(0);

			init.forgetResult(amnesia);
			refresh.forgetResult(amnesia);

			super.forgetResult(amnesia);
		}
	}

	private void subscribeForRefresh(Pipeline.Priority urgency) {
		refresh.subscribe(refreshCallback, urgency);
	}

	private synchronized void sendResult(Future<Object> sourceFuture, boolean fromRefresh) {
		Future result;
		try {
			// Transformer exceptions and source failures both turn into a failed future instead of
			// being thrown.
			T value = transformer.apply(sourceFuture.get(), fromRefresh);
			result = new Present<T>(value);
		} catch(Exception e) {
			result = new HopelessFuture<T>(e);
		}
		internalCallback.onFinish(upcast(result));
	}
}
