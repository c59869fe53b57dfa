package com.vallenex.android;

import android.net.TrafficStats;

import com.vallenex.android.interfaces.Singleton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An extendable utility class allowing for multi-threaded tasks
 * handling for BO subclasses.
 * <p>
 * This class is based on a thread pool which is shared across all the
 * extending classes. This means that the number of simultaneous tasks is
 * limited, and that any implementation should avoid posting and waiting for
 * tasks within a task thread in order to prevent dead locks.
 * <p>
 * The method {@link MultithreadedExecutor#execute(Runnable)} posts a task
 * associated to the extending BO. It is the responsibility of the
 * extending BO to avoid further task posting after {@link #cleanup()} is
 * called.
 * <p>
 * Task priorities are specified upon posting with two
 * <code>long</code> parameters.
 * When consuming tasks, a thread picks the ones with the larger primary priority
 * first, then the ones with the larger secondary priority. No order is guaranteed
 * between tasks with equal priorities.
 * <p>
 * Convention: "primary priority" stands for the first priority parameter of
 * some task posting, while "secondary priority" stands for the second. In
 * other words, if a task posting is specified by
 * <code>methodCall(parameter1, parameter2, ...)</code> then
 * <code>parameter1</code> will be treated as the primary priority, while
 * <code>parameter2</code> as the secondary one.
 * 
 */

public abstract class MultithreadedExecutor implements Singleton {

    private static final String TAG = "MultithreadedExecutor";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int KEEP_ALIVE_SEC = 30;
    /**
     * Pending tasks wait here ordered by Executable.compareTo, so the highest priority is taken
     * first rather than the earliest posted. The queue has no capacity bound, so posting never
     * blocks.
     */
    private static final BlockingQueue<Runnable> EXECUTOR_QUEUE = new PriorityBlockingQueue<Runnable>();
    private static int threadCounter; // unique ID when creating thread names

    /**
     * Every pool thread runs at minimum thread priority and tags its network traffic before
     * running any task.
     */
    private static final ThreadFactory LOW_PRIORITY_THREAD_FACTORY = new ThreadFactory() {

        @Override
        public Thread newThread(final Runnable r) {
            Runnable networkRunnable = new Runnable() {
                @Override
                public void run() {
                    // The tag is set on the pool thread itself, so socket traffic from every task
                    // that later runs on this thread carries it.
                    TrafficStats.setThreadStatsTag(3333);
                    r.run();
                }
            };
            // threadCounter is used only to make thread names distinct.
            Thread thread = new Thread(networkRunnable, "Data Collector " + (threadCounter++));
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    };

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so the pool grows to exactly 2
     * * CPU_COUNT threads and never beyond (for example, 4 cores give 8 threads). With core equal
     * to maximum, idle threads are not stopped after KEEP_ALIVE_SEC unless core thread timeout is
     * enabled. The pool is shared by every subclass.
     */
    protected static final ThreadPoolExecutor EXECUTOR_POOL = new ThreadPoolExecutor(2 * CPU_COUNT,
            2 * CPU_COUNT, KEEP_ALIVE_SEC, TimeUnit.SECONDS, EXECUTOR_QUEUE,
            LOW_PRIORITY_THREAD_FACTORY);

    @Override
    public Class<? extends Singleton> hashClass() {
        // The runtime subclass is the singleton key, so each subclass is registered separately.
        return getClass();
    }

    /**
     * This method MUST be implemented in order to clean up occupied memory when
     * the Itv instance is destroyed. For instance, references back to Itv
     * parent should be nullified here.
     * 
     */
    @Override
    public abstract void cleanup();

    /**
     * This method posts a task to be executed by a thread from the thread pool.
     * The <code>task</code> parameter provides the action to be done, while the
     * primary and secondary priorities will inform the thread how to prioritize
     * this task given the existing tasks in queue. Larger priority numbers are
     * taken first.
     * 
     * @param task
     *            the Runnable to be executed.
     * @param primaryPriority
     *            primary priority of the task.
     * @param secondaryPriority
     *            secondary priority of the task, compared when the primary
     *            priorities are equal.
     * 
     */
    protected final void execute(Runnable task, long primaryPriority, long secondaryPriority) {
        // The task is wrapped so the priority queue can order it. The wrapper may be a reused
        // instance from Executable's pool.
        Executable executable = Executable.from(this, task, primaryPriority, secondaryPriority);
        EXECUTOR_POOL.execute(executable);
    }

    /**
     * This method posts a task to be executed by a thread from the thread pool,
     * with both priorities set to 0.
     * 
     * @param task
     *            the Runnable to be executed.
     * 
     */
    protected final void execute(Runnable task) {
        // With both priorities at 0, this task competes equally with other default tasks and loses
        // to any task with a positive primary priority.
        execute(task, 0, 0);
    }

    /**
     * Clears all the tasks that have not yet been executed. This means that
     * long-running tasks will not be affected by this method, but any task
     * which is waiting on the queue is dequeued and will not run.
     */
    public static void cancelPendingTasks() {
        // The queue is static, so this drops pending tasks of every subclass, not only the
        // caller's. Tasks already taken by a thread keep running.
        EXECUTOR_QUEUE.clear();
    }

    /**
     * Instances of this class bind a {@link MultithreadedExecutor} to a
     * specific task to be executed along with a <i>primary</i> and a
     * <i>secondary</i> priorities. Primary priorities will be considered
     * before secondary ones when sorting in the priority queue of the
     * {@link ThreadPoolExecutor}. This way an arbitrary ordering is achieved
     * for the tasks waiting on the executor queue.
     */
    private static class Executable implements Runnable, Comparable<Executable> {

        private static final String TAG = MultithreadedExecutor.TAG + "." + Executable.class
                .getSimpleName();
        /**
         * This is held weakly so a queued task does not keep its executor alive.
         */
        private WeakReference<MultithreadedExecutor> executor;
        private long priority1, priority2;

        private Runnable mRunnable;
        private boolean executed;
        private String hash;

        // a pool of objects which are eagerly reused to avoid continuously
        // creating garbage
        private static final ArrayList<Executable> pool = new ArrayList<Executable>();
        private static int createdCount = 0;

        /**
         * This reuses a pooled instance when one is available and otherwise creates a new one.
         * Every per-task field is overwritten below, so no state carries over from the previous
         * use.
         */
        private static Executable from(final MultithreadedExecutor executor,
                final Runnable runnable, final long primaryPriority, final long secondaryPriority) {
            Executable extractedExecutable;
            try {
                synchronized (pool) {
                    // remove first element
                    extractedExecutable = pool.remove(0);
                }
            } catch (IndexOutOfBoundsException e) {
                // pool is empty
                extractedExecutable = new Executable();
                createdCount += 1;
            }
            extractedExecutable.executor = new WeakReference<MultithreadedExecutor>(executor);
            extractedExecutable.mRunnable = runnable;
            // The hash is computed at posting time, so runnable must be non-null here.
            extractedExecutable.hash = Integer.toHexString(runnable.hashCode());
            extractedExecutable.executed = false;
            extractedExecutable.priority1 = primaryPriority;
            extractedExecutable.priority2 = secondaryPriority;
            return extractedExecutable;
        }

        /**
         * Clearing mRunnable lets the finished task be collected while the wrapper sits in the
         * pool. The hash stays so the wrapper can still be identified.
         */
        private void recycle() {
            // retain hash for proper identification
            mRunnable = null;
            synchronized (pool) {
                pool.add(Executable.this);
            }
        }
        
        /**
         * Wrapped execution.
         */
        @Override
        public void run() {
            // A null mRunnable means the instance was already recycled, so nothing runs. Recycling
            // happens only after a normal return: if the task throws, executed stays false and the
            // instance is not returned to the pool.
            if (mRunnable != null) {
                mRunnable.run();
                executed = true;
                recycle();
            }
        }

        /**
         * Orders tasks with larger priority values first; equal priorities
         * always compare as greater.
         */
        @Override
        public int compareTo(Executable another) {
            // The sign is inverted because PriorityBlockingQueue takes the smallest element first.
            // For example, priority1 of 5 against 3 returns -1, so the task with 5 is taken first.
            // Equal pairs return 1 in both directions, so no order holds among them.
            if (this.priority1 != another.priority1) {
                return this.priority1 <= another.priority1 ? 1 : -1;
            } else {
                return this.priority2 <= another.priority2 ? 1 : -1;
            }
        }

    }

}
