package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * interface basically defining objects which have a number representation
 */
public interface NumberedItemUnit extends Parcelable {

    int getNumber();
    String getNumberAsString(String channelNumberPrefix, int finalNumber);

    /**
     * Key string for the number field, namespaced with the interface name.
     */
    String NUMBER = "NumberedItemUnit.number";
}
