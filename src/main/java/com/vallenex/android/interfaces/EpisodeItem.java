package com.vallenex.android.interfaces;

/**
 * An episode as listed in a live TV season: numbered, with the sources it airs on.
 */
public interface EpisodeItem extends CommonInfo, MultipleAvailableSources, NumberedItem {
}
