package com.vallenex.android.interfaces;

import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Contains the playback information of a {@link Playable}: its resources, position, pads and
 * the platforms it may not be played on.
 */
public interface PlayableUnit extends Parcelable {

    /**
     * Platforms a content item can be denied on; the names are the "device_type" values of the
     * back office's playback_blocking_rule entries, matching the screen type names.
     */
    enum DeniedPlatform {
        /**
         * Names must match the back office's device_type values and the screen type names exactly.
         * Renaming a constant breaks both matches.
         */
        STB, IPAD, IPHONE, ANDROID_TABLET, ANDROID_PHONE, ANDROID_STATIONARY, ANDROID_STB, PC, TABLET, PHONE, UNKNOWN;

        /**
         * @param screenType the type of a screen device (an ItvScreenType constant)
         * @return the platform of the same name, UNKNOWN if there is none
         */
        public static DeniedPlatform getByScreenType(Enum<?> screenType) {
            // The match is by exact, case-sensitive constant name. A screen type with no twin of
            // the same name here falls through to UNKNOWN.
            if (screenType != null) {
                for (DeniedPlatform platform : values()) {
                    if (platform.name().equals(screenType.name())) {
                        return platform;
                    }
                }
            }
            // A null screen type also lands here.
            return UNKNOWN;
        }
    }

    /**
     * Raised when a content item may not be played on this device.
     */
    class PlaybackDeniedException extends Exception {
        public PlaybackDeniedException() {
            super("Playback denied on this platform");
        }
    }

    void setPlayable(Playable playable);

    int getPosition();

    void setPosition(int position);

    String getPlayableId();

    boolean isTrickplayAllowed();

    String getAnalyticsObjectId();

    boolean isBookmarkSupported();

    boolean isTechnicallyPlayable();

    boolean isPlayableDirectly();

    boolean isPlaybackDenied(DeniedPlatform deniedPlatform);

    ArrayList<PlayableResource> getMultiplePlayableResources();

    PlayableResource getDefaultPlayableResource();

    PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int isByEncryption);

    boolean isWatched();

    void setIsWatched(boolean isWatched);

    int getEndCreditsDuration();

    int getDuration();

    int getPadin();

    int getPadout();

    /**
     * Playable derives this as duration + padin + padout instead of delegating here.
     */
    int getDurationWithPads();

    // --- keys
    /**
     * Key strings are namespaced with "PlayableUnit.".
     */
    String PLAYABLE_ID = "PlayableUnit.playable_id";
    /**
     * Mappers look values up by these strings; changing one means the value is no longer found.
     */
    String MULTIPLE_PLAYBACK_RESOURCES = "PlayableUnit.multiple_playback_resources";
    String DENIED_PLATFORMS = "PlayableUnit.denied_platforms";
    String ANALYTICS_OBJECT_ID = "PlayableUnit.analytics_object_id";
    String POSITION = "PlayableUnit.position";
    String BOOKMARK_POSITION = "PlayableUnit.bookmark_position";
    String TRICKPLAY_ALLOWED = "PlayableUnit.trickplay_allowed";
    String END_CREDITS_LIMIT = "PlayableUnit.end_credits_limit";
    String IS_WATCHED = "PlayableUnit.is_watched";
}
