package com.vallenex.android.backoffice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person of a content item's credits (actor, host, director), as the back office lists them in
 * credits.actors.actor[] and the like: {"name": ...} or {"firstName": ..., "lastName": ...}.
 */
public class ItvPersonObject implements Parcelable {

    public final String name;

    /**
     * @throws JSONException if the object has no name
     */
    public ItvPersonObject(JSONObject json) throws JSONException {
        // A non-blank name wins; otherwise first and last name are joined with a space and
        // trimmed, so {"lastName": "X"} gives "X" with no stray space.
        String fullName = json.optString("name", "").trim();
        if (fullName.isEmpty()) {
            fullName = (json.optString("firstName", "") + " " + json.optString("lastName", "")).trim();
        }
        // Here fullName is never null, so this only rejects the empty result when no key gave any
        // text.
        if (TextUtils.isEmpty(fullName)) {
            throw new JSONException("Person without a name: " + json);
        }
        name = fullName;
    }

    /**
     * Reads the single string writeToParcel writes; both must change together.
     */
    protected ItvPersonObject(Parcel in) {
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final Creator<ItvPersonObject> CREATOR = new Creator<ItvPersonObject>() {
        @Override
        public ItvPersonObject createFromParcel(Parcel in) {
            return new ItvPersonObject(in);
        }

        @Override
        public ItvPersonObject[] newArray(int size) {
            return new ItvPersonObject[size];
        }
    };
}
