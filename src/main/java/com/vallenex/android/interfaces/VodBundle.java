package com.vallenex.android.interfaces;

import java.util.List;

/**
 * A VOD bundle (several titles sold together), delegating to its {@link VodBundleUnit}.
 */
public interface VodBundle extends CommonInfo, VodBundleUnit {

    VodBundleUnit getVodBundleUnit();
    void setVodBundleUnit(VodBundleUnit vodBundleUnit);

    /**
     * There is no null check, so the bundle unit must be set before any of these delegates is
     * used.
     */
    default List<CommonInfo> getContents() {
        return getVodBundleUnit().getContents();
    }

    default void setContents(List<CommonInfo> contents) {
        getVodBundleUnit().setContents(contents);
    }

    default Playable getPlayable() {
        return getVodBundleUnit().getPlayable();
    }

    /**
     * This sets the item played for the bundle; VodBundle itself is not a Playable.
     */
    default void setPlayable(Playable playable) {
        getVodBundleUnit().setPlayable(playable);
    }
}
