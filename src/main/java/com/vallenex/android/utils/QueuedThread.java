package com.vallenex.android.utils;

import android.os.Looper;

import com.vallenex.android.throwables.CalledFromWrongThreadException;

import java.util.ArrayDeque;

/**
 * Generic queued thread class with simple queue add/remove
 * Must be instantiated from the main looper
 * @param <E> type of the queued objects, processed one by one by the
 *           {@link QueuedThread.Runnable} callback
 */
public class QueuedThread<E> extends Thread {
    private static final String TAG = QueuedThread.class.getSimpleName();

    public interface Runnable<E> {
        void run(E queuedThreadItem);
    }

    private final ArrayDeque<E> queue;
    private Runnable<E> mRunnable;
    private boolean mRunning;

    public QueuedThread(final Runnable<E> runnable) throws CalledFromWrongThreadException {
        // Construction from any other thread throws, so the thread that creates the instance is
        // always the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new CalledFromWrongThreadException(TAG + " must be instantiated from main thread");
        }

        queue = new ArrayDeque<>();
        mRunnable = runnable;
    }

    @Override
    public void start() {
        mRunning = true;
        super.start();
    }

    @Override
    public void run() {
        while (mRunning) {
            final E item;
            // The checks, the wait and the poll all run while holding the queue lock, so a notify
            // sent by add, unlock or stopRunning cannot arrive between the checks and the wait.
            synchronized (queue) {
                if (queue.size() == 0 && mRunning) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        //the loop re-checks the running state and the queue
                    }
                }
                // poll returns null on an empty queue, for example after stopRunning cleared it or
                // after a plain unlock; such a pass does no work.
                item = queue.poll();
            }
            if (item != null) {
                // Items are processed one at a time on this thread, in queue order; addToFront
                // lets an item jump ahead of the others.
                mRunnable.run(item);
            }
        }
    }

    public synchronized void add(final E item, final boolean addToFront) {
        synchronized (queue) {
            if (addToFront) {
                queue.addFirst(item);
            } else {
                queue.addLast(item);
            }
        }
        unlock();
    }

    public synchronized void add(final E item) {
        add(item, false);
    }

    /**
     * Continue working on additional item(s)
     * Even if queue empty - we need to notify waiting thread about it
     */
    public synchronized void unlock() {
        synchronized (queue) {
            // Wakes the worker even when the queue is empty, so it re-checks mRunning.
            queue.notifyAll();
        }
    }

    /**
     * Since we do not know if this thread is waiting for queue
     * or the queue is empty, but thread is running
     * so we need a special termination method
     */
    public synchronized void stopRunning() {
        // Pending items are dropped, not processed, before the worker is woken to exit.
        synchronized (queue) {
            queue.clear();
            mRunning = false;
        }
        unlock();
    }
}
