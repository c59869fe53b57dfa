package com.vallenex.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Message digests.
 */
public final class Security {

    private Security() {
    }

    /**
     * Hashes the UTF-8 bytes of a text.
     *
     * @param text      the text to hash
     * @param algorithm a {@link MessageDigest} algorithm name, e.g. "SHA-1" or "MD5"
     * @return the digest as lower-case hex digits
     */
    public static String Encrypt(String text, String algorithm) {
        try {
            // A null text throws NullPointerException. The same text and algorithm always give the
            // same result.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask turns the signed byte into 0..255. Without it, -1 would print as
                // "ffffffff" instead of "ff".
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown as an unchecked one so that callers need no try
            // block.
            throw new IllegalArgumentException("Unknown digest " + algorithm, e);
        }
    }
}
