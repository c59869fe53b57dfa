/*
 * Represents one VOD filter value, built from JSON, from fields or from a Parcel. Identity rests
 * on the id alone: equals compares ids, and hashCode and compareTo use the id's numeric value, so
 * name, count and visibility affect neither equality nor ordering. Static helpers pull the filters
 * out of a filter stripe and check a list for the adult filter id.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VodFilterItem implements Parcelable, Comparable<VodFilterItem> {
    public static final String CLEAR_ALL_FILTER_ITEM_ID = "-1";
    public static final Parcelable.Creator<VodFilterItem> CREATOR = new Parcelable.Creator<VodFilterItem>() {

        @Override // android.os.Parcelable.Creator
        public VodFilterItem createFromParcel(Parcel in) {
            return new VodFilterItem(in);
        }

        @Override // android.os.Parcelable.Creator
        public VodFilterItem[] newArray(int size) {
            return new VodFilterItem[size];
        }
    };
    public static final String FILTER_ADULT_ID = "1101";
    private static final String ID = "id";
    private static final String MATCHING_VOD_COUNT = "matchingVods";
    private static final String NAME = "name";
    private static final String VISIBLE = "show";
    private final String id;
    private boolean isVisible;
    private int matchingVodCount;
    private String name;

    /**
     * Returns null for any tag that is not a VodStorefrontFilterStripe.
     */
    public static List<VodFilterItem> forStripe(Object tag) {
        if (tag instanceof VodStorefrontManager.VodStorefrontFilterStripe) {
            return ((VodStorefrontManager.VodStorefrontFilterStripe) tag).getFilters();
        }
        return null;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public VodFilterItem(String id, String name, int matchingVodCount) {
        this(id, name, matchingVodCount, true);
    }

    public VodFilterItem(String id, String name, int matchingVodCount, boolean isVisible) {
        this.id = id;
        this.name = name;
        this.matchingVodCount = matchingVodCount;
        this.isVisible = isVisible;
    }

    public VodFilterItem(JSONObject obj) throws JSONException {
        this.id = obj.getString("id");
        this.name = obj.getString("name");
        // A missing matchingVods gives -1, and a missing show flag makes the item visible.
        this.matchingVodCount = obj.optInt(MATCHING_VOD_COUNT, -1);
        this.isVisible = obj.optBoolean(VISIBLE, true);
    }

    public static boolean containsAdultFilter(List<VodFilterItem> items) {
        // Null or empty lists give false without iterating.
        if (items == null || items.size() <= 0) {
            return false;
        }
        for (VodFilterItem item : items) {
            if (FILTER_ADULT_ID.equals(item.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; changing one side means changing
     * the other.
     */
    private VodFilterItem(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.matchingVodCount = in.readInt();
        this.isVisible = in.readByte() == 1;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getMatchingVodCount() {
        return this.matchingVodCount;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.matchingVodCount);
        dest.writeInt((byte) (this.isVisible ? 1 : 0));
    }

    public boolean equals(Object o) {
        return (o instanceof VodFilterItem) && this.id.equals(((VodFilterItem) o).getId());
    }

    public int hashCode() {
        // The id must be empty or decimal text, or Long.valueOf throws NumberFormatException. Long
        // hashing XORs the high and low 32 bits: "1101" hashes to 1101, while "-1" hashes to 0,
        // the same as an empty id.
        return TextUtils.isEmpty(this.id) ? 0 : Long.valueOf(this.id).hashCode();
    }

    public int compareTo(VodFilterItem another) {
        // Orders by hash, so small non-negative ids sort numerically. For "1101" against "-1" it
        // gives 1101 - 0 = 1101, which puts the clear-all item first.
        return hashCode() - another.hashCode();
    }

    public boolean isVisible() {
        return this.isVisible;
    }
}
