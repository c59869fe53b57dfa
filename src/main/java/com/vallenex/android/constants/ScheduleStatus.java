package com.vallenex.android.constants;

/**
 * Status of a recording task (a scheduled recording) or of a recorded asset, as the remote
 * scheduler reports it in "state" / "status" / "recordingStatus".
 */
public enum ScheduleStatus {
    /**
     * INVALID has no names, so parse only returns it as the fallback. It is neither a task nor an
     * asset status.
     */
    INVALID,
    /** Recording now: both a task and an asset. */
    ONGOING("ONGOING", "RECORDING", "IN_PROGRESS"),
    /** Task switched off by the user. */
    TASK_DISABLED("DISABLED", "TASK_DISABLED"),
    /** Task waiting for its program. */
    OPERATIONAL("OPERATIONAL", "ENABLED", "SCHEDULED"),
    /** Asset recorded in full. */
    ASSET_FULL("FULL", "ASSET_FULL", "DONE", "COMPLETED", "RECORDED"),
    ASSET_FAILED("FAILED", "ASSET_FAILED"),
    ASSET_DONE_FAILED("DONE_FAILED", "ASSET_DONE_FAILED", "PARTIAL"),
    ASSET_UNKNOWN("UNKNOWN", "ASSET_UNKNOWN");

    private final String[] names;

    ScheduleStatus(String... names) {
        this.names = names;
    }

    /**
     * @return the status for a server value (case and '.' vs '_' ignored), INVALID when unknown
     */
    public static ScheduleStatus parse(String value) {
        if (value == null) {
            return INVALID;
        }
        // For example, " done.failed " becomes "done_failed" and matches ASSET_DONE_FAILED.
        String key = value.trim().replace('.', '_');
        // The first match in declaration order wins, so a name added to two constants would go to
        // the earlier one.
        for (ScheduleStatus status : values()) {
            for (String name : status.names) {
                if (name.equalsIgnoreCase(key)) {
                    return status;
                }
            }
        }
        return INVALID;
    }

    public boolean isTaskStatus() {
        // ONGOING counts as both a task and an asset status.
        return this == ONGOING || this == TASK_DISABLED || this == OPERATIONAL;
    }

    public boolean isAssetStatus() {
        return this == ONGOING || this == ASSET_FULL || this == ASSET_FAILED
                || this == ASSET_DONE_FAILED || this == ASSET_UNKNOWN;
    }
}
