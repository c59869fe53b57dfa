package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.interfaces.CreditsUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * The people of a content item; {@link com.vallenex.android.backoffice.CreditsFactory} fills it
 * from JSON. Lists stay null where the back office gave only names.
 */
public class CreditsImpl implements CreditsUnit, Parcelable {

    private List<ItvPersonObject> mActors;
    private List<ItvPersonObject> mHosts;
    private List<ItvPersonObject> mDirectors;
    /**
     * The strings start empty, but the copy constructor, setters and parcel keep whatever they
     * get, null included.
     */
    private String mActorString = "";
    private String mHostString = "";
    private String mCastString = "";
    private String mDirectorString = "";

    public CreditsImpl() {
    }

    public CreditsImpl(CreditsUnit copy) {
        // A null copy leaves the lists null and the strings empty.
        if (copy == null) {
            return;
        }
        // Lists are taken as the copy returns them, unlike the setters, which copy into new
        // ArrayLists.
        mActors = copy.getActorsList();
        mHosts = copy.getHostsList();
        mDirectors = copy.getDirectorsList();
        mActorString = copy.getActorString();
        mHostString = copy.getHostString();
        mCastString = copy.getCastString();
        mDirectorString = copy.getDirectorString();
    }

    protected CreditsImpl(Parcel in) {
        mActors = readList(in);
        mHosts = readList(in);
        mDirectors = readList(in);
        mActorString = in.readString();
        mHostString = in.readString();
        mCastString = in.readString();
        mDirectorString = in.readString();
    }

    /**
     * Reads the presence byte that writeList wrote. A 0 means the list was null, so null survives
     * a round trip instead of becoming an empty list.
     */
    private static List<ItvPersonObject> readList(Parcel in) {
        if (in.readByte() == 0) {
            return null;
        }
        return in.createTypedArrayList(ItvPersonObject.CREATOR);
    }

    private static void writeList(Parcel dest, List<ItvPersonObject> list) {
        dest.writeByte((byte) (list != null ? 1 : 0));
        if (list != null) {
            dest.writeTypedList(list);
        }
    }

    /**
     * Getters hand out the stored list itself, so a caller's changes show here.
     */
    @Override public List<ItvPersonObject> getActorsList() { return mActors; }
    @Override public void setActors(List<ItvPersonObject> actors) { mActors = actors != null ? new ArrayList<>(actors) : null; }
    @Override public List<ItvPersonObject> getHostsList() { return mHosts; }
    @Override public void setHosts(List<ItvPersonObject> hosts) { mHosts = hosts != null ? new ArrayList<>(hosts) : null; }
    @Override public List<ItvPersonObject> getDirectorsList() { return mDirectors; }
    @Override public void setDirectors(List<ItvPersonObject> directors) { mDirectors = directors != null ? new ArrayList<>(directors) : null; }
    @Override public String getActorString() { return mActorString; }
    @Override public void setActorString(String actors) { mActorString = actors; }
    @Override public String getHostString() { return mHostString; }
    @Override public void setHostString(String hosts) { mHostString = hosts; }
    @Override public String getCastString() { return mCastString; }
    @Override public void setCastString(String cast) { mCastString = cast; }
    @Override public String getDirectorString() { return mDirectorString; }
    @Override public void setDirectorString(String directors) { mDirectorString = directors; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes must match the Parcel constructor read for read.
        writeList(dest, mActors);
        writeList(dest, mHosts);
        writeList(dest, mDirectors);
        dest.writeString(mActorString);
        dest.writeString(mHostString);
        dest.writeString(mCastString);
        dest.writeString(mDirectorString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CreditsImpl> CREATOR = new Creator<CreditsImpl>() {
        @Override
        public CreditsImpl createFromParcel(Parcel in) {
            return new CreditsImpl(in);
        }

        @Override
        public CreditsImpl[] newArray(int size) {
            return new CreditsImpl[size];
        }
    };
}
