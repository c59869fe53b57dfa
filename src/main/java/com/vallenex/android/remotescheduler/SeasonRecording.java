package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recordings of one season of a series. As listed it carries no episodes; its details
 * (SeasonRecordingDetails) hold the episode recordings, each linked back to the season.
 */
public class SeasonRecording extends SingleRecording {

    private static final String TAG = SeasonRecording.class.getSimpleName();

    protected static final String RECORDINGS = "SeasonRecording.recordings";

    private static final ResponseDataMapper RESP_MAPPER = new SeasonRecordingResponseMapper();

    protected static class SeasonRecordingResponseMapper extends SingleRecording.SingleRecordingResponseMapper {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            super.initResponseMap(map);
            map.put("TvRecordingUnit.series_id", new String[]{"seriesId"});
        }
    }

    private final List<SingleRecording> recordings = new ArrayList<>();
    private String seriesId;
    private int suggestedEpisodeIdx;

    public SeasonRecording(ItvJSONParser<?> parser, JSONObject jo) throws InstantiationException {
        this(parser, jo, ItvObjectType.SEASON_RECORDING, RESP_MAPPER);
    }

    public SeasonRecording(ItvJSONParser<?> parser, JSONObject jo, ItvObjectType t, ResponseDataMapper map) throws InstantiationException {
        super(parser, jo, t, map);
        seriesId = map.valueFor(parser, jo, "TvRecordingUnit.series_id", "");
        if (map.has(parser, jo, RECORDINGS)) {
            JSONArray array = map.valueFor(parser, jo, RECORDINGS, ResponseDataMapper.DEFAULT_JSON_ARRAY);
            for (int i = 0; i < array.length(); i++) {
                try {
                    SingleRecording recording = new SingleRecording(parser, array.getJSONObject(i));
                    recording.setParentSeason(this);
                    recordings.add(recording);
                } catch (Exception e) {
                    ItvLog.w(TAG, "Skipping an episode recording: " + e);
                }
            }
        }
    }

    SeasonRecording(Parcel src) {
        super(src);
        seriesId = src.readString();
        suggestedEpisodeIdx = src.readInt();
        src.readTypedList(recordings, SingleRecording.CREATOR);
        for (SingleRecording recording : recordings) {
            recording.setParentSeason(this);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(seriesId);
        dest.writeInt(suggestedEpisodeIdx);
        dest.writeTypedList(recordings);
    }

    public List<SingleRecording> getRecordings() {
        return recordings;
    }

    /**
     * Puts a fresher copy of one of the episodes in its place; an unknown episode is ignored.
     */
    public void updateRecordingsList(SingleRecording recording) {
        for (int i = 0; i < recordings.size(); i++) {
            if (TextUtils.equals(recordings.get(i).getId(), recording.getId())) {
                recordings.set(i, recording);
                return;
            }
        }
    }

    @Override
    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public int getSuggestedEpisodeIdx() {
        return suggestedEpisodeIdx;
    }

    public void setSuggestedEpisodeIdx(int suggestedEpisodeIdx) {
        this.suggestedEpisodeIdx = suggestedEpisodeIdx;
    }

    /**
     * @return the episode to show for this season, or null while no episodes are loaded
     */
    public CommonInfo getSuggestedEpisode() {
        if (recordings.isEmpty()) {
            return null;
        }
        return recordings.get(suggestedEpisodeIdx >= 0 && suggestedEpisodeIdx < recordings.size() ? suggestedEpisodeIdx : 0);
    }

    public static final Parcelable.Creator<SeasonRecording> CREATOR = new Parcelable.Creator<SeasonRecording>() {
        @Override
        public SeasonRecording createFromParcel(Parcel source) {
            return new SeasonRecording(source);
        }

        @Override
        public SeasonRecording[] newArray(int size) {
            return new SeasonRecording[size];
        }
    };
}
