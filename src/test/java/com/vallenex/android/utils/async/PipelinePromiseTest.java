package com.vallenex.android.utils.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PipelinePromiseTest {

    /**
     * Worker thread names start with "TEST", which the first test checks.
     */
    private final Pipeline pipeline = new Pipeline("TEST", new Pipeline.Options().setPrioritized(true).setWorkers(2));

    /** Records what a subscriber is told. */
    private static class Recorder<T> extends Promise.AbstractCallback<T> {
        final List<Object> events = new ArrayList<>();

        @Override
        protected void onArrival(T value) {
            events.add(value);
        }

        @Override
        protected void onError(Exception e) {
            events.add(e);
        }

        @Override
        protected void onCancel(Exception e) {
            events.add("cancelled");
        }
    }

    @After
    public void tearDown() {
        // Stops the two workers after each test, waiting up to one second, so none outlive it.
        pipeline.shutdown(1, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the promise has finished (results are delivered there). */
    private static void await(Promise<?> promise) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!promise.isFinished() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more pass after finishing, so callbacks posted at completion run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void producerRunsOnThePipelineAndItsChainedPromiseValueArrives() throws Exception {
        final List<String> threads = new ArrayList<>();
        // The producer returns a promise, and the inner pipeline promise is flattened into it: 20
        // + 22 gives 42.
        Promise<Integer> promise = pipeline.<Integer>makePromise(() -> {
            threads.add(Thread.currentThread().getName());
            return pipeline.makePromise(() -> Promise.forValue(20));
        }).then(value -> value + 22);
        Recorder<Integer> recorder = new Recorder<>();

        promise.subscribe(recorder);
        await(promise);

        assertEquals(List.of(42), recorder.events);
        assertTrue(promise.isFullfilled());
        // The producer ran on a pool worker, not on the main thread.
        assertTrue(threads.get(0).startsWith("TEST-background-pool"));
    }

    @Test
    public void producerFailureReachesSubscribersUnwrappedAndSkipsTransformers() throws Exception {
        final IOException failure = new IOException("no route");
        final List<Integer> transformed = new ArrayList<>();
        Promise<Integer> promise = pipeline.<Integer>makePromise(() -> {
            // The same IOException instance must reach subscribers, not wrapped, and the then()
            // transformer must never run.
            throw failure;
        }).then(value -> {
            transformed.add(value);
            return value;
        });
        Recorder<Integer> recorder = new Recorder<>();

        promise.subscribe(recorder);
        await(promise);

        assertEquals(List.of(failure), recorder.events);
        assertTrue(transformed.isEmpty());
        assertEquals(Promise.FinishDetail.ERROR, promise.finishDetail);
    }

    @Test
    public void errorTransformerReplacesAFailureWithItsPromise() throws Exception {
        // catch_ replaces the failure with its own promise, built from the message: "fallback:
        // down".
        Promise<String> promise = pipeline.<String>makePromise(() -> Promise.forError(new IOException("down")))
                .catch_(e -> Promise.forValue("fallback: " + e.getMessage()));
        Recorder<String> recorder = new Recorder<>();

        promise.subscribe(recorder);
        await(promise);

        assertEquals(List.of("fallback: down"), recorder.events);
    }

    @Test
    public void cancelTellsSubscribersAndDropsTheLateResult() throws Exception {
        // started makes sure the producer is running before cancel(). release holds it until after
        // cancel(), so its result comes late.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Promise<String> promise = pipeline.makePromise(() -> {
            started.countDown();
            release.await(5, TimeUnit.SECONDS);
            return Promise.forValue("late");
        });
        Recorder<String> recorder = new Recorder<>();

        promise.subscribe(recorder);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        promise.cancel();
        release.countDown();
        // Waits for the producer to return "late", so a dropped result has had its chance to
        // arrive before the check.
        pipeline.shutdown(5, TimeUnit.SECONDS);
        await(promise);

        // Only the cancellation is recorded. The late value must never reach the subscriber.
        assertEquals(List.of("cancelled"), recorder.events);
        assertEquals(Promise.FinishDetail.CANCELLED, promise.finishDetail);
    }
}
