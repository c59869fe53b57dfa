package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * Contains the source types an item is available from and its main source.
 */
public interface MultipleAvailableSourcesUnit extends Parcelable {

    /**
     * Lists source types only; the programs themselves come from MultipleSourcesUnit.getSources.
     */
    MultipleAvailableSources.Source[] getAvailableSources();

    MultipleAvailableSources.MainSource getMainSource();

    // --- keys
    /**
     * Key strings are namespaced with "MultipleAvailableSourcesUnit.".
     */
    String SOURCES = "MultipleAvailableSourcesUnit.sources";
    /**
     * The main source is identified by channel, start time and duration. The primary source also
     * keys a content id, catch-up flag and expiry.
     */
    String MAIN_SOURCE_CHANNEL_ID = "MultipleAvailableSourcesUnit.main_source_channel_id";
    String MAIN_SOURCE_START_TIME = "MultipleAvailableSourcesUnit.main_source_start_time";
    String MAIN_SOURCE_DURATION = "MultipleAvailableSourcesUnit.main_source_duration";
    String PRIMARY_SOURCE_CHANNEL_ID = "MultipleAvailableSourcesUnit.primary_source_channel_id";
    String PRIMARY_SOURCE_START_TIME = "MultipleAvailableSourcesUnit.primary_source_start_time";
    String PRIMARY_SOURCE_DURATION = "MultipleAvailableSourcesUnit.primary_source_duration";
    String PRIMARY_SOURCE_CONTENT_ID = "MultipleAvailableSourcesUnit.primary_source_content_id";
    String PRIMARY_SOURCE_CATCHUP_ENABLED = "MultipleAvailableSourcesUnit.primary_source_catchup_enabled";
    String PRIMARY_SOURCE_EXPIRES_DATE_TIME = "MultipleAvailableSourcesUnit.primary_source_expires_date_time";
}
