/*
 * Holds one main source: a channel id, a start time, a duration in seconds, a content id, its
 * playable resources, a bookmark position and catch-up state with an expiry time. Instances are
 * built from explicit values, by copying another MainSource, or from a Parcel. writeToParcel and
 * the Parcel constructor must keep the same field order, because each reads back exactly what the
 * other writes. Channel, start time and bookmark can change after construction, while the other
 * values are fixed.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.PlayableResource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class MainSourceImpl implements MultipleAvailableSources.MainSource, Parcelable {

    private int mChannelId;
    private final String mContentId;
    private final int mDuration;
    private final List<PlayableResource> mPlayableResources = new ArrayList<>();
    private int mBookmarkPosition;
    private long mStartDateTime;
    private boolean mCatchupEnabled;
    private long mExpiresDateTime;


    /**
     * Copies the elements of playableResources into a list of its own, so later changes to the
     * caller's list do not show here; the bookmark always starts at 0.
     */
    MainSourceImpl(int channelId, long startDateTime, int duration, String contentId, List<PlayableResource> playableResources, boolean catchupEnabled, long expiresDateTime) {
        mChannelId = channelId;
        mStartDateTime = startDateTime;
        mDuration = duration;
        mContentId = contentId;
        mPlayableResources.addAll(playableResources);
        mBookmarkPosition = 0;
        mCatchupEnabled = catchupEnabled;
        mExpiresDateTime = expiresDateTime;
    }

    /**
     * Reads fields in the order writeToParcel writes them: channel, start, duration, content id,
     * resource count and then each resource, bookmark, catch-up byte, expiry. Resources are read
     * with the class loader of PlayableResourceImpl.
     */
    private MainSourceImpl(Parcel in) {
        mChannelId= in.readInt();
        mStartDateTime =in.readLong();
        mDuration = in.readInt();
        mContentId = in.readString();
        boolean catchupEnabled = false;
        int n = in.readInt();
        for (int i = 0; i < n; ++i) {
            mPlayableResources.add((PlayableResource) in.readParcelable(PlayableResourceImpl.class.getClassLoader()));
        }
        mBookmarkPosition = in.readInt();
        // Any non-zero byte means catch-up is enabled; zero gives false.
        mCatchupEnabled = (in.readByte() != 0) ? true : catchupEnabled;
        mExpiresDateTime = in.readLong();
    }


    /**
     * Copies every value from another MainSource, including its current bookmark; the list is new
     * but its resource elements are shared.
     */
    public MainSourceImpl(MultipleAvailableSources.MainSource source){
        mChannelId = source.getChannelId();
        mStartDateTime = source.getStartDateTime();
        mDuration = source.getDuration();
        mContentId = source.getContentId();
        mPlayableResources.addAll(source.getPlayableResources());
        mBookmarkPosition = source.getBookmarkPosition();
        mCatchupEnabled = source.isCatchupEnabled();
        mExpiresDateTime = source.getExpiresDateTime();
    }

    @Override
    public int getChannelId() {
        return mChannelId;
    }

    @Override
    public String getContentId() {
        return mContentId;
    }

    @Override
    public List<PlayableResource> getPlayableResources() {
        // Returns the internal list itself, so a caller that adds or removes items changes this
        // source and what writeToParcel writes.
        return mPlayableResources;
    }

    @Override
    public int getBookmarkPosition() {
        return mBookmarkPosition;
    }

    @Override
    public void setBookmarkPosition(int bookmarkPosition) {
        mBookmarkPosition = bookmarkPosition;
    }

    @Override
    public long getStartDateTime() {
        return mStartDateTime;
    }

    @Override
    public long getEndDateTime() {
        // Duration is in seconds and is turned into milliseconds before it is added: a start of
        // 1,000,000 with a duration of 1800 gives 1,000,000 + 1,800,000 = 2,800,000.
        return mStartDateTime +  TimeUnit.SECONDS.toMillis(getDuration());
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mChannelId);
        out.writeLong(mStartDateTime);
        out.writeInt(mDuration);
        out.writeString(mContentId);
        // The count comes first so the Parcel constructor knows how many resources to read back.
        out.writeInt(mPlayableResources.size());
        for (PlayableResource playbackResource : mPlayableResources) {
            out.writeParcelable(playbackResource, 0);
        }
        out.writeInt(mBookmarkPosition);
        out.writeByte((byte) (mCatchupEnabled ? 1 : 0));
        out.writeLong(mExpiresDateTime);
    }

    @Override
    public void setChannelId(int channelId) {
        mChannelId = channelId;
    }

    @Override
    public void setStartDateTime(long startDateTime) {
        mStartDateTime = startDateTime;
    }

    @Override
    public boolean isCatchupEnabled() {
        return mCatchupEnabled;
    }

    @Override
    public long getExpiresDateTime() {
        return mExpiresDateTime;
    }

    @Override
    public boolean isCatchupExpired(long time) {
        return isCatchupEnabled() && time < getExpiresDateTime();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MainSourceImpl> CREATOR = new Creator<MainSourceImpl>() {

        @Override
        public MainSourceImpl createFromParcel(Parcel source) {
            return new MainSourceImpl(source);
        }

        @Override
        public MainSourceImpl[] newArray(int size) {
            return new MainSourceImpl[size];
        }
    };
}
