/*
 * Represents one EPG program: its times, channel, quality flags, restart, catch-up and
 * network-pause availability, and recording task. The JSON constructor merges per-program flags
 * with the session's capabilities, derives the end time and catch-up expiry from start-relative
 * seconds, and looks up the channel in the session EPG. The copy and Parcel constructors restore
 * already-computed values. Only the channel (setChannel) and the recording task
 * (scheduleForRecording) change after construction. Start, end and expiry are millisecond times
 * compared against System.currentTimeMillis, while duration is in seconds.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.utils.UIUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * The data implementation class for {@link TvProgramUnit}.
 */
public class TvProgramImpl implements TvProgramUnit {

    private final long mStartDateTime;
    private final int mDuration;
    private long mEndDateTime;
    private final int mChannelId;
    private TvChannel mChannel;
    private final boolean mHD;
    private final boolean mCC;
    private final String mYear;
    private Task mTask;
    private long mExpiresDateTime;
    private final boolean mRestartEnabled;
    private final boolean mCatchupEnabled;
    private final boolean mCatchupTrickplay;
    private final boolean mRestartTrickplay;
    private final boolean mNetworkPauseLtvEnabled;
    private final boolean mNetworkPauseLtvTrickplay;
    private final ScheduleType mScheduleType;
    private final String mProgramId;
    private final boolean mRepeat;

    /**
     * An empty placeholder: channel id -1 with no channel, every enabled flag false, trickplay and
     * repeat true, and an expiry of 0.
     */
    public TvProgramImpl() {
        this.mStartDateTime = 0;
        this.mDuration = 0;
        this.mEndDateTime = 0;
        this.mChannelId = -1;
        this.mChannel = null;
        this.mHD = false;
        this.mCC = false;
        this.mYear = "";
        this.mTask = Task.UNSCHEDULED;
        this.mExpiresDateTime = 0;
        this.mRestartEnabled = false;
        this.mCatchupEnabled = false;
        this.mCatchupTrickplay = true;
        this.mRestartTrickplay = true;
        this.mNetworkPauseLtvEnabled = false;
        this.mNetworkPauseLtvTrickplay = true;
        this.mScheduleType = ScheduleType.OTHER;
        this.mProgramId = "";
        this.mRepeat = true;
    }

    /**
     * Catch-up is read with a current time of -1, so for a source whose expiry is -1 or later the
     * expiry check cannot clear it. The stored flag is therefore copied, not its state at the
     * moment of copying.
     */
    public TvProgramImpl(TvProgramUnit copy) {
        mStartDateTime = copy.getStartDateTime();
        mDuration = copy.getDuration();
        mEndDateTime = copy.getEndDateTime();
        mChannelId = copy.getChannelId();
        mChannel = copy.getChannel();
        mHD = copy.isHD();
        mCC = copy.isCC();
        mYear = copy.getYear();
        mTask = copy.isScheduled();
        mExpiresDateTime = copy.getExpiresDateTime();
        mRestartEnabled = copy.isRestartEnabled();
        mRestartTrickplay = copy.isRestartTrickplayEnabled();
        mCatchupTrickplay = copy.isCatchupTrickplayEnabled();
        mNetworkPauseLtvEnabled = copy.isNetworkPauseLtvEnabled();
        mNetworkPauseLtvTrickplay = copy.isNetworkPauseLtvTrickplayEnabled();
        mCatchupEnabled = copy.isCatchupEnabled(-1);
        mScheduleType = copy.getScheduleType();
        mProgramId = copy.getProgramId();
        mRepeat = copy.isRepeat();
    }

