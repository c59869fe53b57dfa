package com.vallenex.android.interfaces;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

/**
 * This interface wraps a tv channel, delegating to its {@link TvChannelUnit}.
 */
public interface TvChannel extends Playable, TvChannelUnit {

    TvChannelUnit getTvChannelUnit();
    void setTvChannelUnit(TvChannelUnit unit);

    default int getChannelId() {
        return getTvChannelUnit().getChannelId();
    }

    default String getChannelNumber() {
        return getTvChannelUnit().getChannelNumber();
    }

    default int getChannelIntNumber() {
        return getTvChannelUnit().getChannelIntNumber();
    }

    default String getCallSign() {
        return getTvChannelUnit().getCallSign();
    }

    default ChannelType getChannelType() {
        return getTvChannelUnit().getChannelType();
    }

    default boolean isCatchupEnabled() {
        return getTvChannelUnit().isCatchupEnabled();
    }

    default boolean isNDVREnabled() {
        return getTvChannelUnit().isNDVREnabled();
    }

    /**
     * @return the item itself if it is a channel, the channel of a program, else null
     */
    static TvChannel getChannel(CommonInfo item) {
        // A null item fails both instanceof tests and yields null.
        if (item instanceof TvChannel) {
            return (TvChannel) item;
        } else if (item instanceof TvProgram) {
            return ((TvProgram) item).getChannel();
        }
        return null;
    }

    /**
     * Parses a channel from its back-office JSON.
     *
     * @return the channel, or null if the JSON is null or can not be parsed
     */
    static TvChannel fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            // The result is the concrete ItvChannelObject, returned as a TvChannel.
            return ItvJSONParser.parse(ItvChannelObject.class, json);
        } catch (ReflectiveOperationException | RuntimeException e) {
            ItvLog.w(TvChannel.class.getSimpleName(), "fromJSON: " + e);
            return null;
        }
    }
}
