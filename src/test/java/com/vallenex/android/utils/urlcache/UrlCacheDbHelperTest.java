package com.vallenex.android.utils.urlcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.utils.IOUtils;
import com.vallenex.android.utils.async.Pipeline;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlCacheDbHelperTest {

    private static final String URL = "http://edge.example/xtv-ws-client/api/content/list?page=0&size=50";

    /**
     * One worker runs queued writes one at a time, in submission order, which drain() relies on.
     */
    private final Pipeline serial = new Pipeline("SERIAL", new Pipeline.Options().setWorkers(1));
    private final UrlCacheDbHelper cache = new UrlCacheDbHelper(RuntimeEnvironment.getApplication(), serial);

    @After
    public void tearDown() {
        // Stopping the pipeline before closing the helper keeps queued writes from running after
        // close.
        serial.shutdown(1, TimeUnit.SECONDS);
        cache.close();
    }

    /** Writes are queued on the serial pipeline; a barrier task runs after them. */
    private void drain() throws Exception {
        // With one worker, once the barrier finishes, every write submitted before it has run.
        Pipeline.Task barrier = new Pipeline.Task(() -> null, Pipeline.Priority.OFFLINE, true);
        serial.submit(barrier);
        // Throws TimeoutException if the queue has not drained within five seconds.
        barrier.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void storedEntryComesBackWithItsBytesAndTimestamp() throws Exception {
        byte[] body = "{\"contents\":{\"content\":[]}}".getBytes(StandardCharsets.UTF_8);
        // The Binary arguments are MIME type, bytes, gzipped flag and timestamp.
        cache.postPut(URL, new Binary("application/json", body, false, 1234L), Pipeline.Priority.MEDIUM);
        drain();

        Binary entry = cache.getCachedEntry(URL);

        assertEquals("application/json", entry.getMimeType());
        assertArrayEquals(body, IOUtils.toByteArray(entry.getPayloadStream()));
        assertEquals(1234L, entry.getTimestamp());
        // Lookups use the exact URL, so another query string finds nothing.
        assertNull(cache.getCachedEntry(URL + "&page=1"));
    }

    @Test
    public void newerPutReplacesAndDeleteAndClearRemove() throws Exception {
        cache.postPut(URL, new Binary("text/plain", new byte[]{1}, false, 1L), Pipeline.Priority.MEDIUM);
        // A put for the same URL replaces the earlier entry: the timestamp is now 2 and the entry
        // is gzipped.
        cache.postPut(URL, new Binary("text/plain", new byte[]{2}, true, 2L), Pipeline.Priority.MEDIUM);
        cache.postPut("http://other", new Binary("text/plain", new byte[]{3}, false, 3L), Pipeline.Priority.MEDIUM);
        drain();

        Binary entry = cache.getCachedEntry(URL);
        assertEquals(2L, entry.getTimestamp());
        assertTrue(entry.isGzipped());

        cache.postDelete(URL);
        drain();
        assertNull(cache.getCachedEntry(URL));

        // Clearing removes entries under every URL.
        cache.postClearCache();
        drain();
        assertNull(cache.getCachedEntry("http://other"));
    }

    @Test
    public void anEntryExpiresOnceItIsOlderThanTheCacheLifetime() {
        long now = System.currentTimeMillis();

        // An entry one minute inside the lifetime is still fresh. One exactly at the lifetime has
        // expired.
        assertFalse(Cacheable.DEFAULT.isExpired(now - ItvEdgeManager.CACHE_EXPIRE_MILLIS + 60000));
        assertTrue(Cacheable.DEFAULT.isExpired(now - ItvEdgeManager.CACHE_EXPIRE_MILLIS));
    }
}
