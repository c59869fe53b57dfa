package com.vallenex.android.cachers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.vallenex.android.backoffice.EdgeUrlCommunicator;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL over the session's HTTP client, keeps decoded bitmaps in a memory LRU and
 * hands them to an {@link ImageRequest}'s view or message.
 */
public class ImageCacher {
    private static final String TAG = ImageCacher.class.getSimpleName();

    private static final int LOADER_THREADS = 2;
    private static final int PLACEHOLDER_COLOR = Color.rgb(0x55, 0x5a, 0x64);

    private final EdgeUrlCommunicator http;
    private final LruCache<String, Bitmap> memory;
    private final ExecutorService loader = Executors.newFixedThreadPool(LOADER_THREADS);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageCacher(Context context, EdgeUrlCommunicator http) {
        this.http = http;
        // One eighth of the heap, in KB, because sizeOf counts KB. For example, a 256 MB heap
        // gives 262144 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memory = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Rounds up to at least 1 so a bitmap under 1 KB still takes space in the budget.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /**
     * A plain placeholder poster: a solid landscape (16:9) or portrait (2:3) shape.
     */
    public static Drawable getPlaceholderImageSingle(Context context, boolean isHorizontal) {
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setColor(PLACEHOLDER_COLOR);
        float density = context.getResources().getDisplayMetrics().density;
        if (isHorizontal) {
            // 160x90 dp is 16:9 and 120x180 dp is 2:3. At density 2 the landscape shape is 320x180
            // px.
            placeholder.setSize((int) (160 * density), (int) (90 * density));
        } else {
            placeholder.setSize((int) (120 * density), (int) (180 * density));
        }
        return placeholder;
    }

    /**
     * Loads the request's image in the background, then sets it on the request's view and sends it
     * as the request's message object (null when it can't be loaded).
     */
    public void displayImage(final ImageRequest request) {
        final String url = request.getHash();
        // A null URL skips the cache lookup; isEmpty below then treats it like an empty one.
        Bitmap cached = url != null ? memory.get(url) : null;
        // Cache hits and empty URLs are handled at once on the calling thread, and a failed
        // request is aborted without a fetch.
        if (cached != null || TextUtils.isEmpty(url)) {
            deliver(request, cached);
            return;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url, true);
                // The result is handed over on the main looper because views may only be touched
                // there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(request, bitmap);
                    }
                });
            }
        });
    }

    /**
     * A null bitmap aborts the request, so neither the view nor the message gets a value.
     */
    private void deliver(ImageRequest request, Bitmap bitmap) {
        if (bitmap == null) {
            request.abort();
            return;
        }
        ImageView view = request.getImageView();
        if (view != null) {
            view.setImageBitmap(bitmap);
        }
        Message message = request.getMessage();
        if (message != null) {
            message.obj = bitmap;
            message.sendToTarget();
        }
    }

    /**
     * Fetches and decodes an image on the calling (background) thread.
     *
     * @param keepInMemory whether to keep the decoded bitmap in the memory cache
     * @return the bitmap, or null when it can't be fetched or decoded
     */
    public Bitmap loadBitmap(String url, boolean keepInMemory) {
        // A bitmap already in the cache is returned even when keepInMemory is false.
        Bitmap bitmap = memory.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        // A malformed URL throws MalformedURLException, an IOException, and is caught below. The
        // response is closed when the block exits.
        try (Communicator.HttpResponse response = http.get(new URL(url), null)) {
            if (!response.isSuccess() || response.stream == null) {
                ItvLog.d(TAG, "Image not available (" + response.code + "): " + url);
                return null;
            }
            // decodeStream gives null for data it can't decode, and a null is never cached.
            bitmap = BitmapFactory.decodeStream(response.stream);
        } catch (IOException e) {
            ItvLog.w(TAG, "Image not loaded: " + url, e);
            return null;
        }
        if (bitmap != null && keepInMemory) {
            memory.put(url, bitmap);
        }
        return bitmap;
    }

    public void purgeCache() {
        memory.evictAll();
    }
}
