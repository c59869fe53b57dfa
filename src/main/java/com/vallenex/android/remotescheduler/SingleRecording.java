/*
 * Builds one network recording from a server JSON object. A response mapper links internal keys to
 * the JSON field names tried for each, and the superclass applies it before this class reads the
 * recording status and child count. Start and end times use the recorded start when it is positive
 * and otherwise fall back to the scheduled start plus the duration. The details promise is created
 * on first request and then reused. Parcel round trips go through CREATOR and the Parcel
 * constructor.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.HashMap;

import org.json.JSONObject;

public class SingleRecording extends RecAsset implements DetailsPromised {

    private static final ResponseDataMapper RESP_MAPPER = new SingleRecordingResponseMapper();

    /**
     * Each entry maps an internal key to the JSON field names accepted for it.
     * "CommonInfoUnit.images" accepts either "images" or "image". The superclass map is filled
     * first, so any key put again here replaces the inherited entry.
     */
    protected static class SingleRecordingResponseMapper extends RecAssetResponseMapper {
        
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            super.initResponseMap(map);
            
            map.put("TvRecordingUnit.status", new String[] {"recordingStatus"});
            map.put("CommonInfoUnit.uri", new String[] {"uri"});
            map.put("CommonInfoUnit.images", new String[] {"images", "image"});

            map.put("Episodic.episode_title", new String[] {"episodeTitle"});
            map.put("Episodic.episode_number", new String[] {"episodeNumber"});
            map.put("Episodic.season_number", new String[] {"seasonNumber"});
            
            map.put("TvRecordingUnit.start_date_time", new String[] {"recordedStartDateTime"});
            map.put("TvRecordingUnit.schedule_start_date_time", new String[] {"startTime"});
            map.put("TvRecordingUnit.srs_task_id", new String[] {"taskId"});

            map.put("TvRecordingUnit.lockAsset", new String[] {"lockAsset"});

            // encryption and protocol are taken without any value transformation
            map.put("PlayableResource.resource_encryption", new String[]{ "encryption"});
            // Clearing the transformation right after the put means the raw server value is stored
            // for this key.
            setTransformation("PlayableResource.resource_encryption", null);

            map.put("PlayableResource.resource_protocol", new String[]{ "protocol"});
            setTransformation("PlayableResource.resource_protocol", null);

            map.put("PlayableResource.resource_analytics_sub_object_id", new String[]{"resourceId"});

            // clear the transformation for the date/time keys
            setTransformation("TvRecordingUnit.start_date_time", null);
            setTransformation("TvRecordingUnit.schedule_start_date_time", null);

        }
    }


    /**
     * Copy constructor
     */
    public SingleRecording(SingleRecording copyFrom) {
        super(copyFrom);
    }

    SingleRecording(Parcel src) {
        super(src);
    }
    
    public SingleRecording(ItvJSONParser<?> parser, JSONObject jo) throws InstantiationException {
        this(parser, jo, ItvObjectType.SINGLE_RECORDING, RESP_MAPPER);
    }
    
    public SingleRecording(ItvJSONParser<?> parser, JSONObject jo, ItvObjectType t, ResponseDataMapper map) throws InstantiationException {
        // The superclass fills the mapped fields first. Status is then taken from
        // "recordingStatus", or from "status" when that is empty. If both are empty, setStatus is
        // not called and the inherited status stays. childrenCount is 0 when the field is absent.
        super(parser, jo, t, map);
        String recStat = jo.optString("recordingStatus");
        if(TextUtils.isEmpty(recStat)) recStat = jo.optString("status");
        childrenCount = jo.optInt("childrenCount", 0);
        if(!TextUtils.isEmpty(recStat)){
            setStatus(ScheduleStatus.parse(recStat));
        }
    }

    private Promise<VideoDetails> detailsPromise;

    private SeasonRecording parentSeason;
    private int childrenCount;

    /**
     * Copies the season's number into the episodic unit so the episode reports its parent's
     * season. Passing null clears the link but leaves the season number that was already copied.
     */
    public void setParentSeason(SeasonRecording parentSeason) {
        this.parentSeason = parentSeason;
        if (parentSeason != null)
            ((EpisodicImpl) getEpisodicUnit()).setSeasonNumber(parentSeason.getSeasonNumber());
    }

    public SeasonRecording getParentSeason() { return parentSeason; }
    public int getChildrenCount() { return childrenCount; }

    @Override
    public String getUri() {
        return mCommonInfo.getUri();
    }

    @Override
    public void setUri(String uri) {
        mCommonInfo.setUri(uri);
    }

    @Override
    public ItvObjectType getType() {
        return getParentallyRestrictedUnit().getType();
    }

    @Override
    public long getStartDateTime() {
        // A recorded start of 0 or less means recording has not started, so the scheduled start is
        // reported instead.
        return (super.getStartDateTime() >0) ? super.getStartDateTime() : getScheduleStartDateTime();
    }

    @Override
    public long getProgramStartTime() {
        return getStartDateTime();
    }


    @Override
    public long getEndDateTime() {
        // The branch tests the same recorded start as getStartDateTime, so the start and end
        // always come from the same source. Example: recorded start 0, scheduled start 1,000,000,
        // duration 1800 gives an end of 1,000,000 + 1800 × 1000 = 2,800,000. The 1000L keeps the
        // multiplication in long.
        return (super.getStartDateTime() >0) ? super.getEndDateTime() : (getScheduleStartDateTime() + getDuration()* 1000L);
    }

    @Override
    public Promise<VideoDetails> getDetailsPromise(ManagerHolder managerHolder) {
        // The first caller's managerHolder creates the promise. Later calls return that same
        // promise whatever holder they pass.
        if (detailsPromise == null)
            detailsPromise = managerHolder.edge.createPresentDetailsPromise(this);
        return detailsPromise;
    }


    @Override
    public void logInfo(String tag, String prefixString) {
        super.logInfo(tag, prefixString);

        // Prints the parent season and its recording count, or "na" when there is no parent.
        ItvLog.v(tag, prefixString + " parent season: " + getParentSeason() + " | " + ((getParentSeason()!=null)? getParentSeason().getRecordings().size() : "na"));
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = super.equals(o);
        if(!equal) return false;
        if(!(o instanceof SingleRecording)) return false;
        SingleRecording comparedTo = (SingleRecording) o;
        // Beyond the superclass check, the end times must match and both objects must hold the
        // very same details promise. Two recordings that differ only in whether details were
        // requested therefore compare unequal.
        return comparedTo.getEndDateTime() == this.getEndDateTime() && comparedTo.detailsPromise == this.detailsPromise;
    }

    public static final Parcelable.Creator<SingleRecording> CREATOR = new Parcelable.Creator<SingleRecording>() {
        @Override
        public SingleRecording createFromParcel(Parcel source) {
            return new SingleRecording(source);
        }

        @Override
        public SingleRecording[] newArray(int size) {
            return new SingleRecording[size];
        }
    };
}
