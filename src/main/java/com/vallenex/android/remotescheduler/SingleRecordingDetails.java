/*
 * Extends a single recording with an embedded TV program. The response carries the program in
 * "contents" or "content". The constructor turns the first element of that array into a TvProgram
 * and attaches it as the schedule. The description, images, scheduled start and analytics id are
 * then read from that schedule, while the recording keeps its own URI.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvProgram;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleRecordingDetails extends SingleRecording {


    protected static class SingleRecordingDetailsResponseMapper extends SingleRecording.SingleRecordingResponseMapper {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            super.initResponseMap(map);

            // TV_PROGRAM is an internal key; the array itself is looked up under "contents" or
            // "content".
            map.put(TV_PROGRAM, new String[]{"contents", "content"});

        }
    }

    private static String TV_PROGRAM = "SingleRecordingDetails.tvprogram";

    private static final ResponseDataMapper RESP_MAPPER = new SingleRecordingDetailsResponseMapper();


    SingleRecordingDetails(Parcel src) {
        super(src);
    }

    public SingleRecordingDetails(ItvJSONParser<?> parser, JSONObject jo) throws InstantiationException {
        this(parser, jo, ItvObjectType.SINGLE_RECORDING, RESP_MAPPER);
    }

    public SingleRecordingDetails(ItvJSONParser<?> parser, JSONObject jo, ItvObjectType t, ResponseDataMapper map) throws InstantiationException {
        super(parser, jo, t, map);
        // The lookup always uses this class's RESP_MAPPER, even when a different mapper was passed
        // in. The DEFAULT_JSON_ARRAY identity test tells an absent value apart from a real array.
        // Only element 0 is used, and an empty array leaves the schedule unset.
        if (RESP_MAPPER.has(parser, jo, TV_PROGRAM)) {
            JSONArray tvProgramArray = RESP_MAPPER.valueFor(parser, jo, TV_PROGRAM, ResponseDataMapper.DEFAULT_JSON_ARRAY);
            if (tvProgramArray != ResponseDataMapper.DEFAULT_JSON_ARRAY && tvProgramArray.length() > 0) {
                TvProgram tvProgram = new ItvTvAssetObject(parser, tvProgramArray.optJSONObject(0));
                setSchedule(tvProgram);
            }
        }

    }

    @Override
    public void setSchedule(TvProgram schedule) {
        // The URI is read before the superclass call and written back afterwards. This way the
        // recording keeps its own URI whatever the superclass does with the common info.
        String sourceUri = getUri();
        super.setSchedule(schedule);
        getCommonInfoUnit().setUri(sourceUri);
    }

    @Override
    public String getAnalyticsObjectId() {
        // The analytics id is the schedule's channel id rendered as text.
        return String.valueOf(getSchedule().getChannelId());
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return ExternalSourceType.NETWORK_RECORDING;
    }

    @Override
    public String getDescription() {
        return getSchedule().getDescription();
    }

    @Override
    public ItvCommonObject.Image getImage(ImageUsage usage) {
        // Returns the first schedule image whose usage matches, or null when none does.
        for (ItvCommonObject.Image image : (getSchedule().getImages())) {
            if (image.usage == usage) {
                return image;
            }
        }
        return null;
    }

    @Override
    public long getScheduleStartDateTime() {
        // Overrides the source that SingleRecording falls back to when no recorded start exists,
        // so that fallback uses the program's start.
        return getSchedule().getStartDateTime();
    }

    public static final Parcelable.Creator<SingleRecordingDetails> CREATOR = new Parcelable.Creator<SingleRecordingDetails>() {
        @Override
        public SingleRecordingDetails createFromParcel(Parcel source) {
            return new SingleRecordingDetails(source);
        }

        @Override
        public SingleRecordingDetails[] newArray(int size) {
            return new SingleRecordingDetails[size];
        }
    };
}
