package com.vallenex.android.utils.async;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class Promise<T> implements Pokeable {
    private static final String TAG = "Promise";

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    public enum FinishDetail {
        NA, FULFILLED, ERROR, CANCELLED, INTERRUPTED
    }

    /**
     * An interface for subscribing to values delivered by {@link Promise}s.
     * 
     * @param <T> the value type
     * 
     * @see #subscribe(Callback)
     */
    public static interface Callback<T> {
        void onFinish(Future<T> what);
    }

    /**
     * A convenience subscriber implementation, see {@link #onFinish(Future)}.
     * 
     * @param <T>
     *            the value type
     *
     * @see #onArrival(Object)
     * @see #onError(Exception)
     * @see #onCancel(Exception)
     * @see #onInterrupt(Exception)
     */
    public static abstract class AbstractCallback<T> implements Callback<T> {
        /**
         * get() is called before onArrival so an exception thrown by onArrival itself is not
         * mistaken for a failed result.
         */
        @Override
        public void onFinish(Future<T> what) {
            T arrival = null;
            boolean arrived = false;

            try {
                arrival = what.get();
                arrived = true;
            } catch (ExecutionException e) {
                // ExecutionException and RuntimeExecutionException layers are stripped so onError
                // sees the underlying cause.
                onError(unwrap(e));
            } catch (CancellationException e) {
                onCancel(e);
            } catch (InterruptedException e) {
                onInterrupt(e);
            }

            if (arrived) {
                onArrival(arrival);
            }
        }

        /**
         * Responds to a result successfully coming from a promise.
         * 
         * @param value
         *            the arriving result
         * 
         * @see #onError(Exception)
         * @see #onCancel(Exception)
         * @see #onInterrupt(Exception)
         */
        protected abstract void onArrival(T value);

        /**
         * Handles any generic exception caused by the chain of chained
         * promises. The value that was waiting to be processed is lost, and an
         * error value is to be delivered instead.
         * 
         * @param e
         *            the error in question
         * 
         * @see #onArrival(Object)
         * @see #onCancel(Exception)
         * @see #onInterrupt(Exception)
         */
        protected abstract void onError(Exception e);

        /**
         * Handles the event of a cancellation occurring before the value would
         * be delivered.
         * 
         * @param e
         *            the <b>possible</b> exception that caused the cancellation
         *            (if available)
         * 
         * @see #onArrival(Object)
         * @see #onError(Exception)
         * @see #onInterrupt(Exception)
         */
        protected void onCancel(Exception e) {
            // Cancellation falls through to onInterrupt unless overridden, so one override covers
            // both.
            onInterrupt(e);
        }

        /**
         * Handles thread-related exceptions. Assume a dubious state of the
         * value.
         * 
         * @param e
         *            the exception in question
         * 
         * @see #onArrival(Object)
         * @see #onError(Exception)
         * @see #onCancel(Exception)
         */
        protected void onInterrupt(Exception e) {

        }
    }

    /**
     * Class specialization of the {@link Callback} interface, which takes the
     * creation environment (specifically, a {@link Fragile fragile}) into
     * account when delivering values or errors. The callable itself must not
     * contain any reference to the underlying fragile container.
     * 
     * @param <T>
     *            the value type
     */
    public static abstract class UICallback<T> extends AbstractCallback<T> {
        protected Fragile fragile;

        public UICallback(Activity fragile) {
            this(Fragile.from(fragile));
        }

        public UICallback(Fragment fragile) {
            this(Fragile.from(fragile));
        }

        public UICallback(android.app.Fragment fragile) {
            this(Fragile.from(fragile));
        }

        public UICallback(Service fragile) {
            this(Fragile.from(fragile));
        }

        public UICallback(Fragile fragile) {
            this.fragile = fragile;
        }

        public Context getContext() {
            return fragile.getContext();
        }

        /**
         * Final so a subclass cannot skip the liveness check; results for a finishing activity or
         * detached fragment are dropped silently.
         */
        @Override
        public final void onFinish(Future<T> what) {
            if (!fragile.isActive()) {
                ItvLog.w(TAG, "No activity or fragment currently attached, ignoring this callback");
                return;
            }

            super.onFinish(what);
        }

        private static final String TAG = "UICallback";
    }

    public static interface Hopeful {
        <T, P extends Promise<T>> P hope(P what);
    }

    /**
     * A container for the ongoing {@link Promise Promises} bound to a
     * {@link Fragile}; {@link #drop()} unsubscribes the fragile from all of
     * them. Uses a {@link WeakHashMap} internally, thus the held promises are
     * not kept alive by the holder.
     */
    public static class Holder {
        /**
         * Hint to the caller, this holder holds a {@link Fragile} for
         * convenience.
         */
        private final Fragile    fragile;
        private final WeakHashMap<Promise<?>, Object> hopes;

        public Holder(Fragile fragile) {
            this.fragile = fragile;
            hopes = new WeakHashMap<Promise<?>, Object>();
        }

        /**
         * Promises are weak keys, so a held promise the caller no longer references disappears
         * from the holder without drop().
         */
        public synchronized <T, P extends Promise<T>> P hold(P hope) {
            hopes.put(hope, DUMMY);
            return hope;
        }

        /**
         * Unsubscribes only this holder's fragile; the promises keep running.
         */
        public synchronized void drop() {
            for(Promise<?> hope : hopes.keySet() ) {
                hope.unsubscribe(fragile);
            }
            hopes.clear();
        }

        public Fragile getFragile() {
            return fragile;
        }

        public synchronized <T> boolean remove(Promise<T> hope) {
            return hopes.remove(hope) != null;
        }

        private static final Object DUMMY = new Object();
    }

    /**
     * An unchecked wrapper for execution failures, looked through by
     * {@link #unwrap(Exception)}.
     */
    public static class RuntimeExecutionException extends RuntimeException {
        public RuntimeExecutionException(Throwable cause) {
            super(cause);
        }

        public RuntimeExecutionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static final Functions.F1<Object, Object> IDENTITY_TRANSFORMER = new Functions.F1<Object, Object>(){
        @Override
        public Object apply(Object value) {
            return value;
        }
    };

    public static final Functions.F1<Object, Object> FAIL_TRANSFORMER = new Functions.F1<Object, Object>(){
        @Override
        public Object apply(Object value) {
            return forError(new RuntimeException("FAIL_TRANSFORMER"));
        }
    };

    public static final Functions.FN<Future<Object>, Future<Object>> IDENTITY_REDUCER = new Functions.FN<Future<Object>, Future<Object>>(){
        @Override
        public Future<Object> apply(Future<Object>... futures) {
            return new Present(futures);
        }
    };

    protected Status           status;
    protected FinishDetail finishDetail;

    /**
     * The associated promise content.
     * 
     * @see #subscribe(Callback)
     */
    protected Future<Object>   future;

    protected Pipeline.Priority maxPriority;

    /**
     * The task that produces the promise result.
     */
    protected Callable<Promise<T>>  producer;

    private Set<Callback<T>>   subscribers;
    private Set<Callback<T>>   subscribersForFulfillment;
    private Set<Callback<T>>   subscribersRecurring;
    private volatile PromiseCache<Object, T> cache;

    protected Promise<T>.InternalCallback internalCallback;

    private volatile boolean autoForget;
    
    protected String tag;

    /**
     * @param producer
     *            the task that produces the result
     */
    public Promise(Callable<Promise<T>> producer) {
        this.producer = producer;

        reset();

        subscribers = new HashSet<>();
        subscribersForFulfillment = new HashSet<>();
        subscribersRecurring = new HashSet<>();

        internalCallback = new InternalCallback();
        cache = null;
    }

    protected void reset() {
        status = Status.PENDING;
        finishDetail = FinishDetail.NA;
        future = null;

        maxPriority = Pipeline.Priority.OFFLINE;
    }

    void setCache(PromiseCache<Object, T> cache) {
        this.cache = cache;
    }

    /**
     * Helper for detection of a promise that delivers its results properly.
     * 
     * @return true if the promise returned a valid result, false otherwise
     */
    public synchronized boolean isFullfilled() {
        return finishDetail == FinishDetail.FULFILLED;
    }

    public synchronized boolean isFinished() {
        return status == Status.FINISHED;
    }

    public synchronized boolean isRunning() {
        return status == Status.RUNNING;
    }

    public void subscribe(Callback<T> subscriber, Pipeline.Priority priority) {
        subscribe(subscriber, priority, subscribers, this::isFinished);
    }

    /**
     * Subscribes the caller to the promise. The caller will receive the promise
     * result when either the Promise returns with some value, or it fails with
     * an error.
     * 
     * Multiple concurrent subscribers are assumed, and no priorities are taken
     * into account for handling the callbacks.
     * 
     * @param subscriber
     *            the entity to receive and handle the result
     *            
     * @see #unsubscribe(Callback)
     * @see #unsubscribe(Activity)
     * @see #unsubscribe(android.app.Fragment)
     * @see #unsubscribe(Fragment)
     */
    private void subscribe(Callback<T> subscriber, Pipeline.Priority priority, Set<Callback<T>> subscribers,
                           Functions.BooleanSupplier isFinished) {
        // force means the promise is not yet in the state the set waits for, so the subscriber is
        // queued; otherwise it is called at once with the stored future.
        boolean force;
        // Triggers a request first (without forgetting failures) so subscribing to a PENDING
        // promise starts it.
        poke(priority, false);
        
        synchronized (this) {
            force = !isFinished.getAsBoolean();

            // Recurring subscribers are always kept, even when notified immediately, so they also
            // receive later runs.
            if (force || subscribers == subscribersRecurring) {
                subscribers.add(subscriber);
            }
        }

        // For subscribeForFulfillment, isFullfilled true means the stored future holds the value;
        // if finished with an error the subscriber is queued instead and waits for a successful
        // rerun.
        if (!force) {
            notifySubscriber(subscriber, (Future<T>) future);
        }
    }

    public void subscribe(Callback<T> subscriber) {
        subscribe(subscriber, Pipeline.Priority.MEDIUM);
    }

    public void subscribeForFulfillment(Callback<T> subscriber, Pipeline.Priority priority) {
        subscribe(subscriber, priority, subscribersForFulfillment, this::isFullfilled);
    }

    public void subscribeRecurring(Callback<T> subscriber) {
        subscribe(subscriber, Pipeline.Priority.MEDIUM, subscribersRecurring, this::isFinished);
    }

    /**
     * Retracts any previous Activity subscription. This will not cancel
     * anything but only forget out the callbacks bound to this Activity.
     * 
     * @see #subscribe(Callback)
     * @see #unsubscribe(Callback)
     * @see #unsubscribe(Fragment)
     * @see #unsubscribe(android.app.Fragment)
     */
    public synchronized void unsubscribe(Activity fragile) {
        unsubscribe(Fragile.from(fragile));
    }

    /**
     * Helper. Delegates to {@link #unsubscribe(Fragile)}.
     * 
     * @see #unsubscribe(Activity)
     */
    public synchronized void unsubscribe(Fragment fragile) {
        unsubscribe(Fragile.from(fragile));
    }

    /**
     * Helper. Delegates to {@link #unsubscribe(Fragile)}.
     * 
     * @see #unsubscribe(Activity)
     */
    public synchronized void unsubscribe(android.app.Fragment fragile) {
        unsubscribe(Fragile.from(fragile));
    }

    /**
     * This will not cancel anything but only forget out the callbacks bound to
     * this Activity.
     * 
     * @param fragile
     * 
     * @see #subscribe(Callback)
     * @see #unsubscribe(Callback)
     * @see #unsubscribe(Activity)
     * @see #unsubscribe(android.app.Fragment)
     * @see #unsubscribe(Fragment)
     */
    public synchronized void unsubscribe(Fragile fragile) {
        filterFragile(subscribers, fragile);
        filterFragile(subscribersForFulfillment, fragile);
        filterFragile(subscribersRecurring, fragile);
    }

    /**
     * More generic: unsubscribes an arbitrary {@link Callback callback}. Only
     * callbacks <b>directly</b> passed to {@link #subscribe(Callback)} will be
     * removed, while those arising from promise continuation will be left in
     * place (as per limitations of {@link #then(Functions.F1)}.
     * 
     * @param callback
     *            the callback to remove
     */
    public synchronized void unsubscribe(Callback<T> callback) {
        filter(subscribers, callback);
        filter(subscribersForFulfillment, callback);
        filter(subscribersRecurring, callback);
    }

    /**
     * Retracts previous Service subscription. This will not cancel anything
     * but only forget out the callbacks bound to this Service.
     *
     * @see #subscribe(Callback)
     * @see #unsubscribe(Callback)
     * @see #unsubscribe(Fragment)
     * @see #unsubscribe(android.app.Fragment)
     */
    public synchronized void unsubscribe(Service fragile) {
        filterFragile(subscribers, fragile, true);
        filterFragile(subscribersForFulfillment, fragile, true);
        filterFragile(subscribersRecurring, fragile, true);
    }

    /**
     * For an activity, UI callbacks bound to its fragments also match, because a fragment's
     * context is its activity.
     */
    private void filterFragile(Set<Callback<T>> subscribers, Fragile fragile) {
        boolean activity = fragile instanceof ActivityFragile;
        for (Iterator<Callback<T>> iterator = subscribers.iterator(); iterator.hasNext();) {
            Callback<T> subscriber = iterator.next();
            UICallback<T> uiCallback;

            if (subscriber instanceof UICallback) {
                uiCallback = (UICallback<T>) subscriber;
                if (uiCallback.fragile.match(fragile)
                    || (activity && fragile.getContext() == uiCallback.getContext())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * With serviceContext set, callbacks whose context is the given service are removed as well as
     * those whose fragile matches it directly.
     */
    private void filterFragile(Set<Callback<T>> subscribers, Object fragile, boolean serviceContext) {
        for (Iterator<Callback<T>> iterator = subscribers.iterator(); iterator.hasNext();) {
            Callback<T> subscriber = iterator.next();
            UICallback<T> uiCallback;

            if (subscriber instanceof UICallback) {
                uiCallback = (UICallback<T>) subscriber;
                if (uiCallback.fragile.match(fragile)
                    || (serviceContext && uiCallback.getContext() == fragile)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Matches by identity, not equals.
     */
    private void filter(Set<Callback<T>> subscribers, Callback callback) {
        for (Iterator<Callback<T>> iterator = subscribers.iterator(); iterator.hasNext();) {
            if (iterator.next() == callback) {
                iterator.remove();
            }
        }
    }

    public synchronized Status getStatus() {
        return status;
    }

    @Override
    public final void poke(Pipeline.Priority recommendedPriority) {
        poke(recommendedPriority, true);
    }

    protected void poke(Pipeline.Priority recommendedPriority, boolean forget) {
        boolean inactive;

        synchronized (this) {
            // A promise that is idle and not fulfilled (PENDING, or FINISHED with error, cancel or
            // interrupt) is restarted; a fulfilled result is never re-requested here.
            inactive = status != Promise.Status.RUNNING && finishDetail != Promise.FinishDetail.FULFILLED;
        }

        if (inactive) {
            if (forget) {
                // Only the public poke clears a failed result so the rerun can start; subscribe
                // passes false and so leaves a finished failure in place.
                forgetResult(Amnesia.FAILURES_ONLY);
            }
            request(recommendedPriority);
        }
    }

    @Override
    public void poke() {
        poke(maxPriority);
    }

    /**
     * Starts the actual promise processing, so that the
     * {@link #internalCallback} can receive the results. A typical call stack
     * will include or end with a {@link #resolve(Promise)} call, supplying the
     * {@link #internalCallback} with determined values:
     * <code>
     * resolve(someInPromiseProcessor(params));
     * </code>
     */
    protected abstract void doRequest(Pipeline.Priority maxPriority);

    protected void request(Pipeline.Priority priority) {
        boolean active;

        // Priorities compare by enum order; a smaller ordinal is treated as more urgent, so
        // maxPriority only moves toward more urgent values and the raise is forwarded to a pending
        // continuation.
        if (priority.compareTo(maxPriority) < 0) {
            maxPriority = priority;
            internalCallback.poke(priority);
        }

        synchronized (this) {
            // The PENDING to RUNNING switch is done under the lock so concurrent requests call
            // doRequest only once per run.
            active = status == Status.PENDING;
            if (active) {
                status = Status.RUNNING;
            }
        }

        if (active) {
            doRequest(priority);
        }
    }

    /**
     * Postprocessing entry point, for additional actions to take immediately
     * after {@link #internalCallback} finish.
     */
    protected void onFinish() {}

    /**
     * Dispatches the value delivery to be executed on the next UI queue cycle.
     * This will ensure that subscribed callbacks will not run before the calls
     * to {@link #subscribe(Callback)} return.
     * 
     * Note that the queue-dispatching can be avoided if the calling thread is
     * the UI thread.
     * 
     * @param immediate if true and called on the UI thread, the
     *      queue-dispatching will be skipped in favor of running immediately
     *      on the current thread.
     */
    protected void scheduleFinish(boolean immediate) {
        // Posting to the main looper guarantees subscribers run after subscribe() returns and
        // always on the UI thread.
        if (immediate && isOnUIThread()) {
            internalCallback.run();
        } else {
            HANDLER.post(internalCallback);
        }
    }

    /**
     * A throwing subscriber is logged and skipped so the remaining subscribers are still notified;
     * the cache is told about every access.
     */
    private void notifySubscriber(Callback<T> subscriber, Future<T> finish) {
        try {
            subscriber.onFinish(finish);
        } catch (Exception e) {
            ItvLog.e(TAG, "Promise subscriber failed at handling callback", e);
        }

        notifyCacheForAccess();
    }

    private void notifySubscribers(Future<T> finish,
                                   Callback<T>[] subscribers,
                                   FinishDetail detail,
                                   Callback<T>[] subscribersForFulfillment,
                                   Callback<T>[] subscribersRecurring) {
        for (Callback<T> subscriber : subscribers) {
            notifySubscriber(subscriber, finish);
        }

        if (detail == FinishDetail.FULFILLED) {
            for (Callback<T> subscriber : subscribersForFulfillment) {
                notifySubscriber(subscriber, finish);
            }
        }

        for (Callback<T> subscriber : subscribersRecurring) {
            notifySubscriber(subscriber, finish);
        }
    }

    private void notifyCacheForFulfill() {
        PromiseCache<Object, T> localCache = cache;

        if (localCache == null) {
            return;
        }

        localCache.resultAppeared(this);
    }

    private void notifyCacheForForget() {
        PromiseCache<Object, T> localCache = cache;

        if (localCache == null) {
            return;
        }

        localCache.resultDisappeared(this);
    }

    private void notifyCacheForAccess() {
        PromiseCache<Object, T> localCache = cache;

        if (localCache == null) {
            return;
        }

        localCache.resultAccessed(this);
    }

    /**
     * Unlocks the promise for a possible new execution, dropping the stored
     * result. Has no effect while the promise is running.
     * 
     * <b>To <i>kick off</i> a new resolve request, use {@link #poke()}.</b>
     * 
     * @param mode
     *            whether to forget any result or only a failed one
     */
    public synchronized void forgetResult(Amnesia mode) {
        // A running promise cannot be forgotten; the call is silently ignored.
        if (status == Status.RUNNING) {
            return;
        }

        // FAILURES_ONLY keeps a fulfilled result and resets every other outcome, including a
        // never-run PENDING state.
        if (mode == Amnesia.FULL
            || (mode == Amnesia.FAILURES_ONLY && !isFullfilled())) {

            notifyCacheForForget();

            reset();
        }
    }

    /**
     * Marks the promise as <b>autoforgetting</b>. This causes the promise to be
     * automatically <b>forgotten</b> (see {@link #forgetResult(Amnesia)
     * forgetResult} after a single value delivery.
     * 
     * @param autoForget
     */
    public synchronized void setAutoForget(boolean autoForget) {
        this.autoForget = autoForget;
    }
    
    public synchronized boolean isAutoForget() {
        return autoForget;
    }
    
    /**
     * Tries to cancel the promise. This may run the promise chain backwards,
     * using {@link #cancel()} of the continuation promise.
     * 
     * Do not override this method. Implement or override the functionality
     * via {@link #doCancel()} instead.
     */
    public final void cancel() {
        // The callback is swapped under the lock so the old one, now flagged cancelled, ignores
        // any later result, while the new one carries the CancellationException to subscribers.
        InternalCallback temporal;
        InternalCallback cancelled;

        synchronized (this) {
            // Only a RUNNING promise can be cancelled; PENDING or FINISHED promises are left
            // untouched.
            if (status != Status.RUNNING) {
                return;
            }

            temporal = internalCallback;
            temporal.cancel();

            cancelled = internalCallback = new InternalCallback();
        }

        // Called outside the lock; a CancellationException makes delivery immediate on the UI
        // thread, otherwise it is posted.
        cancelled.onFinish(new HopelessFuture<>(new CancellationException()));

        doCancel();
        // Cancels backwards through the chain: the continuation the old callback was waiting on is
        // cancelled after this promise.
        temporal.cancelContinuation();
    }

    protected void doCancel() {}

    public <Result> void resolve(Promise<Result> continuation) {
        internalCallback.onFinish(new Present(continuation));
    }

    public static <Result> Callable<Promise<Result>> wrap(final Callable<Result> producer) {
        return new Callable<Promise<Result>>() {
            @Override
            public Promise<Result> call() throws Exception {
                return forValue(producer.call());
            }
        };
    }

    public static <Result> Promise<Result> forValue(Result value) {
        return new SurePromise<>(value);
    }

    public static <Result> Promise<Result> forError(Exception error) {
        return new BrokenPromise<Result>(error);
    }

    public static <Result> Promise<Result> forPromise(final Promise<Result> continuation) {
        return new Promise<Result>(null) {
            @Override
            protected void doRequest(Pipeline.Priority maxPriority) {
                resolve(continuation);
            }
        };
    }

    public static <Result> Promise<Result> forLater() {
        return new Promise<Result>(null) {
            @Override
            protected void doRequest(Pipeline.Priority maxPriority) {}
        };
    }
    
    protected void log(Exception e) {
    }

    /**
     * Returns null unless the stored future is a Present; errors and pending states also yield
     * null.
     */
    protected T getContent() {
        try {
            if (future instanceof Present) {
                return (T) future.get();
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Represents all the dirty bits and pieces that come with binding a
     * transformer function to a promise.
     */
    private static <Result, T> Functions.FN<Future<Result>, Future<T>> simple(final Functions.F1<Result, T> transformer) {
        return new Functions.FN<Future<Result>, Future<T>>() {
            @Override
            public Future<Result> apply(Future<T>... futures) {
                Future<T> future = futures[0];

                try {
                    return new Present<Result>(transformer.apply(future.get()));
                } catch (Exception e) {
                    return new HopelessFuture<Result>(e);
                }
            }
        };
    }

    /**
     * A typeless pass-through function applicable to any promises.
     * 
     * @see Promise#upcast(Callable)
     * @see Promise#upcast(Promise)
     */
    public static <T> Callable<Object> upcast(Callable<Promise<T>> promise) {
        return (Callable<Object>) (Callable<?>) promise;
    }

    /**
     * A pass-through transformer.
     *
     * @see #then(Functions.F1, Promise)
     */
    public static <Result> Functions.F1<Result, Result> identity() {
        return (Functions.F1<Result, Result>) IDENTITY_TRANSFORMER;
    }

    public <Result> Promise<Result> then(Pipeline pipeline, Functions.F1<Result, T> transformer) {
        return then(pipeline, transformer, null);
    }

    public <Result> Promise<Result> then(Pipeline pipeline, final Functions.F1<Result, T> transformer, Promise<Result> errorContinuation) {
        return also(new Functions.F1<Promise<Result>, T>() {
            @Override
            public Promise<Result> apply(final T value) {
                Callable<Promise<Result>> resultPromiseProducer = new Callable<Promise<Result>>() {
                    @Override
                    public Promise<Result> call() throws Exception {
                        return forValue(transformer.apply(value));
                    }
                };

                return pipeline.makePromise(resultPromiseProducer);
            }
        }, errorContinuation);
    }

    public <Result> Promise<Result> also(Functions.F1<Promise<Result>, T> transformer) {
        return also(transformer, null);
    }

    public <Result> Promise<Result> also(Functions.F1<Promise<Result>, T> transformer, Promise<Result> errorContinuation) {
        return then((Functions.F1) transformer, (Promise) errorContinuation);
    }

    public <Result> Promise<Result> also2(Functions.F1<Promise<Result>, T> transformer, Functions.F1<Promise<Result>, Exception> errorTransformer) {
        return then((Functions.F1) transformer, (Functions.F1) errorTransformer);
    }

    /**
     * A discarding promise sugar.
     * @param sink
     *            the promise to continue with, regardless of the value
     */
    public <Result> Promise<Result> also(final Promise<Result> sink, Promise<Result> errorContinuation) {
        return also(new Functions.F1<Promise<Result>, T>() {
            @Override
            public Promise<Result> apply(T value) {
                return sink;
            }
        }, errorContinuation);
    }

    public <Result> Promise<Result> then(Functions.F1<Result, T> transformer) {
        return then(transformer, (Functions.F1<Promise<Result>, Exception>) null);
    }

    public <Result> Promise<Result> then(Functions.F1<Result, T> transformer, final Promise<Result> errorContinuation) {
        Functions.F1<Promise<Result>, Exception> errorTransformer;

        if (errorContinuation != null) {
            errorTransformer = new Functions.F1<Promise<Result>, Exception>() {
                @Override
                public Promise<Result> apply(Exception value) {
                    return errorContinuation;
                }
            };
        } else {
            errorTransformer = null;
        }

        return then(transformer, errorTransformer);
    }

    public Promise<T> catch_(Functions.F1<Promise<T>, Exception> errorTransformer) {
        return then(identity(), errorTransformer);
    }

    /**
     * With an error transformer, any failure in this promise or the transformer is replaced by the
     * promise it returns; a Promise result is chained with the same error handler so failures
     * further down are caught too.
     */
    public <Result> Promise<Result> then(Functions.F1<Result, T> transformer, final Functions.F1<Promise<Result>, Exception> errorTransformer) {
        Functions.FN<Future<Result>, Future<T>> reducer;

        if (errorTransformer != null) {
            final Functions.FN<Future<Result>, Future<T>> simple = simple(transformer);
            reducer = new Functions.FN<Future<Result>, Future<T>>() {
                @Override
                public Future<Result> apply(Future<T>... futures) {
                    try {
                        Future<Result> future = simple.apply(futures);
                        Result value = future.get();

                        // Without this, an error from a returned promise would bypass
                        // errorTransformer, because the group only reaches it after the outer
                        // reducer has already succeeded.
                        if (value instanceof Promise) {
                            final Promise<Result> cast = (Promise<Result>) value;
                            return new Present(cast.then(Promise.<Result>identity(), errorTransformer));
                        }

                        return future;
                    } catch (Exception e) {
                        e = unwrap(e);
                        ItvLog.d(TAG, "Yielding error continuation because of exception", e);

                        try {
                            Promise<Result> next;
                            next = errorTransformer.apply(e);

                            return new Present(next);
                        } catch (Exception e1) {
                            e1 = unwrap(e1);
                            return new HopelessFuture<Result>(e1);
                        }
                    }
                }
            };
        } else {
            reducer = simple(transformer);
        }

        return new PromiseGroup<Result, T>(reducer, this);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    private static boolean isOnUIThread() {
        Looper looper = Looper.myLooper();
        return looper != null && looper == Looper.getMainLooper();
    }

    /**
     * Peels wrapper layers only while the cause is an Exception; an Error cause stops the loop,
     * leaving the wrapper. E.g. ExecutionException(RuntimeExecutionException(IOException)) yields
     * the IOException.
     */
    public static Exception unwrap(Exception e) {
        Throwable loop = e;
        while ((loop instanceof ExecutionException
                || loop instanceof RuntimeExecutionException)
               && loop.getCause() instanceof Exception) {
            loop = loop.getCause();
        }
        return (Exception) loop;
    }

    public static <X, Y> Promise<Pair<X, Y>> pair(Promise<X> p1, Promise<Y> p2) {
        // Produces a pair only after p1 finishes, so p2's request is made inside p1's
        // continuation.
        return p1.also((x) -> p2.then((y) -> new Pair<>(x, y)));
    }

    public static <T> Promise<Object> upcast(Promise<T> promise) {
        return (Promise<Object>) promise;
    }

    public static <T> Future<Object> upcast(Future<T> future) {
        return (Future<Object>) future;
    }

    public enum Amnesia {
        FULL, FAILURES_ONLY
    }

    public abstract static class Fragile {
        public static Fragile from(Activity fragile) {
            return new ActivityFragile(fragile);
        }

        public static Fragile from(Fragment fragile) {
            return new FragmentFragile(fragile);
        }

        public static Fragile from(android.app.Fragment fragile) {
            return new AppFragmentFragile(fragile);
        }

        public static Fragile from(Service fragile) {
            return new ServiceFragile(fragile);
        }

        abstract boolean isActive();

        protected abstract Object getRef();

        public abstract Context getContext();

        @Override
        public boolean equals(Object o) {
            boolean result;

            if (o == this) {
                result = true;
            } else {
                if (o instanceof Fragile) {
                    Fragile that = (Fragile) o;

                    // Two fragiles are equal when they wrap the same object; once both references
                    // are cleared they compare equal as both null.
                    result = this.getRef() == that.getRef();
                } else {
                    result = super.equals(o);
                }
            }

            return result;
        }

        /**
         * Accepts either a raw Activity, Fragment or Service, or another Fragile wrapping the same
         * object.
         */
        final boolean match(Object fragile) {
            return getRef() == fragile
                    || equals(fragile);
        }
    }

    private static class ActivityFragile extends Fragile {
        protected volatile WeakReference<Activity> ref;

        ActivityFragile(Activity fragile) {
            this.ref = new WeakReference<>(fragile);
        }

        @Override
        protected Object getRef() {
            return ref.get();
        }

        @Override
        public boolean isActive() {
            Activity fragile = ref.get();
            return fragile != null && !fragile.isFinishing();
        }

        @Override
        public Context getContext() {
            return ref.get();
        }
    }

    private static class FragmentFragile extends Fragile {
        protected volatile WeakReference<Fragment> ref;

        FragmentFragile(Fragment fragile) {
            this.ref = new WeakReference<>(fragile);
        }

        @Override
        protected Object getRef() {
            return ref.get();
        }

        @Override
        public boolean isActive() {
            Fragment fragile = ref.get();
            // Delivery to a fragment needs it added, with a view, and its activity not finishing.
            return fragile != null
                   && fragile.isAdded()
                   && fragile.getView() != null
                   && fragile.getActivity() != null
                   && !fragile.getActivity().isFinishing();
        }

        @Override
        public Context getContext() {
            Fragment fragment = ref.get();
            if (fragment == null) {
                return null;
            }
            return fragment.getActivity();
        }
    }

    private static class AppFragmentFragile extends Fragile {
        protected volatile WeakReference<android.app.Fragment> ref;

        AppFragmentFragile(android.app.Fragment fragile) {
            this.ref = new WeakReference<>(fragile);
        }

        @Override
        protected Object getRef() {
            return ref.get();
        }

        @Override
        public boolean isActive() {
            android.app.Fragment fragile = ref.get();
            return fragile != null
                   && fragile.isAdded()
                   && fragile.getView() != null
                   && fragile.getActivity() != null
                   && !fragile.getActivity().isFinishing();
        }

        @Override
        public Context getContext() {
            android.app.Fragment fragment = ref.get();
            if (fragment == null) {
                return null;
            }
            return fragment.getActivity();
        }
    }

    private static class ServiceFragile extends Fragile {
        protected volatile WeakReference<Service> ref;

        ServiceFragile(Service service) {
            this.ref = new WeakReference<>(service);
        }

        @Override
        public boolean isActive() {
            // A service counts as active as long as it has not been garbage collected.
            return ref.get() != null;
        }

        @Override
        protected Object getRef() {
            return ref.get();
        }

        @Override
        public Context getContext() {
            return ref.get();
        }
    }

    /**
     * The internal dummy callback-receiver which will directly handle any
     * incoming requests to the associated Promise. It also pre-screens the
     * incoming values for special properties (e.g. Continuation) that warrant
     * different handling from a plain result.
     * 
     * When the incoming result is a {@link Promise}, those two are linked to
     * form a proxy by monitoring results coming in from the continuation
     * (See {@link #inspect(Future)}).
     *
     */
    public final class InternalCallback extends AbstractCallback<Object>
            implements Runnable {
        private boolean               cancelled;
        private Promise<Object>       continuation;
        private Future<Object>        finalWhat;
        private Future<Object>        eventualWhat;

        protected InternalCallback() {
            super();
        }

        protected boolean inspect(Future<Object> future) {
            Object resulting;
            
            try {
                resulting = future.get();
            } catch (Exception e) {
                return true; // Failures are delivered as they are
            }
            
            // A SurePromise already holds its value, so it is unwrapped inline instead of
            // subscribing to it; this recurses into onFinish and posts a second delivery carrying
            // the plain value.
            if (resulting instanceof SurePromise) {
                SurePromise surety = (SurePromise) resulting;
                onFinish(new Present(surety.get()));
                return false;
            }
            
            if (resulting instanceof Promise) {
                // Chaining: this callback subscribes to the continuation, so its eventual result
                // re-enters onFinish and is inspected again; nested promises unwrap one level per
                // round.
                continuation = (Promise<Object>) resulting;
                continuation.subscribe(this, maxPriority);
                return false;
            }
            
            return true;
        }
        
        /**
         * Called with the Promise lock held from internalFinish; publishes the final future and
         * status together so readers of isFinished and future see a consistent pair.
         */
        private void finish(FinishDetail detail) {
            future = finalWhat;
            finalWhat = null;
            status = Status.FINISHED;
            finishDetail = detail;
            Promise.this.onFinish();
        }

        /**
         * Decides whether delivery may run inline on the UI thread; only a CancellationException
         * from what.get() keeps immediate true, so a cancel from cancel() finishes at once while
         * values and errors are always posted to the next main-looper cycle.
         */
        @Override
        public void onFinish(Future<Object> what) {
            // Only a cancellation may be finished immediately on the UI thread
            boolean immediate = true;

            try {
                what.get();
                immediate = false;
            } catch (CancellationException e) {
            } catch (Exception e) {
                immediate = false;
            }

            onFinish(what, immediate);

        }

        public void onFinish(Future<Object> what, boolean schedulable) {
            synchronized (Promise.this) {
                eventualWhat = what;
            }

            scheduleFinish(schedulable);
        }

        private void internalFinish() {
            Future<Object> what;
            Callback<T>[] subscribers;
            Callback<T>[] subscribersForFulfillment = null;
            Callback<T>[] subscribersRecurring;
            FinishDetail detail;

            synchronized (Promise.this) {
                // Several posted runs can share one callback; the first consumes eventualWhat and
                // later runs see null and return, so each stored result is delivered once.
                if (eventualWhat == null) {
                    return;
                }

                what = eventualWhat;
                eventualWhat = null;

                // For cancelled promises, this will not resume branching.
                if (cancelled) {
                    // Branching/continuation will be cancelled
                    return;
                }

                // A false result means the value was a promise (continuation or SurePromise) that
                // has been re-routed back into this callback, so the promise stays RUNNING and
                // subscribers are not notified yet.
                if (!inspect(what)) {
                    return;
                }

                continuation = null;
                finalWhat = what;

                // Runs the AbstractCallback dispatch, which calls
                // onArrival/onError/onCancel/onInterrupt and thereby finish(); finishDetail must
                // be set before it is read below.
                super.onFinish(what);

                // Subscribers are copied and cleared under the lock but called outside it, so a
                // callback may subscribe or unsubscribe without deadlock or
                // concurrent-modification errors.
                subscribers = Promise.this.subscribers.toArray(new Callback[Promise.this.subscribers.size()]);
                Promise.this.subscribers.clear();

                detail = Promise.this.finishDetail;

                // Fulfillment subscribers survive errors and cancellations and stay registered for
                // a later successful run.
                if (detail == FinishDetail.FULFILLED) {
                    subscribersForFulfillment = Promise.this.subscribersForFulfillment.toArray(new Callback[Promise.this.subscribersForFulfillment.size()]);
                    Promise.this.subscribersForFulfillment.clear();
                }

                // Recurring subscribers are copied but never cleared, so they are notified again
                // after every run that follows a forget and poke.
                subscribersRecurring = Promise.this.subscribersRecurring.toArray(new Callback[Promise.this.subscribersRecurring.size()]);

                // Runs after detail and the subscriber arrays are captured, so this delivery still
                // sees the result even though reset() has already moved the promise back to
                // PENDING.
                if (autoForget) {
                    ItvLog.d(TAG, "Autoforgetting result for " + Promise.this);
                    forgetResult(Amnesia.FULL);
                }
            }

            if (detail == FinishDetail.FULFILLED) {
                notifyCacheForFulfill();
            }

            notifySubscribers((Future<T>) what, subscribers, detail, subscribersForFulfillment, subscribersRecurring);
        }

        @Override
        public void onArrival(Object value) {
            finish(FinishDetail.FULFILLED);
        }

        @Override
        public void onError(Exception e) {
            finish(FinishDetail.ERROR);
        }

        @Override
        public void onCancel(Exception e) {
            finish(FinishDetail.CANCELLED);
        }

        @Override
        public void onInterrupt(Exception e) {
            ItvLog.w(TAG, "Interrupted promise", e);
            finish(FinishDetail.INTERRUPTED);
        }
        
        public void poke(Pipeline.Priority basis) {
            Promise<Object> localContinuation;
            synchronized (Promise.this) {
                localContinuation = continuation;
            }
            if (localContinuation != null) {
                localContinuation.poke(basis, false);
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public void cancelContinuation() {
            Promise<Object> localContinuation;
            synchronized (Promise.this) {
                localContinuation = continuation;
            }
            if (localContinuation != null) {
                localContinuation.cancel();
            }
        }

        @Override
        public void run() {
            internalFinish();
        }
    }

    /**
     * Utility class, run any function/lambda on the UI thread.
     */
    private static class IdleHandler {
        private final Handler runnableUIHandler = new Handler(Looper.getMainLooper());

        public IdleHandler() {}

        public void dispatch(Runnable r) {
            runnableUIHandler.post(r);
        }
    }
}
