package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * Contains the id of the provider whose app plays a VOD asset.
 */
public interface TvnProviderUnit extends Parcelable {

    String getTvnProviderId();

    // --- keys
    String TVN_PROVIDER_ID = "TvnProviderUnit.tvn_provider_id";
}
