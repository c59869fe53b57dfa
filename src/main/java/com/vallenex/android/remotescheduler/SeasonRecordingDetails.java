package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/**
 * A season recording as fetched from its own URI (SEASON_RECORDING's default class), with all its
 * recordings.
 */
public class SeasonRecordingDetails extends SeasonRecording {

    public SeasonRecordingDetails(ItvJSONParser<?> parser, JSONObject json) throws InstantiationException {
        super(parser, json);
    }

    /**
     * Rebuilds from a parcel. SeasonRecording's constructor reads every field, because this class
     * adds none.
     */
    protected SeasonRecordingDetails(Parcel in) {
        super(in);
    }

    /**
     * This class has its own creator, so a parcelled instance comes back as SeasonRecordingDetails
     * and not as its parent type.
     */
    public static final Parcelable.Creator<SeasonRecordingDetails> CREATOR = new Parcelable.Creator<SeasonRecordingDetails>() {
        @Override
        public SeasonRecordingDetails createFromParcel(Parcel in) {
            return new SeasonRecordingDetails(in);
        }

        @Override
        public SeasonRecordingDetails[] newArray(int size) {
            return new SeasonRecordingDetails[size];
        }
    };
}
