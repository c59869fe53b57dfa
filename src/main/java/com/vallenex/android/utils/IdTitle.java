package com.vallenex.android.utils;

import android.text.TextUtils;

/**
 * An id with an optional display title, e.g. a device that is currently playing.
 */
public class IdTitle {

    private final String id;
    private final String title;

    public IdTitle(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null and empty titles both count as no title.
     */
    public boolean hasTitle() {
        return !TextUtils.isEmpty(title);
    }

    @Override
    public String toString() {
        // A missing title prints as e.g. "42 (null)".
        return id + " (" + title + ")";
    }
}
