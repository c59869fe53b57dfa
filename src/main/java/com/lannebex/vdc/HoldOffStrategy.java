/*
 * Runs an action repeatedly, with a growing pause between attempts, until the action says to stop
 * or the attempt limit is reached, and returns the last result. The caller supplies a RetryAction:
 * perform produces a result, and shouldRetry decides from the attempt count and that result
 * whether to try again. The pauses block the calling thread.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

final class HoldOffStrategy<T> {
    private final long holdOff;
    private final long holdOffLimit;
    /**
     * Maximum number of attempts. Zero or less means no limit, so only shouldRetry can end the
     * loop.
     */
    private int retryCount;
    private final Context context;
    private final Configuration configuration;
    private final String title;

    interface RetryAction<T> {
        T perform();
        boolean shouldRetry(int requestCount, T responseWrapper);
    }

    public HoldOffStrategy(Context context, Configuration configuration,
                           String title, long holdOff, long holdOffLimit, int retryCount) {
        this.context = context;
        this.configuration = configuration;
        this.title = title;
        this.holdOff = holdOff;
        this.holdOffLimit = holdOffLimit;
        this.retryCount = retryCount;
    }

    /**
     * Example with holdOff 500, holdOffLimit 2000 and retryCount 5, where shouldRetry keeps
     * returning true: five attempts run, with pauses of 500, 1000, 1500 and 2000 ms between them.
     * The fifth result is returned without asking shouldRetry.
     */
    T performAction(RetryAction<T> action) {
        boolean shouldRetry = false;
        int requestCount = 0;
        T responseWrapper = null;
        do {
            Log.d("MonitorLoginSteps", title + " action attempt=" + requestCount);
            responseWrapper = action.perform();
            requestCount += 1;
            if (isLimitReached(requestCount)) {
                Log.d("MonitorLoginSteps", title + " cancelled because limit reached");
            }
            // shouldRetry is asked only while the limit has not been reached.
            shouldRetry = (!isLimitReached(requestCount)) &&
                    action.shouldRetry(requestCount, responseWrapper);
            if (!shouldRetry) {
                break;
            }
            sleep(requestCount);
            MonitorLog.communications(context, configuration, title + " RETRIED: " + requestCount);
        } while (true);
        return responseWrapper;
    }

    /**
     * The pause grows linearly with the attempt count and is capped at holdOffLimit.
     */
    private void sleep(int requestCount) {
        long holdoffValue = holdOff * requestCount;
        if (holdoffValue > holdOffLimit) {
            holdoffValue = holdOffLimit;
        }
        MonitorLog.communications(context, configuration, title + " HOLDOFF: " + holdoffValue + " ms");
        Log.d("MonitorLoginSteps", title + " holdoff sleep " + holdoffValue + " (limit=" + holdOffLimit + ")");
        SystemClock.sleep(holdoffValue);
    }

    private boolean isLimitReached(int requestCount) {
        return retryCount > 0 && requestCount >= retryCount;
    }
}
