/*
 * Runs Task objects on a fixed-size pool of low-priority background threads. Tasks wait in a FIFO
 * queue or, in a prioritized pipeline, in a priority queue. submit stamps each task with a
 * generation number from a shared counter before handing it to the executor. The priority queue's
 * comparator orders tasks by generation, then by Priority, then newest timestamp first. A barrier
 * task bumps the generation, so in a prioritized pipeline earlier tasks sort before it and later
 * ones after it; barriers are accepted only while the pool has at most one worker.
 */
package com.vallenex.android.utils.async;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p> Utility class for using a single thread, or a static number of threads, for asynchronous processing,
 * with an optional priority.
 */
public class Pipeline {

	/**
	 * Declaration order is the ranking: the comparator uses compareTo, so CRITICAL sorts ahead of
	 * HIGH and OFFLINE sorts last.
	 */
	public static enum Priority {CRITICAL, HIGH, MEDIUM, LOW, OFFLINE}

	private final String name;
	private String TAG;
	private ThreadPoolExecutor executionService;
	private ThreadFactory threadFactory;
	/**
	 * Ordinary tasks take its current value, which stays even, while each barrier takes an odd
	 * one; only barrier submissions change it. Starting at 0, a barrier takes 1 and leaves 2, so
	 * tasks queued before it (0) sort ahead of it and those queued after (2) sort behind.
	 */
	private final AtomicInteger currentGeneration = new AtomicInteger();
	private BlockingQueue<Runnable> inputQueue;


	public Pipeline(String name, Options options) {
		this.name = name;
		this.TAG = "Pipeline("+name+"): ";
		ItvLog.d(TAG, "Initializing...");

		// Only the priority queue uses runnablePrioritizer; the linked queue keeps submission
		// order regardless of generation or priority.
		if(options.prioritized)
			inputQueue = new PriorityBlockingQueue<Runnable>(options.initialCapacity, runnablePrioritizer);
		else
			inputQueue = new LinkedBlockingQueue<Runnable>();

		threadFactory = new BackgroundThreadFactory(name);
		// Core and maximum sizes are both options.workers, so the pool has a fixed size. Core
		// thread timeout is not enabled here, so the keep-alive does not reclaim idle workers.
		executionService = new InputExecutor(options.workers, options.workers, options.keepAliveTime, options.timeUnit, inputQueue, threadFactory);
	}

	public int getWorkers() {
		return executionService.getCorePoolSize();
	}

	public void setWorkers(int count) {
		// Both limits get the same count, keeping the pool fixed-size as the constructor does. A
		// count above 1 makes later barrier submissions throw.
		executionService.setCorePoolSize(count);
		executionService.setMaximumPoolSize(count);
	}

	/**
	 * @return count of enqueued, but not executed tasks
	 */
	public int getTasksCount() {
		// Tasks already taken by a worker are no longer in the queue and are not counted.
		return inputQueue.size();
	}

	public <T> Promise<T> makePromise(Callable<Promise<T>> computation) {
		return new PipelinePromise<T>(this, computation);
	}

	public void submit(Task task) {
		int generation;

		if(task.isBarrier()) {
			// With more than one worker, nothing would stop later tasks from running alongside the
			// barrier.
			if(getWorkers() > 1) {
				throw new IllegalArgumentException("Can't satisfy a barrier task in a non-serial pipeline");
			}
			//a barrier - bump the generation, all tasks with previous generation will have higher priority
			generation = currentGeneration.addAndGet(2)-1;
		} else
			generation = currentGeneration.get();

		// The generation has to be set before execute, because the priority queue compares it when
		// the task is inserted.
		task.setGenerationNumber(generation);
		executionService.execute(task);
	}

	/**
	 * <p> Orderly shutdown of the pipeline, with a timeout after which the shutdown will proceed forcefully.
	 * @param timeout How long to wait for the executor to terminate before forcing the termination
	 * @param timeUnit The time unit of <code>timeout</code>
	 */
	public void shutdown(long timeout, TimeUnit timeUnit) {
		executionService.shutdown();
		try {
			// Waits up to the timeout for queued and running tasks. If that time runs out,
			// shutdownNow interrupts the workers and drops the tasks still queued.
			if(!executionService.awaitTermination(timeout, timeUnit)) {
				ItvLog.w(TAG, "ExecutionService does not terminate gracefully in time, forcing termination.");
				executionService.shutdownNow();
			} else ItvLog.i(TAG, "ExecutionService terminated gracefully.");
		} catch(InterruptedException e) {
			// On interruption this only logs, so the forced shutdownNow is skipped.
			ItvLog.e(TAG, "Shutdown interrupted", e);
		}
		ItvLog.i(TAG, "Shut down.");
	}

