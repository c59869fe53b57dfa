package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface PurchasableUnit extends Parcelable {

    /**
     * Price of the item. It can be zero
     *
     * @return double price of the object
     */
    double getPrice();

    /**
     * Whether the tv program is free or not.
     *
     * @return boolean
     */
    boolean isFree();

    /**
     * If the item has been purchased
     *
     * @return boolean
     */
    boolean isPurchased();

    /**
     * If the item is purchased, until when it can be watched
     *
     * @return int representing the remaining time
     */
    int getRentTime();

    /**
     * If the item is purchased, until when it can be watched
     *
     * @return long representing the remaining time
     */
    long getDueDate();

    /**
     * Playable Id of the purchased item
     *
     * @return String playableId
     */
    String getPlayableId();

    /**
     * Token proving the purchase of the item
     *
     * @return String purchase proof token
     */
    String getPurchaseProofToken();

    /**
     * Key strings are namespaced with "PurchasableUnit." like the other unit keys.
     */
    String PRICE = "PurchasableUnit.price";
    String RENT_TIME = "PurchasableUnit.rent_time";
    String DUE_DATE = "PurchasableUnit.due_date";
    /**
     * Indicates if the object has been purchased/rented
     */
    String PURCHASED = "PurchasableUnit.purchased";
    /**
     * Indicates if the object has been purchased/rented, as found while browsing
     */
    String PURCHASED_BROWSE = "PurchasableUnit.purchased_browse";
    String PLAYABLE_ID = "PurchasableUnit.playable_id";
    String PURCHASE_PROOF_TOKEN = "PurchasableUnit.purchase_proof_token";
}
