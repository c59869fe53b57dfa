package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recordings of one season of a series (SEASON_RECORDING), with the episode suggested to
 * watch next.
 */
public class SeasonRecording extends ItvCommonObject implements DetailsPromised, Seasoned, Parcelable {

    private static final String TAG = SeasonRecording.class.getSimpleName();

    private String seriesId;
    private int seasonNumber;
    private int suggestedEpisodeIdx;
    private List<SingleRecording> recordings = new ArrayList<>();
    private Promise<VideoDetails> detailsPromise;

    public SeasonRecording(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
        seriesId = json.optString("seriesId");
        seasonNumber = json.optInt("seasonNumber", json.optInt("number", -1));
        // suggIdx is 1-based, as for VOD seasons
        suggestedEpisodeIdx = Math.max(0, json.optInt("suggIdx", 0) - 1);
        JSONArray items = json.optJSONArray("recordings");
        if (items == null) {
            items = parser.getJSONArray(json, "contents", "content");
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            try {
                SingleRecording recording = new SingleRecording(parser, item);
                recording.setParentSeason(this);
                recordings.add(recording);
            } catch (InstantiationException | RuntimeException e) {
                ItvLog.w(TAG, "Skipping recording: " + e);
            }
        }
    }

    protected SeasonRecording(Parcel in) {
        super(in);
        seriesId = in.readString();
        seasonNumber = in.readInt();
        suggestedEpisodeIdx = in.readInt();
        in.readTypedList(recordings, SingleRecording.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(seriesId);
        dest.writeInt(seasonNumber);
        dest.writeInt(suggestedEpisodeIdx);
        dest.writeTypedList(recordings);
    }

    public List<SingleRecording> getRecordings() {
        return recordings;
    }

    /**
     * Replaces the recording with the same id by a newer copy of it.
     */
    public void updateRecordingsList(SingleRecording recording) {
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).getId().equals(recording.getId())) {
                recordings.set(i, recording);
                return;
            }
        }
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    @Override
    public int getSeasonNumber() {
        return seasonNumber;
    }

    public int getSuggestedEpisodeIdx() {
        return suggestedEpisodeIdx;
    }

    public void setSuggestedEpisodeIdx(int suggestedEpisodeIdx) {
        this.suggestedEpisodeIdx = suggestedEpisodeIdx;
    }

    /**
     * @return the recording to watch next, the first one if the index is out of range, null if none
     */
    public CommonInfo getSuggestedEpisode() {
        if (recordings.isEmpty()) {
            return null;
        }
        int idx = suggestedEpisodeIdx < recordings.size() ? suggestedEpisodeIdx : 0;
        return recordings.get(idx);
    }

    @Override
    public Promise<VideoDetails> getDetailsPromise(ManagerHolder managerHolder) {
        if (detailsPromise == null) {
            detailsPromise = managerHolder.edge.createPresentDetailsPromise(this);
        }
        return detailsPromise;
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
