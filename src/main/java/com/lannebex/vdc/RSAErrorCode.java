package com.lannebex.vdc;

/**
 * Class that defines the RSA error code
 */
public enum RSAErrorCode {
    OK,
    KeyGenFailed,
    PubKeyGenFailedFrombase64,
    privKeyGenFailedFrombase64,
    /**
     * Also returned when key pair generation fails for a valid size.
     */
    InvalidKeySize,
    RSAInputError,
    EncryptionFailed,
    DecryptionFailed
}
