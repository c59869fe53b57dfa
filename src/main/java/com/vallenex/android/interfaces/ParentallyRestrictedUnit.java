package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;

/**
 * Parental information of a content item: its rating data, adult flag and type, and the response
 * object that {@link ParentalControlManager#getPermissions} fills in for it.
 */
public interface ParentallyRestrictedUnit extends Parcelable {

    ParentalControlManager.AssetParentalData getRatingData();

    /**
     * @return 1 for adult, 3 for "adult if its channel is", other values for not adult
     */
    int getAdult();

    ItvObjectType getType();

    /**
     * ParentallyRestrictedImpl returns the same instance on every call. It is created as
     * Response(true, -1) and is not carried through a parcel.
     */
    ParentalControlManager.Response getParentalResponseObject();

    // --- keys (spelt with one "l", as every mapper writes them)
    String RATING_DATA = "ParentalyRestricted.rating_data";
    /**
     * ParentallyRestrictedImpl holds literal copies of these strings, so a change must be made in
     * both places.
     */
    String ADULT = "ParentalyRestricted.adult";
    String TYPE = "ParentalyRestricted.type";
}
