/*
 * Generates an RSA key pair, builds a PKCS#10 certificate signing request signed with
 * SHA256withRSA over a fixed subject name, and PEM-encodes it. Both keys are then written as
 * Base64 to the store file at `MonitorAgent.storeFilePath`, public key first. The returned JSON
 * gains "deviceId" and "csr" only after every step has succeeded. Failures are logged and the
 * object comes back without those entries, so callers must test for the "csr" key.
 */
package com.lannebex.vdc;

import android.util.Log;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;

class SecurityHelper {
    private static final String TAG = SecurityHelper.class.getSimpleName();

    /**
     * Signature algorithm handed to the content signer that signs the CSR.
     */
    private String GetSignatureAlgo() { return "SHA256withRSA"; };

    /**
     * Seven `%s` slots filled by `String.format` in this order: country, state, locality,
     * organisation, unit, common name, email.
     */
    private static final String CN_PATTERN =
            "C=%s, ST=%s, L=%s, O=%s, OU=%s, CN=%s, EMAILADDRESS=%s";

    /**
     * `keySize` goes to `RSAKeyGenUtils`; `deviceId` only ends up in the JSON, not in the
     * certificate subject.
     */
    public JSONObject GetCSRJsonObject(RSAKeyGenUtils.KeySize keySize, String deviceId) {
        KeyPair keyPair = null;

        StringBuilder pubAsBase64 = new StringBuilder();  //Public KeyPair in Base 64
        StringBuilder priAsBase64 = new StringBuilder();  //Private KeyPair in Base 64
        StringBuilder csrAsString = new StringBuilder();  //CSR in PEM Format
        JSONObject DeviceCsr = new JSONObject();

        try {
            // The subject is built from constants, so every CSR produced here carries the same
            // distinguished name.
            String CN = String.format(CN_PATTERN, "US", "CA", "Example City", "Example Org", "ViewRight Web", "web_android", "device.example");

            //Create KeyPair
            keyPair = RSAKeyGenUtils.KeyGenration(keySize);

            if (keyPair == null) {
                Log.d(TAG, "Invalid Key Generated, keyPair is null");
                return DeviceCsr;
            }

            PrivateKey privateKey = keyPair.getPrivate();
            PublicKey publicKey = keyPair.getPublic();

            if( (privateKey == null) || (publicKey == null) ) {
                Log.d(TAG, "Invalid value of privateKey or publicKey is null");
                return DeviceCsr;
            }

            // `X500Principal` parses the name string; a malformed string throws
            // `IllegalArgumentException`, which the outer catch logs.
            X500Principal subject = new X500Principal(CN);
            // Signing with the new private key makes the CSR prove possession of the key whose
            // public half it embeds.
            ContentSigner signGen = new JcaContentSignerBuilder(GetSignatureAlgo()).build(privateKey);

            if( (subject == null) || (signGen == null) ) {
                Log.d(TAG, "Invalid value of subject or signGen is null");
                return DeviceCsr;
            }

            PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
            PKCS10CertificationRequest csr = builder.build(signGen);

            if(csr == null) {
                Log.d(TAG, "Invalid value of builder or csr is null");
                return DeviceCsr;
            }

            //convert CSR Request into PEM Format
            if(ConvertToPEM("CERTIFICATE REQUEST", csr.getEncoded(), csrAsString) == false) {
                Log.d(TAG, "Failed to Convert CSR Request into PEM Format");
                return DeviceCsr;
            }

            //convert keyObj of type KeyPair into Base64 String
            if(RSAKeyGenUtils.KeyPairObjToBase64(keyPair, pubAsBase64, priAsBase64) != RSAErrorCode.OK){
                Log.e(TAG, "Failed to convert keypair to base64 public key and private key");
                return DeviceCsr;
            }

            //Write public and private key in store file
            StoreFile sf = new StoreFile(MonitorAgent.storeFilePath);
            StoreFile.StoreFileErrorCode sec = StoreFile.StoreFileErrorCode.Success;

            //Write public key on store memory
            sec = sf.writeField("pubKey", pubAsBase64.toString());
            // The public key is written first; if the private-key write then fails, the method
            // returns with the public key already stored.
            if(sec != StoreFile.StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to write public key on storage");
                return DeviceCsr;
            }

            //Write private key on store memory
            sec = sf.writeField("privKey", priAsBase64.toString());
            if(sec != StoreFile.StoreFileErrorCode.Success){
                Log.d(TAG, "Failed to write private key on storage");
                return DeviceCsr;
            }

            //Create Json Object with info DeviceId & CSR
            DeviceCsr.put("deviceId", deviceId);
            DeviceCsr.put("csr", csrAsString.toString());

        } catch (Exception ex) {
            // Any exception is logged with its message and the object is returned as it stands.
            Log.d(TAG, "Failed to Create CSR error = " +ex.getMessage());
        }

        return DeviceCsr;
    }

    /**
     * Appends the PEM text to `pemData` and reports success by its return value; the append is the
     * last step, so on failure `pemData` is left unchanged.
     */
    private boolean ConvertToPEM(String objType, byte[] encodeData, StringBuilder pemData) {
        boolean status = true;

        try {
            PemObject obj = new PemObject(objType, encodeData);
            StringWriter strWriter = new StringWriter();

            JcaPEMWriter pemWriter = new JcaPEMWriter(strWriter);
            pemWriter.writeObject(obj);
            // Closing flushes the PEM writer into the `StringWriter`; reading the string before
            // this could miss buffered output.
            pemWriter.close();
            strWriter.close();
            pemData.append(strWriter.toString());
        } catch(Exception ex) {
            Log.d(TAG, "Failed to Convert " + objType + "into PEM Format error = " + ex.getMessage());
            status = false;
        }

        return status;
    }

}
