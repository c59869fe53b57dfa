package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * Contains the genres of a content item, as one string ("Drama, Comedy").
 */
public interface GenreUnit extends Parcelable {

    String getGenre();

    /**
     * Replaces the whole genre string; there is no per-genre add.
     */
    void setGenre(String genre);
}
