package com.vallenex.android.utils.urlcache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A cached response body as it came over the wire (still gzipped when {@link #isGzipped()}), with
 * its mime type and the time it was stored.
 */
public class Binary {

    private final String mimeType;
    /**
     * Held as given, not copied; nothing here changes it.
     */
    private final byte[] payload;
    private final boolean gzipped;
    private final long timestamp;

    public Binary(String mimeType, byte[] payload, boolean gzipped, long timestamp) {
        this.mimeType = mimeType;
        this.payload = payload;
        this.gzipped = gzipped;
        this.timestamp = timestamp;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Package-only raw access, used when the cache writes the entry. Outside the package, read
     * getPayloadStream.
     */
    byte[] getPayload() {
        return payload;
    }

    public InputStream getPayloadStream() {
        // A new stream each call, each starting at the first byte. The bytes are still gzipped
        // when isGzipped.
        return new ByteArrayInputStream(payload);
    }

    public boolean isGzipped() {
        return gzipped;
    }

    /**
     * @return when the payload was fetched, epoch millis
     */
    public long getTimestamp() {
        return timestamp;
    }
}
