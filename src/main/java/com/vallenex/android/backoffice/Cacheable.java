package com.vallenex.android.backoffice;

import com.vallenex.android.PagerPromise;

/**
 * Something whose fetched content may be kept for a while, e.g. in the URL cache.
 */
public interface Cacheable {

    /**
     * Content older than {@link ItvEdgeManager#CACHE_EXPIRE_MILLIS} is stale.
     */
    Cacheable DEFAULT = new Cacheable() {
        @Override
        public boolean isExpired(long thenMs) {
            // The check is inclusive: with an expiry of 60,000, content fetched at 1,000 is
            // already stale at 61,000 itself.
            return thenMs + ItvEdgeManager.CACHE_EXPIRE_MILLIS <= System.currentTimeMillis();
        }
    };

    /**
     * @param thenMs the time (epoch millis) the content was fetched
     * @return true when content fetched at that time must not be used any more
     */
    boolean isExpired(long thenMs);

    /**
     * A cacheable that pages its children.
     */
    interface Parent<T> extends Cacheable {
        PagerPromise<T> getPagingPromise();

        /**
         * Marks the children fetched so far as stale.
         */
        void invalidateChildren();
    }
}
