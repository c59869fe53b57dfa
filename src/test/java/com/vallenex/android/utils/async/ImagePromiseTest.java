package com.vallenex.android.utils.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;

import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ImagePromiseTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start();
        // The CAS id provider just returns the device's default client CAS id.
        ItvSession.setInstance(new ItvSession(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.PHONE,
                null, false, (context, device) -> device.getDefaultClientCasId()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ImagePromise.Result load(ImagePromise promise) throws Exception {
        final Future<?>[] delivered = new Future<?>[1];
        promise.subscribe(f -> delivered[0] = f);
        // If nothing arrives within 10 seconds, the loop ends and delivered[0].get() fails with
        // NullPointerException.
        long deadline = System.currentTimeMillis() + 10000;
        while (delivered[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A load failure rethrows here wrapped in ExecutionException.
        return (ImagePromise.Result) delivered[0].get();
    }

    @Test
    public void imageServiceUrlGivesItsBitmap() throws Exception {
        ImagePromise.Result result = load(ImagePromise.forURL(server.address() + "/imagesvc/image/poster/7.png"));

        assertFalse(result.isDefault);
        // The server serves a 32 pixel wide image at this path.
        assertEquals(32, result.bitmap.getWidth());
    }

    @Test
    public void missingImageGivesTheDefault() throws Exception {
        // A missing image is not an error. It gives a result flagged as default, with a null
        // bitmap.
        ImagePromise.Result result = load(ImagePromise.forURL(server.address() + "/no/such/image"));

        assertTrue(result.isDefault);
        assertNull(result.bitmap);
    }
}
