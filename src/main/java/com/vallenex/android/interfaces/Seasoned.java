package com.vallenex.android.interfaces;

/**
 * A season of a series.
 */
public interface Seasoned {

    /**
     * @return the number of the season in its series, starting at 1
     */
    int getSeasonNumber();
}
