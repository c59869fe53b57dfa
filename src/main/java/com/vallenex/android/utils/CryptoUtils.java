package com.vallenex.android.utils;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted values in {@link SharedPreferences}: AES-GCM with a key derived (PBKDF2) from the
 * caller's secret. A stored value is Base64 of IV followed by the cipher text.
 */
public final class CryptoUtils {
    private static final String TAG = "CryptoUtils";

    /**
     * Changing any of these constants changes the key or the layout. Values stored earlier then
     * fail to decrypt, and getString returns defValue for them.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    /**
     * The salt is fixed so that the same secret always derives the same key. Otherwise earlier
     * values couldn't be read back.
     */
    private static final byte[] SALT = "itv-prefs".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 1000;
    private static final int KEY_BITS = 128;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Only the most recent secret's key is cached. Alternating between secrets derives the key
     * again on each switch.
     */
    private static String lastSecret;
    private static SecretKeySpec lastKey;

    private CryptoUtils() {
    }

    /**
     * @return the decrypted value of the key, or defValue when it is absent or can't be decrypted
     *         with this secret
     */
    public static String getString(String secret, SharedPreferences prefs, String key, String defValue) {
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return defValue;
        }
        try {
            // The first IV_BYTES (12) bytes are the IV. The rest is the cipher text followed by
            // the 16-byte GCM tag.
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // GCMParameterSpec throws IllegalArgumentException when the data is shorter than the
            // IV. That case also falls back to defValue.
            cipher.init(Cipher.DECRYPT_MODE, key(secret), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            ItvLog.w(TAG, "Unable to decrypt value of " + key, e);
            return defValue;
        }
    }

    /**
     * Encrypts the value into the editor; a null value removes the key.
     */
    public static void putString(String secret, SharedPreferences.Editor editor, String key, String value) {
        if (value == null) {
            editor.remove(key);
            return;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh random IV is used for every write, because GCM must never use the same IV
            // twice with one key.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(secret), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For example, a 5-byte value gives 12 + 5 + 16 = 33 bytes, which is 44 Base64
            // characters.
            byte[] data = Arrays.copyOf(iv, IV_BYTES + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_BYTES, encrypted.length);
            editor.putString(key, Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            // Unlike reading, a failure here is thrown and not swallowed.
            throw new IllegalStateException("Unable to encrypt value of " + key, e);
        }
    }

    /**
     * Synchronized so that lastSecret and lastKey always change together. PBKDF2 runs ITERATIONS
     * rounds, which is why the key is cached. A null secret throws NullPointerException.
     */
    private static synchronized SecretKeySpec key(String secret) throws GeneralSecurityException {
        if (!secret.equals(lastSecret)) {
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), SALT, ITERATIONS, KEY_BITS);
            byte[] encoded = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
            lastKey = new SecretKeySpec(encoded, "AES");
            lastSecret = secret;
        }
        return lastKey;
    }
}
