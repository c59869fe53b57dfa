package com.vallenex.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("crypto-test", Context.MODE_PRIVATE);

    @Test
    public void valueIsStoredEncryptedAndReadBackWithTheSameSecret() {
        SharedPreferences.Editor editor = prefs.edit();
        // The first argument is the secret the value is encrypted with. Reading needs the same
        // one.
        CryptoUtils.putString("com.example.app", editor, "PASSWORD", "s3cret-pass");
        editor.commit();

        // What is stored must not contain the plain text.
        assertFalse(prefs.getString("PASSWORD", "").contains("s3cret"));
        assertEquals("s3cret-pass", CryptoUtils.getString("com.example.app", prefs, "PASSWORD", null));
    }

    @Test
    public void anotherSecretOrAMissingKeyGivesTheDefault() {
        SharedPreferences.Editor editor = prefs.edit();
        CryptoUtils.putString("com.example.app", editor, "USERNAME", "alice");
        editor.commit();

        // A different secret or an absent key gives the caller's default, not an exception.
        assertEquals("none", CryptoUtils.getString("com.other.app", prefs, "USERNAME", "none"));
        assertEquals("none", CryptoUtils.getString("com.example.app", prefs, "MISSING", "none"));
    }
}
