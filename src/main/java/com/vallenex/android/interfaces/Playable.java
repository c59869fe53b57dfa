package com.vallenex.android.interfaces;

import java.util.ArrayList;

/**
 * This interface wraps a content item that can be played, delegating to its {@link PlayableUnit}.
 */
public interface Playable extends CommonInfo, PlayableUnit {

    PlayableUnit getPlayableUnit();
    void setPlayableUnit(PlayableUnit playableUnit);

    default void setPlayable(Playable playable) {
        getPlayableUnit().setPlayable(playable);
    }

    /**
     * @return the resume position in seconds, 0 if none
     */
    default int getPosition() {
        // Like every delegate here except setIsWatched, this throws NullPointerException when no
        // unit is set.
        return getPlayableUnit().getPosition();
    }

    default void setPosition(int position) {
        getPlayableUnit().setPosition(position);
    }

    default String getPlayableId() {
        return getPlayableUnit().getPlayableId();
    }

    default boolean isTrickplayAllowed() {
        return getPlayableUnit().isTrickplayAllowed();
    }

    default String getAnalyticsObjectId() {
        return getPlayableUnit().getAnalyticsObjectId();
    }

    default boolean isBookmarkSupported() {
        return getPlayableUnit().isBookmarkSupported();
    }

    /**
     * A playable item is technically playable when it has a resource this device can play.
     */
    default boolean isTechnicallyPlayable() {
        return getPlayableUnit().isTechnicallyPlayable();
    }

    default boolean isPlayableDirectly() {
        return getPlayableUnit().isPlayableDirectly();
    }

    default boolean isPlaybackDenied(DeniedPlatform deniedPlatform) {
        return getPlayableUnit().isPlaybackDenied(deniedPlatform);
    }

    default ArrayList<PlayableResource> getMultiplePlayableResources() {
        return getPlayableUnit().getMultiplePlayableResources();
    }

    default PlayableResource getDefaultPlayableResource() {
        return getPlayableUnit().getDefaultPlayableResource();
    }

    default PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int isByEncryption) {
        return getPlayableUnit().getPlayableResource(protocol, isByEncryption);
    }

    default boolean isWatched() {
        return getPlayableUnit().isWatched();
    }

    /**
     * Items without a playable unit of their own (copies) keep no watched flag.
     */
    default void setIsWatched(boolean isWatched) {
        PlayableUnit unit = getPlayableUnit();
        if (unit != null) {
            unit.setIsWatched(isWatched);
        }
    }

    default int getEndCreditsDuration() {
        return getPlayableUnit().getEndCreditsDuration();
    }

    /**
     * @return the duration in seconds
     */
    default int getDuration() {
        return getPlayableUnit().getDuration();
    }

    default int getPadin() {
        return getPlayableUnit().getPadin();
    }

    default int getPadout() {
        return getPlayableUnit().getPadout();
    }

    /**
     * @return the duration with the pads before and after it, in seconds
     */
    default int getDurationWithPads() {
        // The sum is built from this interface's own getters, not from the unit's
        // getDurationWithPads, so overriding one of them changes it. For example, 3600 + 60 + 120
        // gives 3780 seconds.
        return getDuration() + getPadin() + getPadout();
    }
}
