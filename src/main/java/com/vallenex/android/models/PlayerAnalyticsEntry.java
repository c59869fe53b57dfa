package com.vallenex.android.models;

/**
 * One line of the player analytics overlay: a label and its current value.
 */
public class PlayerAnalyticsEntry {
    private final String name;
    /**
     * Not final: the name stays fixed while the value is updated in place as the overlay
     * refreshes.
     */
    private String value;

    public PlayerAnalyticsEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
