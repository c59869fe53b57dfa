package com.vallenex.android.interfaces;

/**
 * An item with a number (season, episode), delegating to its {@link NumberedItemUnit}.
 */
public interface NumberedItem extends NumberedItemUnit {

    NumberedItemUnit getNumberedItemUnit();
    void setNumberedItemUnit(NumberedItemUnit numberedItem);

    default int getNumber() {
        return getNumberedItemUnit().getNumber();
    }

    /**
     * The unit does the formatting, using the given prefix and minimum width.
     */
    default String getNumberAsString(String prefix, int minChars) {
        return getNumberedItemUnit().getNumberAsString(prefix, minChars);
    }
}
