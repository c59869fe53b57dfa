package com.vallenex.android.constants;

/**
 * What an image of a content item is for; the names are the "usage" values of the back office's
 * images.image[] entries.
 */
public enum ImageUsage {
    /** Poster or still shown in details screens. */
    DETAILS,
    /** Image shown in browse lists and stripes. */
    BROWSE,
    /** Short-description (wide) image. */
    S_DESC,
    /** Channel logo. */
    CH_LOGO
}