    public TvProgramImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject object) {
        mTask = Task.UNSCHEDULED;
        mStartDateTime = dataMapper.valueFor(parser, object, "TvProgramUnit.start_date_time", 0l);
        mDuration = dataMapper.valueFor(parser, object, "TvProgramUnit.duration", 0);
        // -1 marks a missing end time, which is then derived from start plus duration in seconds.
        // Example: start 1,000,000 ms and duration 1800 give end 2,800,000 ms; the 1000L keeps the
        // multiplication in long arithmetic.
        mEndDateTime = dataMapper.valueFor(parser, object, "TvProgramUnit.end_date_time", -1l);
        if (mEndDateTime == -1) {
            mEndDateTime = mStartDateTime + mDuration*1000L;
        }
        mProgramId = dataMapper.valueFor(parser, object, "TvProgramUnit.program_id", "");
        mChannelId = dataMapper.valueFor(parser, object, "TvProgramUnit.channel_id", -1);
        mHD = dataMapper.valueFor(parser, object, "TvProgramUnit.hd", false);
        mCC = dataMapper.valueFor(parser, object, "TvProgramUnit.cc", false);
        mYear = dataMapper.valueFor(parser, object, "TvProgramUnit.year", "");
        // The expiry is given as seconds after the start, with -1 meaning absent; it is converted
        // below only when catch-up survives the session check.
        long expires = dataMapper.valueFor(parser, object, "TvProgramUnit.expires_date_time", -1l);

        boolean restart = dataMapper.valueFor(parser, object, "TvProgramUnit.restart_enabled", false);
        boolean catchup = dataMapper.valueFor(parser, object, "TvProgramUnit.catchup_enabled", false);
        boolean networkPause = dataMapper.valueFor(parser, object, "TvProgramUnit.network_pause_ltv_enabled", false);

        ItvSession session = ItvSession.getInstance();
        SessionDataManager sessionData = session.getSessionData();

        // combine session data and per program data
        mRestartEnabled = sessionData.hasRestartTv() && restart;
        mCatchupEnabled = sessionData.hasCatchupTV() && catchup;
        mNetworkPauseLtvEnabled = sessionData.hasNetworkPauseLTV() && networkPause;

        // Trickplay flags default to true and are taken from the program alone, not combined with
        // session capabilities like the enabled flags above.
        mRestartTrickplay = dataMapper.valueFor(parser, object, "TvProgramUnit.restart_tv_trickplay", true);
        mCatchupTrickplay = dataMapper.valueFor(parser, object, "TvProgramUnit.catchup_tv_trickplay", true);
        mNetworkPauseLtvTrickplay = dataMapper.valueFor(parser, object, "TvProgramUnit.network_pause_ltv_trickplay", true);

        // Example: start 1,000,000 ms with expires 3600 gives an expiry of 4,600,000 ms. Otherwise
        // the expiry stays 0, and isExpired is then true for any positive time.
        if (mCatchupEnabled && expires != -1) {
            mExpiresDateTime = mStartDateTime + expires * 1000;
        }

        EpgDataManager epg = session.getEpg();
        // Without a loaded EPG the channel stays null, and setChannel can attach one later; the
        // channel id is kept either way.
        mChannel = (epg != null) ? epg.getChannelWithId(mChannelId) : null;

        mScheduleType = ScheduleType.from(dataMapper.valueFor(parser, object, "TvProgramUnit.schedule_type", ""));

        mRepeat = dataMapper.valueFor(parser, object, "TvProgramUnit.repeat", true);
    }

    /**
     * Field order must match writeToParcel exactly; the task state is parcelled last.
     */
    protected TvProgramImpl(Parcel in) {
        mStartDateTime = in.readLong();
        mDuration = in.readInt();
        mEndDateTime = in.readLong();
        mChannelId = in.readInt();
        mChannel = in.readParcelable(ItvChannelObject.class.getClassLoader());
        mHD = in.readByte() != 0;
        mCC = in.readByte() != 0;
        mYear = in.readString();
        mExpiresDateTime = in.readLong();
        mRestartEnabled = in.readByte() != 0;
        mCatchupEnabled = in.readByte() != 0;
        mNetworkPauseLtvEnabled = in.readByte() != 0;
        mRestartTrickplay = in.readByte() != 0;
        mCatchupTrickplay = in.readByte() != 0;
        mNetworkPauseLtvTrickplay = in.readByte() != 0;
        // The schedule type travels as its enum ordinal, so both sides need the same ScheduleType
        // constant order or the value decodes to a different constant.
        mScheduleType = ScheduleType.values()[in.readInt()];
        mProgramId = in.readString();
        mRepeat = in.readByte() != 0;
        // The task is read last and cast back to Task, matching the final write in writeToParcel.
        mTask = (Task) in.readSerializable();
    }

    @Override public long getStartDateTime() {
        return mStartDateTime;
    }

    @Override public int getDuration() {
        return mDuration;
    }

    @Override public long getEndDateTime() {
        return mEndDateTime;
    }

    /**
     * The running interval is half-open: with start 1000 and end 2000, time 1999 counts as running
     * but 2000 does not.
     */
    @Override public boolean isCurrentlyRunning() {
        long currentDateTime = System.currentTimeMillis();
        return currentDateTime >= mStartDateTime && currentDateTime < mEndDateTime;
    }

    @Override public int getChannelId() {
        return mChannelId;
    }

    @Override public TvChannel getChannel() {
        return mChannel;
    }

    @Override public void setChannel(TvChannel channel) {
        mChannel = channel;
    }

    @Override public boolean isHD() {
        return mHD;
    }

    @Override public boolean isCC() {
        return mCC;
    }

    @Override
    public void scheduleForRecording(Task taskType) {
        mTask = taskType;
    }

    @Override public boolean isRestartEnabled() {
        return mRestartEnabled;
    }

    @Override public boolean isRestartTrickplayEnabled() {
        return mRestartTrickplay;
    }

    @Override public boolean isCatchupTrickplayEnabled() {
        return mCatchupTrickplay;
    }

    @Override
    public boolean isCatchupEnabled(long currentDateTime) {
        // Needs both the stored flag and an unexpired program; because isExpired uses a strict
        // compare, catch-up is still enabled at exactly the expiry time.
        return mCatchupEnabled && !isExpired(currentDateTime);
    }

    @Override public boolean isNetworkPauseLtvEnabled() {
        return mNetworkPauseLtvEnabled;
    }

    @Override
    public boolean isNetworkPauseLtvTrickplayEnabled() {
        return mNetworkPauseLtvTrickplay;
    }

    @Override
    public Task isScheduled() {
        return mTask;
    }

    @Override public long getExpiresDateTime() {
        return mExpiresDateTime;
    }

    @Override public String getExpiresDateTimeString() {
        // Formats the millisecond expiry with the shared date format from UIUtils.
        return UIUtils.createOtherYearDateFormat().format(new Date(mExpiresDateTime));
    }

    @Override
    public boolean isExpired(long currentDateTime) {
        // True only strictly after the expiry, so equal times are not expired.
        return currentDateTime > mExpiresDateTime;
    }

    @Override public String getYear() {
        return mYear;
    }

    @Override public String getProgramId() {
        return mProgramId;
    }

    @Override public ScheduleType getScheduleType() { return mScheduleType; }

    @Override public boolean isRepeat() { return mRepeat; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mStartDateTime);
        dest.writeInt(mDuration);
        dest.writeLong(mEndDateTime);
        dest.writeInt(mChannelId);
        dest.writeParcelable(mChannel, flags);
        dest.writeByte((byte) (mHD ? 1 : 0));
        dest.writeByte((byte) (mCC ? 1 : 0));
        dest.writeString(mYear);
        dest.writeLong(mExpiresDateTime);
        dest.writeByte((byte) (mRestartEnabled ? 1 : 0));
        dest.writeByte((byte) (mCatchupEnabled ? 1 : 0));
        dest.writeByte((byte) (mNetworkPauseLtvEnabled ? 1 : 0));
        dest.writeByte((byte) (mRestartTrickplay ? 1 : 0));
        dest.writeByte((byte) (mCatchupTrickplay ? 1 : 0));
        dest.writeByte((byte) (mNetworkPauseLtvTrickplay ? 1 : 0));
        // Written as an ordinal to match the index lookup into ScheduleType.values() in the Parcel
        // constructor.
        dest.writeInt(mScheduleType.ordinal());
        dest.writeString(mProgramId);
        dest.writeByte((byte) (mRepeat ? 1 : 0));
        // Task is Serializable here, which puts it last in the parcel, after all the primitive
        // fields.
        dest.writeSerializable(mTask);
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Parcelable requires this static CREATOR; it rebuilds programs through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<TvProgramImpl> CREATOR = new Parcelable.Creator<TvProgramImpl>() {
        @Override
        public TvProgramImpl createFromParcel(Parcel in) {
            return new TvProgramImpl(in);
        }

        @Override
        public TvProgramImpl[] newArray(int size) {
            return new TvProgramImpl[size];
        }
    };

}
