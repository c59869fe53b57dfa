package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A season of a series as the recordings list shows it (SEASON_RECORDING): one entry standing for
 * the recordings of that season, with the episode suggested to watch next.
 */
public class SeasonRecording extends SingleRecording implements Seasoned, Parcelable {

    private static final String TAG = SeasonRecording.class.getSimpleName();

    protected static class SeasonRecordingResponseMapper extends SingleRecordingResponseMapper {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            super.initResponseMap(map);
            // The episodes of the season are read from this key.
            map.put("SeasonRecording.recordings", new String[]{"contents", "content"});
            map.put("SeasonRecording.series_id", new String[]{"seriesId"});
            map.put("SeasonRecording.suggested_index", new String[]{"suggIdx"});
        }
    }

    private static final ResponseDataMapper RESP_MAPPER = new SeasonRecordingResponseMapper();

    private String seriesId;
    private int suggestedEpisodeIdx;
    private final List<SingleRecording> recordings = new ArrayList<>();

    public SeasonRecording(ItvJSONParser<?> parser, JSONObject json) throws InstantiationException {
        this(parser, json, ItvObjectType.SEASON_RECORDING, RESP_MAPPER);
    }

    public SeasonRecording(ItvJSONParser<?> parser, JSONObject json, ItvObjectType type, ResponseDataMapper mapper) throws InstantiationException {
        super(parser, json, type, mapper);
        seriesId = mapper.valueFor(parser, json, "SeasonRecording.series_id", "");
        // suggIdx is 1-based, as for VOD seasons
        suggestedEpisodeIdx = Math.max(0, mapper.valueFor(parser, json, "SeasonRecording.suggested_index", 0) - 1);
        // With suggIdx 3 the index above becomes 2. A 0, missing or negative suggIdx gives 0.
        JSONArray items = mapper.valueFor(parser, json, "SeasonRecording.recordings", ResponseDataMapper.DEFAULT_JSON_ARRAY);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (item == null) {
                continue;
            }
            try {
                // Each episode is read with SingleRecording's own keys, not this mapper. A broken
                // entry is logged and skipped rather than failing the whole season.
                SingleRecording recording = new SingleRecording(parser, item);
                // Links each episode back to this season.
                recording.setParentSeason(this);
                recordings.add(recording);
            } catch (InstantiationException | RuntimeException e) {
                ItvLog.w(TAG, "Skipping recording: " + e);
            }
        }
    }

    protected SeasonRecording(Parcel in) {
        // Super state is read first. The order must match writeToParcel.
        super(in);
        seriesId = in.readString();
        suggestedEpisodeIdx = in.readInt();
        // Fills the list created by the field initializer, which starts empty.
        in.readTypedList(recordings, SingleRecording.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(seriesId);
        dest.writeInt(suggestedEpisodeIdx);
        dest.writeTypedList(recordings);
    }

    public List<SingleRecording> getRecordings() {
        // The live list is returned, so callers' changes show in this season.
        return recordings;
    }

    /**
     * Replaces the recording with the same id by a newer copy of it.
     */
    public void updateRecordingsList(SingleRecording recording) {
        // Matches by id and replaces only the first match. A recording not in the list is not
        // added.
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).getId().equals(recording.getId())) {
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

    @Override
    public int getSeasonNumber() {
        // The season number comes from the episodic unit, not from the season's recordings.
        return getEpisodicUnit().getSeasonNumber();
    }

    public int getSuggestedEpisodeIdx() {
        return suggestedEpisodeIdx;
    }

    public void setSuggestedEpisodeIdx(int suggestedEpisodeIdx) {
        // Not range-checked here. getSuggestedEpisode falls back to the first recording when the
        // index is too large.
        this.suggestedEpisodeIdx = suggestedEpisodeIdx;
    }

    /**
     * @return the recording to watch next, the first one if the index is out of range, null if none
     */
    public CommonInfo getSuggestedEpisode() {
        if (recordings.isEmpty()) {
            return null;
        }
        // An index past the end falls back to the first recording. For example, index 5 with 3
        // recordings gives the first one.
        int idx = suggestedEpisodeIdx < recordings.size() ? suggestedEpisodeIdx : 0;
        return recordings.get(idx);
    }

    public static final Parcelable.Creator<SeasonRecording> CREATOR = new Parcelable.Creator<SeasonRecording>() {
        @Override
        public SeasonRecording createFromParcel(Parcel in) {
            return new SeasonRecording(in);
        }

        @Override
        public SeasonRecording[] newArray(int size) {
            return new SeasonRecording[size];
        }
    };
}
