package com.vallenex.android.utils;

/**
 * A dotted version number such as "10.5.7.0", compared part by part; missing parts count as 0,
 * so "10.3" equals "10.3.0". A part that is not a number throws {@link NumberFormatException}.
 */
public class VersionNumber implements Comparable<VersionNumber> {

    private final int[] parts;

    public VersionNumber(String version) {
        // The string is trimmed first, so " 10.3 " parses. Trailing dots are dropped by split, so
        // "10.5." reads as 10.5. An empty string leaves one empty part, which throws
        // NumberFormatException.
        String[] split = version.trim().split("\\.");
        parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            parts[i] = Integer.parseInt(split[i]);
        }
    }

    @Override
    public int compareTo(VersionNumber other) {
        // The loop walks the longer of the two, reading a missing part as 0. So "10.3" vs "10.3.1"
        // compares 0 with 1 and returns -1.
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean equalOrGreaterThan(VersionNumber other) {
        return compareTo(other) >= 0;
    }
}
