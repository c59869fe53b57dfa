/*
 * Builds a container for the source types an item is offered on plus one main source. It can share
 * the parts of another instance, read a JSON response through a ResponseDataMapper, or read from a
 * Parcel. The JSON path first turns the sources array into enum values. It then fills the main
 * source from either primary-source or main-source keys, depending on whether the object has a
 * primarySource entry. Catch-up for the main source needs both the session's catch-up feature and
 * the item's own flag. A null sources array is carried through a Parcel as a length of -1.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleAvailableSourcesImpl implements MultipleAvailableSourcesUnit, Parcelable {

    private final MultipleAvailableSources.MainSource mMainSource;
    private MultipleAvailableSources.Source[] mAvailableSources;

    private static final String TAG = MultipleAvailableSourcesImpl.class.getSimpleName();

    /**
     * Keeps the same array and main source objects as the given unit rather than copying them.
     */
    public MultipleAvailableSourcesImpl(MultipleAvailableSourcesUnit multipleAvailableSourcesUnit) {
        mAvailableSources = multipleAvailableSourcesUnit.getAvailableSources();
        mMainSource = multipleAvailableSourcesUnit.getMainSource();
    }

    public MultipleAvailableSourcesImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject jsonObject) {
        JSONArray sources = dataMapper.valueFor(parser, jsonObject, "MultipleAvailableSourcesUnit.sources", ResponseDataMapper.DEFAULT_JSON_ARRAY);
        int length = sources.length();
        mAvailableSources = new MultipleAvailableSources.Source[length];

        // Every slot starts as UNKNOWN, so entries that are not objects, lack a type, or name no
        // known Source stay UNKNOWN instead of null.
        if (sources != ResponseDataMapper.DEFAULT_JSON_ARRAY) {
            Arrays.fill(mAvailableSources, MultipleAvailableSources.Source.UNKNOWN);
            for (int i = 0; i < length; i++) {
                JSONObject sourceJSONObject = sources.optJSONObject(i);
                if (sourceJSONObject != null) {
                    String type = sourceJSONObject.optString("type", null);
                    if (type != null) {
                        try {
                            // valueOf needs the exact name of an enum constant; any other text
                            // throws IllegalArgumentException, which is logged and leaves the slot
                            // UNKNOWN.
                            mAvailableSources[i] = MultipleAvailableSources.Source.valueOf(type);
                        } catch (IllegalArgumentException e) {
                            ItvLog.w(getClass().getSimpleName(), "unknown source type " + type);
                        }
                    } else {
                        ItvLog.w(getClass().getSimpleName(), "missing source type");
                    }
                }
            }
        }

        String contentId = null;
        int channelId;
        long startDateTime;
        int duration;
        boolean catchupEnabled = false;
        long expiresDateTime = 0;

        List<PlayableResource> primarySourcePlayableResources = new ArrayList<>();
        // With primarySource present, the main source gets a content id, playable resources and
        // catch-up data; without it, the content id stays null, the resource list stays empty and
        // catch-up stays off with an expiry of 0.
        if (jsonObject.has("primarySource")) {
            channelId = dataMapper.valueFor(parser, jsonObject, "MultipleAvailableSourcesUnit.primary_source_channel_id", -1);
            startDateTime = dataMapper.valueFor(parser, jsonObject, "MultipleAvailableSourcesUnit.primary_source_start_time", 0L);
            duration = dataMapper.valueFor(parser, jsonObject, "MultipleAvailableSourcesUnit.primary_source_duration", 0);
            contentId = dataMapper.valueFor(parser, jsonObject, "MultipleAvailableSourcesUnit.primary_source_content_id", "");
            JSONArray playbackResourcesJSON = dataMapper.valueFor(parser, jsonObject, "PlayableUnit.multiple_playback_resources", ResponseDataMapper.DEFAULT_JSON_ARRAY);
            for (int i = 0; i < playbackResourcesJSON.length(); ++i) {
                try {
                    // A failing entry, whether it is not an object or has an unknown playable
                    // type, is reported and skipped, so the list can be shorter than the JSON
                    // array.
                    primarySourcePlayableResources.add(new PlayableResourceImpl(dataMapper, parser, playbackResourcesJSON.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    ItvLog.w(TAG, "unknown playable type " + e.toString());
                }
            }

            SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
            long expiresTime = dataMapper.valueFor(parser, jsonObject, "MultipleAvailableSourcesUnit.primary_source_expires_date_time", -1L);
            boolean catchupTVFeatureEnabled = dataMapper.valueFor(parser, jsonObject, "MultipleAvailableSourcesUnit.primary_source_catchup_enabled", false);
            // Both the session's catch-up feature and this item's flag must be true; if either is
            // false, the expiry stays 0.
            catchupEnabled = sessionData.hasCatchupTV() && catchupTVFeatureEnabled;
            if (catchupEnabled) {
                // expiry is given in seconds relative to the start time
                if (expiresTime != -1) {
                    // For example, a start of 1,000,000 ms and an expiry of 3600 s give 1,000,000
                    // + 3,600,000 = 4,600,000 ms; a missing value (-1) gives 0.
                    expiresDateTime = startDateTime + expiresTime * 1000;
                } else {
                    expiresDateTime = 0;
                }
            }
        } else {
            channelId = dataMapper.valueFor(parser, jsonObject, "MultipleAvailableSourcesUnit.main_source_channel_id", -1);
            startDateTime = dataMapper.valueFor(parser, jsonObject, "MultipleAvailableSourcesUnit.main_source_start_time", 0L);
            duration = dataMapper.valueFor(parser, jsonObject, "MultipleAvailableSourcesUnit.main_source_duration", 0);
        }

        mMainSource = new MainSourceImpl(channelId, startDateTime, duration, contentId, primarySourcePlayableResources, catchupEnabled, expiresDateTime);
    }

    private MultipleAvailableSourcesImpl(Parcel in) {
        int length = in.readInt();
        // a negative length marks a null array
        if (length >= 0) {
            mAvailableSources = new MultipleAvailableSources.Source[length];
            for (int i = 0; i < length; i++) {
                // Each entry is an enum ordinal written by writeToParcel, so both sides need the
                // same order of Source constants.
                mAvailableSources[i] = MultipleAvailableSources.Source.values()[in.readInt()];
            }
        } else {
            mAvailableSources = null;
        }
        // The main source is read with the MainSource interface's class loader, and it comes after
        // the array because writeToParcel writes it last.
        mMainSource = (MultipleAvailableSources.MainSource) in.readParcelable(MultipleAvailableSources.MainSource.class.getClassLoader());
    }

    @Override
    public MultipleAvailableSources.Source[] getAvailableSources() {
        return mAvailableSources;
    }

    @Override
    public MultipleAvailableSources.MainSource getMainSource() {
        return mMainSource;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mAvailableSources != null) {
            // The length goes first so the Parcel constructor can size its array before reading
            // the ordinals.
            dest.writeInt(mAvailableSources.length);
            for (MultipleAvailableSources.Source source : mAvailableSources) {
                dest.writeInt(source.ordinal());
            }
        } else {
            dest.writeInt(-1);
        }

        dest.writeParcelable(mMainSource, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<MultipleAvailableSourcesImpl> CREATOR = new Parcelable.Creator<MultipleAvailableSourcesImpl>() {
        public MultipleAvailableSourcesImpl createFromParcel(Parcel in) {
            return new MultipleAvailableSourcesImpl(in);
        }

        public MultipleAvailableSourcesImpl[] newArray(int size) {
            return new MultipleAvailableSourcesImpl[size];
        }
    };
}
