package com.vallenex.android.constants;

/**
 * Where a content item comes from: the back office, a network or local recording, or content
 * transcoded by a set-top box.
 */
public enum ExternalSourceType {
    BACKOFFICE,
    NETWORK_RECORDING,
    LOCAL_RECORDING,
    TRANSCODED_CONTENT;

    /**
     * @return the name sent to a set-top box as a content type; {@link #parse} reads it back
     */
    public String getType() {
        // The name is matched without regard to case by parse, so the two round-trip.
        return name();
    }

    /**
     * @return the type with the given name, BACKOFFICE for null or an unknown name
     */
    public static ExternalSourceType parse(String name) {
        // The first type whose name matches is taken, and null or unknown names fall back to
        // BACKOFFICE.
        if (name != null) {
            for (ExternalSourceType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return BACKOFFICE;
    }
}