	private String dumpState() {
		StringBuilder ret = new StringBuilder();
		ret.append(TAG).append("*** STATE ***\n");

		// The snapshot is taken at this moment and does not follow later changes to the queue.
		Runnable[] input = inputQueue.toArray(new Runnable[0]);

		//a PriorityQueue doesn't guarantee that the toArray() method will return an ordered array, so sort it
		if(inputQueue instanceof PriorityBlockingQueue)
			Arrays.sort(input, runnablePrioritizer);

		dumpQueue("INPUT", input, ret);

		return ret.toString();
	}

	private static void dumpQueue(String type, Object[] array, StringBuilder builder) {
		builder.append(type).append(" queue contents:\n");
		for(int i=0;i<array.length;i++) {
			builder.append(String.format(Locale.US, "%2d. ", i));
			builder.append(array[i]).append("\n\n");
		}
	}

	private static class RunnablePrioritizer implements Comparator<Runnable> {
		@Override
		public int compare(Runnable lhs, Runnable rhs) {
			// The casts hold because the executor only receives Tasks through Pipeline.submit; any
			// other Runnable in the queue would throw ClassCastException here.
			return taskPrioritizer.compare((Task) lhs, (Task) rhs);
		}
	}

	public static final Comparator<Task> taskPrioritizer = new TaskPrioritizer();

	private static final Comparator<Runnable> runnablePrioritizer = new RunnablePrioritizer();

	private static class TaskPrioritizer implements Comparator<Task> {
		@Override
		public int compare(Task lhs, Task rhs) {
			int ret;
			// A lower generation sorts first, which places a barrier after everything queued
			// before it and ahead of everything queued after it.
			ret = lhs.generationNumber - rhs.generationNumber;
			if(ret != 0) return ret;

			ret = lhs.priority.compareTo(rhs.priority);
			if(ret != 0) return ret;

			// The reversed operands put the newer task first. For example, if lhs has timestamp
			// 250 and rhs has 100, 100 - 250 = -150, so lhs sorts ahead.
			return (int) (rhs.timestamp  - lhs.timestamp);
		}
	}

	private static class InputExecutor extends ThreadPoolExecutor {

		InputExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
		}

		/**
		 * All submit overloads throw, so no plain FutureTask wrapper can enter the queue, where
		 * the comparator casts every entry to Task.
		 */
		@Override public Future<?> submit(Runnable task) {
			throw new UnsupportedOperationException();
		}

		@Override public <T> Future<T> submit(Runnable task, T result) {
			throw new UnsupportedOperationException();
		}

		@Override public <T> Future<T> submit(Callable<T> task) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * A copy of the java.util.concurrent.Executors.DefaultThreadFactory, except that it creates lower priority threads
	 */
	public static class BackgroundThreadFactory implements ThreadFactory {
		/**
		 * This counter is shared by all factories. Each factory takes the next value once, at
		 * construction, for its thread names.
		 */
		private static final AtomicInteger poolNumber = new AtomicInteger(1);
		private final ThreadGroup group;
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix;

		public BackgroundThreadFactory(String name) {
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
			// For example, the first factory created for "net" names its threads
			// "net-background-pool-1-thread-1", "net-background-pool-1-thread-2", and so on.
			namePrefix = name + "-background-pool-" + poolNumber.getAndIncrement() + "-thread-";
		}

		@Override
		public Thread newThread(final Runnable r) {
			Runnable _runner = new Runnable() {
				@Override
				public void run() {
					// These calls run inside the new thread, since setThreadPriority and
					// setThreadStatsTag act on the calling thread. The stats tag is the shared
					// counter's current value.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
					TrafficStats.setThreadStatsTag(poolNumber.get());
					r.run();
				}
			};

			// A stack size of 0 means the platform default is used.
			Thread t = new Thread(group, _runner, namePrefix + threadNumber.getAndIncrement(), 0);
			// New threads inherit daemon status and Java priority from the creating thread, so
			// both are reset here. The low scheduling priority is applied separately by the
			// wrapper.
			if (t.isDaemon())
				t.setDaemon(false);
			if (t.getPriority() != Thread.NORM_PRIORITY)
				t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	}

