package com.vallenex.android.constants;

/**
 * Recording state of a tv program: not scheduled, scheduled as a single or series recording, or
 * already recorded (asset) as part of a single or series recording.
 */
public enum Task {
    /**
     * UNSCHEDULED is the only state with neither a task nor an asset.
     */
    UNSCHEDULED,
    SINGLE_RECORDING,
    SERIES_RECORDING,
    SINGLE_ASSET,
    SERIES_ASSET
}
