/*
 * Collects package-private string constants whose values are field names, so code in this package
 * can refer to each name through one shared constant.
 */
package com.lannebex.vdc;

class CommonDefs {

    final static String GUID_FILED = "guid";
    final static String IUID_FIELD = "iuid";
    /**
     * The value differs from the constant's name, and the value "authToken" is the field name.
     */
    final static String BIND_TOKEN_FIELD = "authToken";
    final static String STATUS_CODE_FIELD = "statusCode";
    final static String STATUS_MESSAGE_FIELD = "statusMessage";
    final static String CERTIFICATE_FIELD = "certificate";
    final static String PUBLIC_KEY_FIELD = "pubKey";
    final static String PRIVATE_KEY_FIELD = "privKey";
    final static String DEVICE_ID_FILED = "deviceId";
    final static String TRANSACTION_COUNT_FIELD = "transactionCount";
    final static String HASH_FIELD = "hash";
    final static String CSR_NAME_FILED = "csr";
    final static String JWT_TOKEN_FIELD = "token";
    final static String PRIVACY_KEY_FIELD = "key";
    final static String CONSENT_LEVEL_FIELD = "consentLevel";
}