	public static class Options {

		private boolean prioritized = false; //whether to take the priority into account
		/**
		 * Passed only to PriorityBlockingQueue; the linked queue is unbounded and ignores it.
		 */
		private int initialCapacity = 20; //only applicable for prioritized pipelines

		//the settings for the pool strategy
		private int workers = 1;
		private long keepAliveTime = 30; //in seconds, defaults to half a minute
		private TimeUnit timeUnit = TimeUnit.SECONDS;

		public Options() {
		}

		public boolean getPrioritized() {
			return prioritized;
		}

		public Options setPrioritized(boolean prioritized) {
			this.prioritized = prioritized;
			return this;
		}

		public int getInititialCapacity() {
			return initialCapacity;
		}

		public Options setInitialCapacity(int initialCapacity) {
			this.initialCapacity = initialCapacity;
			return this;
		}

		public int getWorkers() {
			return workers;
		}

		public Options setWorkers(int workers) {
			this.workers = workers;
			return this;
		}

		public long getKeepAliveTime() {
			return keepAliveTime;
		}

		public Options setKeepAliveTime(long keepAliveTime) {
			this.keepAliveTime = keepAliveTime;
			return this;
		}

		public TimeUnit getTimeUnit() {
			return timeUnit;
		}

		public Options setTimeUnit(TimeUnit timeUnit) {
			this.timeUnit = timeUnit;
			return this;
		}
	}

	/**
	 * A prioritized task executed by the pipeline, optionally acting as a barrier, with an optional callback
	 * notified when it finishes without being cancelled.
	 */
	public static class Task extends FutureTask<Object> implements RunnableFuture<Object> {
		private static final String TAG = "Pipeline.Task";

		private String tag;
		private final Callable<Object> callable;
		/**
		 * Volatile because the submitting thread writes it while the queue comparator and
		 * getGenerationNumber may read it from other threads.
		 */
		private volatile int generationNumber;
		private Promise.Callback<Object> callback;
		private final Priority priority;

		private final boolean barrier;
		/**
		 * The convenience constructors default this to SystemClock.uptimeMillis, which does not
		 * advance during deep sleep.
		 */
		private final long timestamp;

		/**
		 * Every other constructor delegates here. They default the callback to null, barrier to
		 * false and the timestamp to the current uptime.
		 */
		public Task(Callable<Object> callable, Promise.Callback<Object> callback, Priority priority, boolean barrier, long timestamp) {
			super(callable);
			this.callable = callable;
			this.callback = callback;
			this.priority = priority;
			this.barrier = barrier;
			this.timestamp = timestamp;
		}

		public Task(Callable<Object> callable, Promise.Callback<Object> callback, Priority priority, boolean barrier) {
			this(callable, callback, priority, barrier, SystemClock.uptimeMillis());
		}

		public Task(Callable<Object> callable, Promise.Callback<Object> callback, Priority priority, long timestamp) {
			this(callable, callback, priority, false, timestamp);
		}

		public Task(Callable<Object> callable, Promise.Callback<Object> callback, Priority priority) {
			this(callable, callback, priority, SystemClock.uptimeMillis());
		}

		public Task(Callable<Object> callable, Priority priority, boolean barrier) {
			this(callable, null, priority, barrier, SystemClock.uptimeMillis());
		}

		public Task(Callable<Object> callable, Priority priority) {
			this(callable, null, priority, SystemClock.uptimeMillis());
		}

		void setTag(String tag) {
			this.tag = tag;
		}

		void setGenerationNumber(int generationNumber) {
			this.generationNumber = generationNumber;
		}

		public int getGenerationNumber() {
			return generationNumber;
		}

		@Override
		public void done() {
			// FutureTask calls done once after normal completion, failure or cancellation. A
			// cancelled task skips the callback, but a failed one still passes itself to it as the
			// Future.
			if((callback != null) && !isCancelled()) {
				callback.onFinish(this);
			}
			super.done();
		}

		public synchronized Promise.Callback<Object> getCallback() {
			return callback;
		}

		public Priority getPriority() {
			return priority;
		}

		public boolean isBarrier() {
			return barrier;
		}

		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public synchronized boolean cancel(boolean mayInterruptIfRunning) {
			if(super.cancel(mayInterruptIfRunning)) {
				callback = null;
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return super.toString();
		}
	}
}
