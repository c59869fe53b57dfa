package com.vallenex.android.utils.async;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.vallenex.android.ItvSession;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.cachers.ImageRequest;

import java.util.concurrent.Callable;

/**
 * A promise of an image: of an item (through an {@link ImageRequest.Builder}) or of a plain URL.
 * It is loaded on the session's network pipeline through the session's {@link ImageCacher}; when
 * there is no image the result is a default one.
 */
public class ImagePromise extends Promise<ImagePromise.Result> {

    /**
     * A loaded image, or the default: no bitmap, and the placeholder drawable when the request
     * asked for a default image.
     */
    public static class Result {
        public final Bitmap bitmap;
        public final Drawable drawable;
        public final boolean isDefault;
        /** The request the image answers (null for a plain URL). */
        public final ImageRequest.Builder builder;

        Result(Bitmap bitmap, Drawable drawable, boolean isDefault, ImageRequest.Builder builder) {
            this.bitmap = bitmap;
            this.drawable = drawable;
            this.isDefault = isDefault;
            this.builder = builder;
        }
    }

    private final ImageRequest.Builder builder;
    private final String url;
    private final boolean keepInMemory;

    public ImagePromise(ImageRequest.Builder builder) {
        // Bitmaps are kept in the memory cache unless a caller asks otherwise.
        this(builder, null, true);
    }

    /**
     * @param keepInMemory false to leave the loaded bitmap out of the memory cache
     */
    public ImagePromise(ImageRequest.Builder builder, boolean keepInMemory) {
        this(builder, null, keepInMemory);
    }

    private ImagePromise(ImageRequest.Builder builder, String url, boolean keepInMemory) {
        super(null);
        this.builder = builder;
        this.url = url;
        this.keepInMemory = keepInMemory;
    }

    public static ImagePromise forURL(String url) {
        // With no builder, the result carries a null builder and never a placeholder drawable.
        return new ImagePromise(null, url, true);
    }

    @Override
    protected void doRequest(Pipeline.Priority priority) {
        // The session is read when the request is made, not when the task later runs.
        final ItvSession session = ItvSession.getInstance();
        // Runs on a worker of the session's network pipeline, not on the requesting thread.
        Callable<Object> load = new Callable<Object>() {
            @Override
            public Object call() {
                // The built request's hash is the cache key; a plain URL is used as the key
                // itself.
                String hash = builder != null ? builder.build().getHash() : url;
                // With no key nothing is loaded, and the default result follows.
                Bitmap bitmap = hash != null ? session.getImageManager().loadBitmap(hash, keepInMemory) : null;
                if (bitmap != null) {
                    return new Result(bitmap, null, false, builder);
                }
                // A placeholder is given only when the request asks for a default image. The flag
                // is true when the request is at least as wide as it is tall, so a square counts.
                Drawable placeholder = builder != null && builder.isUseDefaultImage()
                        ? ImageCacher.getPlaceholderImageSingle(session.getContext(), builder.getWidth() >= builder.getHeight())
                        : null;
                return new Result(null, placeholder, true, builder);
            }
        };
        // The callable's Result reaches subscribers through internalCallback; the priority given
        // to doRequest is passed on to the task.
        session.getBus().network.submit(new Pipeline.Task(load, internalCallback, priority));
    }
}
