package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * Contains the information of a {@link TvChannel}: id, number, call sign, type and rules.
 */
public interface TvChannelUnit extends Parcelable {

    /**
     * Channel types as the back office names them ("channelType"); their names are also sent
     * as the channelTypes request parameter.
     */
    enum ChannelType {
        /**
         * TvChannelImpl parcels these by ordinal, so append new types and do not reorder existing
         * ones.
         */
        LIVE, PPV, EAS, LIVE_LINK, UNKNOWN;

        /**
         * @return the type of the given name (case ignored), UNKNOWN for null or an unknown name
         */
        public static ChannelType from(String value) {
            if (value != null) {
                for (ChannelType type : values()) {
                    // The value is trimmed and compared ignoring case, e.g. " ppv " gives PPV,
                    // while "dvb" gives UNKNOWN.
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    int getChannelId();

    /**
     * @return the number shown to the user, e.g. "7" or "7.1" (channelDotNumber)
     */
    String getChannelNumber();

    /**
     * TvChannelImpl gives -1 when the back office sent no number.
     */
    int getChannelIntNumber();

    String getCallSign();

    ChannelType getChannelType();

    boolean isCatchupEnabled();

    boolean isNDVREnabled();

    // --- keys
    /**
     * Key strings are namespaced with "TvChannelUnit.".
     */
    String CHANNEL_ID = "TvChannelUnit.channel_id";
    String CHANNEL_NUMBER = "TvChannelUnit.channel_number";
    String CHANNEL_DOT_NUMBER = "TvChannelUnit.channel_dot_number";
    String CALL_SIGN = "TvChannelUnit.call_sign";
    String CHANNEL_TYPE = "TvChannelUnit.channel_type";
    String CATCHUP_ENABLED = "TvChannelUnit.catchup_enabled";
    String NDVR_ENABLED = "TvChannelUnit.ndvr_enabled";
}
