/*
 * Wraps javax.crypto RSA/ECB/PKCS1Padding in static helpers that take keys as Base64 text, parsed
 * by RSAKeyGenUtils. They report through RSAErrorCode and write the result into a caller-supplied
 * StringBuilder. Encryption turns UTF-8 text into Base64 with DEFAULT flags, so line breaks can
 * appear, and decryption reverses that. The output builder is replaced only on OK and left as it
 * was on any error.
 */
package com.lannebex.vdc;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class RSACipherUtils {
    /**
     * PKCS#1 v1.5 padding limits the plaintext to the key size in bytes minus 11. A 2048-bit key
     * therefore takes at most 256 − 11 = 245 bytes of UTF-8 input; longer input makes doFinal
     * throw, which is reported as EncryptionFailed.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";


    public static final RSAErrorCode encryptWithPublicKey(final String input,
                                                          final String base64key, StringBuilder cipherText){
        if (input==null || base64key == null || cipherText == null)
            return RSAErrorCode.RSAInputError;

        try {
            final PublicKey key = RSAKeyGenUtils.Base64PubKeyToPubKeyObj(base64key);
            if (key == null)
                return RSAErrorCode.PubKeyGenFailedFrombase64;

            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.ENCRYPT_MODE, key);

            byte[] encodedBytes = c.doFinal(input.getBytes(StandardCharsets.UTF_8));
            String encryptedString =Base64.encodeToString(encodedBytes, Base64.DEFAULT);


            cipherText.delete(0, cipherText.length());
            cipherText.append(encryptedString);

            return RSAErrorCode.OK;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return RSAErrorCode.EncryptionFailed;
    }


    /**
     * The key is parsed outside the try. Base64PrivKeyToPrivKeyObj catches its own errors and
     * returns null, which maps to privKeyGenFailedFrombase64.
     */
    public static final RSAErrorCode encryptWithPrivateKey(final String input,
                                                           final String base64privKey, StringBuilder cipherText){
        if (input==null || base64privKey == null || cipherText == null)
            return RSAErrorCode.RSAInputError;

        final PrivateKey key = RSAKeyGenUtils.Base64PrivKeyToPrivKeyObj(base64privKey);
        if (key == null)
            return RSAErrorCode.privKeyGenFailedFrombase64;

        try {
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.ENCRYPT_MODE, key);

            byte[] encodedBytes = c.doFinal(input.getBytes(StandardCharsets.UTF_8));
            String encryptedString =Base64.encodeToString(encodedBytes, Base64.DEFAULT);


            cipherText.delete(0, cipherText.length());
            cipherText.append(encryptedString);

            return RSAErrorCode.OK;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return RSAErrorCode.EncryptionFailed;
    }


    /**
     * A key that cannot be parsed gives KeyGenFailed, not the Base64-specific codes used by the
     * encrypt methods. Bad Base64 input, a wrong key or a padding mismatch all end as
     * DecryptionFailed. The decrypted bytes become text using the platform default charset.
     */
    public static final RSAErrorCode decryptWithPrivateKey(final String input,
                                                           final String base64key, StringBuilder outText){
        if (input==null || base64key == null || outText == null)
            return RSAErrorCode.RSAInputError;

        try {
            final PrivateKey key = RSAKeyGenUtils.Base64PrivKeyToPrivKeyObj(base64key);
            if (key == null)
                return RSAErrorCode.KeyGenFailed;
            byte[] inputByte = Base64.decode(input, Base64.DEFAULT);

            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] decryptedBytes = c.doFinal(inputByte);

            String decrypted = new String(decryptedBytes);

            outText.delete(0, outText.length());
            outText.append(decrypted);

            return RSAErrorCode.OK;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return RSAErrorCode.DecryptionFailed;
    }


    /**
     * Reverses encryptWithPrivateKey, following the same error mapping as decryptWithPrivateKey.
     */
    public static final RSAErrorCode decryptWithPubKey(final String input,
                                                       final String base64key, StringBuilder outText){
        if (input==null || base64key == null || outText == null)
            return RSAErrorCode.RSAInputError;

        try {
            final PublicKey key = RSAKeyGenUtils.Base64PubKeyToPubKeyObj(base64key);
            if (key == null)
                return RSAErrorCode.KeyGenFailed;
            byte[] inputByte = Base64.decode(input, Base64.DEFAULT);

            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] decryptedBytes = c.doFinal(inputByte);

            String decrypted = new String(decryptedBytes);

            outText.delete(0, outText.length());
            outText.append(decrypted);

            return RSAErrorCode.OK;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return RSAErrorCode.DecryptionFailed;
    }
}
