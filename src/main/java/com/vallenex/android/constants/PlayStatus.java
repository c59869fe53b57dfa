package com.vallenex.android.constants;

/**
 * Playback status reported to a companion screen (multiscreen), with the number sent on the wire.
 */
public enum PlayStatus {
    /**
     * These numbers go over the wire, so don't renumber them. parse(-1) and any unlisted value
     * both give UNKNOWN.
     */
    UNKNOWN(-1),
    PLAYING(0),
    NO_CONTENT(1),
    PARENTAL(2),
    DEVICE_TYPE_DENIED(3),
    PRM_BLOCKED(4);

    private final int value;

    PlayStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the status with the given value, UNKNOWN if none has it
     */
    public static PlayStatus parse(int value) {
        for (PlayStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
