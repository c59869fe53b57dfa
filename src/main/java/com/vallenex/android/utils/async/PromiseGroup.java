package com.vallenex.android.utils.async;

import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p> A group of {@link Promise#subscribe(com.vallenex.android.utils.async.Promise.Callback,com.vallenex.android.utils.async.Pipeline.Priority)}
 * calls, which can be proxied to the original requester. Occurrence of the {@link #subscribe(com.vallenex.android.utils.async.Promise.Callback,com.vallenex.android.utils.async.Pipeline.Priority)}
 * pokes all of the child promises with <b>unpoke == false</b>. On cancel, all of the
 * children are <b>cancelled</b>.
 *
 * @param <I> The result type of the child promises
 * @param <O> The result type of the group, produced by the reducer
 */
public class PromiseGroup<O, I> extends Promise<O> {

	private static final String TAG = "PromiseGroup";

	private final Promise<I>[] children;
	private final Future<I>[] results;
	private final AtomicInteger countdown;
	private final Functions.FN<Future<O>, Future<I>> reducer;

	public PromiseGroup(Functions.FN<Future<O>, Future<I>> reducer, Promise<I> ... children) {
		super(null);

		this.reducer = reducer;
		this.children = children;
		// A null slot means no result yet for that child; doRequest skips filled slots.
		results = new Future[children.length];
		// With no children the countdown starts at 0, so a request applies the reducer to an empty
		// array right away.
		countdown = new AtomicInteger(children.length);
	}

	public PromiseGroup(Functions.FN<Future<O>, Future<I>> reducer, List<Promise<I>> children) {
		this(reducer, children.toArray(new Promise[0]));
	}

	@Override
	protected void request(Pipeline.Priority priority) {
		super.request(priority);
		boolean internals = false;

		synchronized(this) {
			// Children are only poked when this group is running; the poke happens outside the
			// lock to avoid holding it across child calls.
			if(allowPokeChildrenOnRequest()) internals = true;
		}

		if(internals) for(Promise<I> child : children)
			child.poke(priority, false);
	}

	protected boolean allowPokeChildrenOnRequest() {
		return status == Status.RUNNING;
	}

	@Override
	protected void doRequest(Pipeline.Priority priority) {
		// Every child result is already cached, for example after a repeat request, so no child is
		// subscribed again.
		if(countdown.get() == 0) {
			//just apply the reducer with the cached responses
			applyReducer();
		} else {
			for(int i=0;i<children.length;i++) {
				if(results[i] != null) continue; //already got a result for this one
				children[i].subscribe(new ChildCallback(i), priority);
			}
		}
	}

	private void applyReducer() {
		Future result;
		try {
			result = reducer.apply(results);
		} catch(Exception e) {
			ItvLog.w(TAG, this + ": Error applying reducer: ", e);
			// A reducer error becomes a failed future, so subscribers always get a result rather
			// than an exception.
			result = new HopelessFuture<O>(unwrap(e));
		}

		internalCallback.onFinish(result);
	}

	@Override
	public synchronized void forgetResult(Amnesia amnesia) {
		// While running, child results are kept so that outstanding child callbacks still fill
		// their slots and count down correctly.
		if(status != Status.RUNNING) {
			int counter = 0;
			for(int i=0;i<children.length;i++) {
				children[i].forgetResult(amnesia);
				results[i] = null;
				counter++;
			}

			countdown.set(counter);
		}

		super.forgetResult(amnesia);
	}

	@Override
	protected void doCancel() {
		ItvLog.d(TAG, "doCancel()");
		for(Promise<I> child : children)
			child.cancel();
	}

	private class ChildCallback implements Callback<I> {

		private int index;

		ChildCallback(int index) {
			this.index = index;
		}

		@Override
		public void onFinish(Future<I> result) {
			results[index] = result;
			// The atomic decrement makes sure exactly one child callback, the last one, runs the
			// reducer.
			if(countdown.decrementAndGet() == 0) //are we the last?
				applyReducer();
		}
	}
}
