package com.vallenex.android.interfaces;

/**
 * Each default method forwards to getPurchasableUnit(), so that unit must be set before any getter
 * is called or a NullPointerException follows.
 */
public interface Purchasable extends PurchasableUnit {

    PurchasableUnit getPurchasableUnit();
    void setPurchasableUnit(PurchasableUnit unit);

    /**
     * Price of the item. It can be zero
     *
     * @return double price of the object
     */
    @Override
    default double getPrice() {
        return getPurchasableUnit().getPrice();
    }

    /**
     * Whether the tv program is free or not.
     *
     * @return boolean
     */
    @Override
    default boolean isFree() {
        return getPurchasableUnit().isFree();
    }

    /**
     * If the item has been purchased
     *
     * @return boolean
     */
    @Override
    default boolean isPurchased() {
        return getPurchasableUnit().isPurchased();
    }

    /**
     * If the item is purchased, until when it can be watched
     *
     * @return int representing the remaining time
     */
    @Override
    default int getRentTime() {
        return getPurchasableUnit().getRentTime();
    }

    /**
     * If the item is purchased, until when it can be watched
     *
     * @return long representing the remaining time
     */
    @Override
    default long getDueDate() {
        return getPurchasableUnit().getDueDate();
    }

    /**
     * Getter method to the purchased playableId
     *
     * @return String playableId
     */
    @Override
    default String getPlayableId() {
        return getPurchasableUnit().getPlayableId();
    }

    @Override
    default String getPurchaseProofToken() {
        return getPurchasableUnit().getPurchaseProofToken();
    }
}
