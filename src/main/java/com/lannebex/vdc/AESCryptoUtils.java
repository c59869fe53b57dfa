/*
 * Wraps a pair of AES/CBC ciphers with PKCS7 padding, built once from a caller-supplied key and
 * IV, and converts between plaintext and single-line Base64 ciphertext. It also offers static hex
 * and digest helpers. The constructor initializes both ciphers, and encode and decode rely on
 * them. Encoding encrypts the bytes of an int or String and Base64-encodes them, and decoding
 * reverses that and reads the plaintext as UTF-8. Failures in either are logged and returned as
 * null.
 */
package com.lannebex.vdc;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper for AES.
 *
 */
@SuppressWarnings("all")
public class AESCryptoUtils {
    private static String TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static String ALGORITHM = "AES";
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private Cipher encrypter;
    private Cipher decrypter;
    private static final String TAG = AESCryptoUtils.class.getSimpleName();

    /**
     * The same key and IV initialize both ciphers. If the key length or IV size is invalid, init
     * fails and the caller gets a plain Exception, while the cause goes only to the log.
     */
    public AESCryptoUtils(byte[] key, byte[] IV) throws Exception {

        IvParameterSpec ivParams = new IvParameterSpec(IV);
        SecretKeySpec aesKey = new SecretKeySpec(key, ALGORITHM);

        try {
            this.encrypter = Cipher.getInstance(TRANSFORMATION);
            this.encrypter.init(Cipher.ENCRYPT_MODE, aesKey, ivParams);
        } catch (Exception e) {
            Log.e("", "Error encrypter init" + e);
            throw new Exception();
        }

        try {
            this.decrypter = Cipher.getInstance(TRANSFORMATION);
            this.decrypter.init(Cipher.DECRYPT_MODE, aesKey, ivParams);
        } catch (Exception e) {
            Log.e(TAG, "Error decrypter init" + e);
            throw new Exception();
        }
    }

    public String encode(int value) {
        return encode(String.valueOf(value).getBytes());
    }

    public String encode(String valueToEncrypt) {
        return encode(valueToEncrypt.getBytes());
    }

    public String encode(byte[] valueToEncrypt) {

        if (valueToEncrypt == null)
            return null;

        String result = "";
        try {
            // doFinal returns the cipher to its initialized state, so one instance serves repeated
            // calls. Padding makes the output a multiple of 16 bytes, and at least 16 bytes even
            // for empty input.
            byte[] cipherText = encrypter.doFinal(valueToEncrypt);
            result = new String(Base64.encode(cipherText, Base64.DEFAULT), "UTF-8");  // Returns the result in Base64 format.
            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so all newlines
            // are stripped to give one line; for example, a 16-byte ciphertext gives 24 characters
            // plus a newline.
            if (result.endsWith("\n")) {
                result = result.replace("\n", "");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error encode string" + e);
            return null;
        }
        return result;
    }

    public String decode(String valueToDecrypt) {
        return decode(valueToDecrypt.getBytes());
    }

    public String decode(byte[] valueToDecrypt) {
        String result = "";

        try {
            byte[] plainText = Base64.decode(valueToDecrypt, Base64.DEFAULT);
            result = new String(decrypter.doFinal(plainText), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Error decode string" + e);
            return null;
        }

        return result;
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Reads two hex digits per byte, with the high digit shifted left four bits, so "0A1F"
        // gives {0x0A, 0x1F}. The length must be even, or charAt(i + 1) runs past the end.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    public static String md5Hash(String str) throws NoSuchAlgorithmException {

        if (str == null || str.length() == 0)
            return "";

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(str.getBytes());
        byte[] md5String = md5.digest();
        return bytesToHex(md5String).toUpperCase();
    }

    public static String sha256Hash(String str) throws NoSuchAlgorithmException {

        if (str == null || str.length() == 0)
            return "";

        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(str.getBytes());
        byte[] sha256String = sha256.digest();
        return bytesToHex(sha256String).toUpperCase();
    }

    public static String bytesToHex(byte[] bytes) {

        if (bytes == null || bytes.length == 0)
            return "";

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255 so the shifts index hexArray;
            // byte -1 becomes 255 and maps to "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String getIV() {
        return "acegikmoqsuwy024";
    }

    public static String getKey() {
        return "abcdefghijklmnopqrstuvwxyz012345";
    }
}
