package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.MultipleAvailableSources;

import org.json.JSONObject;

/**
 * A program that a movie, show or episode can be watched from, tagged with the kind of source it
 * is (live, future, catch-up, recording).
 */
public class ItvSourcedProgramObject extends ItvProgramObject implements Parcelable {

    /**
     * UNKNOWN until setSource is called; never null unless null is passed in.
     */
    private MultipleAvailableSources.Source mSource = MultipleAvailableSources.Source.UNKNOWN;

    public ItvSourcedProgramObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvSourcedProgramObject(Parcel in) {
        super(in);
        // The source travels as its ordinal after the base fields, so the enum's constant order
        // must be the same where the parcel is read.
        mSource = MultipleAvailableSources.Source.values()[in.readInt()];
    }

    public MultipleAvailableSources.Source getSource() {
        return mSource;
    }

    public void setSource(MultipleAvailableSources.Source source) {
        mSource = source;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Fails if the source was set to null.
        parcel.writeInt(mSource.ordinal());
    }

    public static final Parcelable.Creator<ItvSourcedProgramObject> CREATOR = new Parcelable.Creator<ItvSourcedProgramObject>() {
        @Override
        public ItvSourcedProgramObject createFromParcel(Parcel in) {
            return new ItvSourcedProgramObject(in);
        }

        @Override
        public ItvSourcedProgramObject[] newArray(int size) {
            return new ItvSourcedProgramObject[size];
        }
    };
}
