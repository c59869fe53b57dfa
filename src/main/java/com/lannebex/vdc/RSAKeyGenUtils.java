/*
 * Generates RSA key pairs of 1024 or 2048 bits and converts keys between java.security objects and
 * Base64 text. Public keys use the X.509 encoding and private keys PKCS#8, which is what
 * getEncoded() returns for these keys. Every method catches exceptions and reports failure as null
 * or an RSAErrorCode.
 */
package com.lannebex.vdc;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Class for generating keys
 */
public class RSAKeyGenUtils {

    private final static String ALGORITHM = "RSA";
    private static final String TAG = RSAKeyGenUtils.class.getSimpleName();

    /**
     * KeyGenration accepts only OneK and TwoK, so INVALID (0) never reaches the generator.
     */
    public enum KeySize {
        INVALID(0),
        OneK (1024),
        TwoK (2048);


        private int mKeySize;
        KeySize(int keySize) {
            mKeySize = keySize;
        }

        private int getValue() {
            return mKeySize;
        }
    }

    RSAKeyGenUtils() {
    }

    /**
     * Returns null for INVALID, for a null keySize (both equality checks are false) or when the
     * provider fails, and the caller cannot tell these cases apart.
     */
    public static final KeyPair KeyGenration(final KeySize keySize) {
        if ((keySize == KeySize.OneK) || (keySize == KeySize.TwoK)) {
            KeyPairGenerator kpg = null;
            try {
                kpg = KeyPairGenerator.getInstance(ALGORITHM);
                kpg.initialize(keySize.getValue());
                return kpg.generateKeyPair();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Any null pair is reported as InvalidKeySize, including a provider failure. Base64.DEFAULT
     * output wraps lines at 76 characters and ends with a newline. Both builders are replaced only
     * on OK.
     */
    public static final RSAErrorCode KeyGeneration(final KeySize keySize, StringBuilder retPubKey, StringBuilder retPrivKey) {
        if (retPrivKey == null || retPubKey == null) {
            return RSAErrorCode.RSAInputError;
        }
        KeyPair keyPair = KeyGenration(keySize);
        if (keyPair == null) {
            return RSAErrorCode.InvalidKeySize;
        }

        try {
            final String pubKey = new String(Base64.encode(keyPair.getPublic().getEncoded(), Base64.DEFAULT));
            final String privKey = new String(Base64.encode(keyPair.getPrivate().getEncoded(), Base64.DEFAULT));

            retPubKey.delete(0, retPubKey.length());
            retPubKey.append(pubKey);

            retPrivKey.delete(0, retPrivKey.length());
            retPrivKey.append(privKey);

            return RSAErrorCode.OK;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return RSAErrorCode.KeyGenFailed;
    }

    /**
     * Encodes an existing pair the same way KeyGeneration does. Null arguments give KeyGenFailed
     * here rather than RSAInputError.
     */
    public static RSAErrorCode KeyPairObjToBase64(final KeyPair keyPair, StringBuilder retPubKey, StringBuilder retPrivKey) {
        if (keyPair == null || retPubKey == null || retPrivKey == null) {
            return RSAErrorCode.KeyGenFailed;
        }

        try {
            final String pubKey = new String(Base64.encode(keyPair.getPublic().getEncoded(), Base64.DEFAULT));
            final String privKey = new String(Base64.encode(keyPair.getPrivate().getEncoded(), Base64.DEFAULT));

            retPubKey.delete(0, retPubKey.length());
            retPubKey.append(pubKey);

            retPrivKey.delete(0, retPrivKey.length());
            retPrivKey.append(privKey);

            return RSAErrorCode.OK;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RSAErrorCode.KeyGenFailed;
    }


    /**
     * Decoding with DEFAULT accepts the line breaks that DEFAULT encoding adds. The bytes must be
     * an X.509-encoded public key, and any failure is logged and returns null.
     */
    public static final PublicKey Base64PubKeyToPubKeyObj(final String pubKeyString) {
        if (pubKeyString == null) {
            return null;
        }

        PublicKey publicKey = null;
        try {
            byte[] publicKeyBytes = Base64.decode(pubKeyString.getBytes("utf-8"), Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);

            publicKey = keyFactory.generatePublic(spec);
            return publicKey;

        } catch (Exception e) {
            Log.e(TAG, "Error encode string" + e);
        }

        return null;
    }

    /**
     * Same flow as the public-key parser but expects PKCS#8 bytes; any failure leaves privKey
     * null.
     */
    public static final PrivateKey Base64PrivKeyToPrivKeyObj (final String privKeyString) {
        if (privKeyString == null) {
            return null;
        }

        PrivateKey privKey = null;
        try {
            byte[] privateKeyBytes = Base64.decode(privKeyString.getBytes("utf-8"), Base64.DEFAULT);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);

            privKey = keyFactory.generatePrivate(spec);
        } catch (Exception e) {
            Log.e(TAG, "Error encode string" + e);
        }
        return privKey;
    }
}
