/*
 * Holds a postal address read from a JSON object and passes it between Android components as a
 * Parcelable, with fields fixed once built.
 */
package com.vallenex.android.backoffice;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.utils.Functions;

import org.json.JSONObject;

public class UserAddress implements Parcelable {

    public final String street;
    public final String city;
    public final String state;
    public final String zip;

    /**
     * optString turns any missing key into an empty string, so no field is null after this
     * constructor.
     */
    public UserAddress(JSONObject json) {
        street = json.optString("street");
        city = json.optString("city");
        state = json.optString("state");
        zip = json.optString("zip");
    }

    /**
     * Reads in the order writeToParcel writes: street, city, state, zip; both must change
     * together.
     */
    private UserAddress(Parcel parcel) {
        street = parcel.readString();
        city = parcel.readString();
        state = parcel.readString();
        zip = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(street);
		out.writeString(city);
		out.writeString(state);
		out.writeString(zip);
    }

    @Override
    public boolean equals(Object o) {
        // A null or non-UserAddress argument fails instanceof and returns false.
        if (o instanceof UserAddress) {
            UserAddress other = (UserAddress)o;

            return Functions.equals(other.street, street)
                    && Functions.equals(other.city, city)
                    && Functions.equals(other.state, state)
                    && Functions.equals(other.zip, zip);
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls createFromParcel to rebuild an address through the private parcel constructor.
     */
    public static final Parcelable.Creator<UserAddress> CREATOR = new Parcelable.Creator<UserAddress>() {
        @Override
        public UserAddress createFromParcel(Parcel in) {
            return new UserAddress(in);
        }

        @Override
        public UserAddress[] newArray(int size) {
            return new UserAddress[size];
        }
    };

}
