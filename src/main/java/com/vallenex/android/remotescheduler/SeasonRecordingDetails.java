package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A season recording read from its details, which list its episode recordings under
 * contents.content.
 */
public class SeasonRecordingDetails extends SeasonRecording {

    private static final ResponseDataMapper RESP_MAPPER = new SeasonRecordingDetailsResponseMapper();

    protected static class SeasonRecordingDetailsResponseMapper extends SeasonRecording.SeasonRecordingResponseMapper {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            super.initResponseMap(map);
            map.put(RECORDINGS, new String[]{"contents", "content"});
        }
    }

    SeasonRecordingDetails(Parcel src) {
        super(src);
    }

    public SeasonRecordingDetails(ItvJSONParser<?> parser, JSONObject jo) throws InstantiationException {
        super(parser, jo, ItvObjectType.SEASON_RECORDING, RESP_MAPPER);
    }

    public static final Parcelable.Creator<SeasonRecordingDetails> CREATOR = new Parcelable.Creator<SeasonRecordingDetails>() {
        @Override
        public SeasonRecordingDetails createFromParcel(Parcel source) {
            return new SeasonRecordingDetails(source);
        }

        @Override
        public SeasonRecordingDetails[] newArray(int size) {
            return new SeasonRecordingDetails[size];
        }
    };
}
