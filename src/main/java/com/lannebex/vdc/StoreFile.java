/*
 * Keeps a small key-value store in one file, vdcstore.dat under a chosen directory, as a single
 * JSON object whose values are AES-encoded strings plus a "hash" entry holding the SHA-256 of the
 * object serialized without that entry. Every public read or write first goes through
 * readAllFields, which loads the whole file, removes and checks the hash, and hands back the rest
 * of the object as element 0 of a JSONArray. Writers add encoded values, hash the object before
 * putting "hash" back, and rewrite the whole file. A missing or mismatched hash deletes the file,
 * so createStore must run again before the next write. The open streams live in fields every
 * method shares, and no method synchronizes access to them.
 */
package com.lannebex.vdc;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreFile {

    /**
     * Result codes returned by every public operation in place of thrown exceptions; each method
     * catches its own exceptions and maps them to one of these.
     */
    public enum StoreFileErrorCode {
        Success,
        FailedCreate,
        FailedDelete,
        FailedIntegrity,
        FailedIntegrityGen,
        FailedWrite,
        FailedOpen,
        FailedClose,
        FailedRead,
        BadFile,
        FailedFieldNonExist,
        FailedEncrypt,
        FailedDecrypt,
        BadArgument
    }

    private static final String TAG = MonitorLogin.class.getSimpleName();

    /**
     * Joined to mFilePath with File.separator, so new StoreFile("/data/x") gives the path
     * /data/x/vdcstore.dat.
     */
    private String mFileName = "vdcstore.dat";
    private String mFilePath;

    /**
     * At most one of mFileWriter and mFileReader is open at a time, because each open method calls
     * closeStore before opening its own stream.
     */
    private FileOutputStream mFileWriter = null;
    private FileInputStream mFileReader = null;

    /**
     * Static, so the device id is fetched once and reused by every later instance; it stays empty
     * while the agent returns an empty value.
     */
    private static String mDeviceId = "";

    /**
     * Stays null when no device id is available or construction fails; the encrypt and decrypt
     * paths then return FailedEncrypt or FailedDecrypt, while createStore still works because it
     * encodes nothing.
     */
    private AESCryptoUtils mAESCryptoUtils = null;

    /**
     * Uses /sdcard/ as the directory; with the separator appended the full path reads
     * /sdcard//vdcstore.dat.
     */
    public StoreFile() {
        initFields();
        mFilePath = "/sdcard/";
    }

    public StoreFile(String filePath) {
        initFields();
        mFilePath = filePath;
    }

    /**
     * Builds the cipher helper from a key derived from the hashed device id and a fixed 16-byte
     * IV, so every instance encodes the same plaintext the same way and can read files written by
     * another instance.
     */
    private void initFields() {

        if (mDeviceId.isEmpty()) {
            mDeviceId = MonitorAgent.getInstance().GetDeviceIdHashedValue();
        }

        // The second check is needed because the fetch above can also return an empty string;
        // without a key there is no cipher.
        if (mDeviceId.isEmpty()) {
            Log.d(TAG, "Failed to get device Id to generate key from KDA");
            return;
        }

        byte[] key = KDA.DeriveKey(mDeviceId);
        byte[] iv = new byte[] { -46, -57, 10, 114, -86, 52, 17, -34, 46, 19, -65, 68, 25, -87, -70, 5 };
        try {
            mAESCryptoUtils = new AESCryptoUtils(key, iv);
        } catch(Exception ex) {
            Log.d(TAG, "Error constructing AESCryptoUtils");
        }
    }

    /**
     * Returns Success without touching an existing file, so existing contents are kept. A new file
     * gets the empty object {} plus its hash, which readAllFields accepts as a valid empty store.
     */
    public StoreFileErrorCode createStore() {

        StoreFileErrorCode retval = StoreFileErrorCode.Success;

        try {

            File file = new File(mFilePath + File.separator + mFileName);
            if (file.exists()) {
                Log.d(TAG, "Store file " + mFilePath + " already exists at " + mFilePath);
                return retval;
            }

            // createNewFile returns false when another creator made the file after the exists
            // check.
            if (!file.createNewFile()) {
                Log.d(TAG, "Failed to create Store file " + mFilePath + " at " + mFilePath);
                return StoreFileErrorCode.FailedCreate;
            }

            retval = openStoreForWrite();
            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to open store file in createStore");
                return retval;
            }

            JSONObject jsonObj = new JSONObject();
            // The hash covers "{}" before the hash entry is added, matching readAllFields, which
            // removes "hash" before recomputing.
            String hash = GenerateIntegrityHash(jsonObj.toString());
            jsonObj.put("hash", hash);

            mFileWriter.write(jsonObj.toString().getBytes());
            retval = closeStore();

            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in createStore");
                return retval;
            }

            retval = StoreFileErrorCode.Success;
        } catch (Exception ex) {
            Log.d(TAG, "Failed to create Store file " + mFilePath + " at " + mFilePath + " error = " + ex.getMessage());
            retval = StoreFileErrorCode.FailedCreate;
        }

        return retval;
    }

    /**
     * A missing file counts as Success, so calling this twice or on a fresh directory is harmless.
     */
    public StoreFileErrorCode deleteStore() {

        StoreFileErrorCode retval = StoreFileErrorCode.Success;

        try {

            File file = new File(mFilePath + File.separator + mFileName);
            if (!file.exists()) {
                Log.d(TAG, "Store file " + mFilePath + " does not exists at " + mFilePath);
                return retval;
            }

            if (!file.delete()) {
                Log.d(TAG, "Failed to delete Store file " + mFilePath + " at " + mFilePath);
                return StoreFileErrorCode.FailedDelete;
            }

            retval = StoreFileErrorCode.Success;
        } catch (Exception ex) {
            Log.d(TAG, "Failed to delete Store file " + mFilePath + " at " + mFilePath + " error = " + ex.getMessage());
            retval = StoreFileErrorCode.FailedDelete;
        }

        return retval;
    }

    /**
     * Read-modify-write of one field: the whole store is read and checked, the value is encoded
     * into the loaded object, and the full object is rewritten with a new hash. Writing an
     * existing name replaces its encoded value.
     */
    public StoreFileErrorCode writeField(String fieldName, String fieldValue) {

        StoreFileErrorCode retval = StoreFileErrorCode.Success;

        try {

            JSONArray storedObjects = new JSONArray();
            // A missing file comes back as FailedOpen; a bad hash deletes the file and returns
            // FailedIntegrity or BadFile.
            retval = readAllFields(storedObjects);

            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to read store file in writeField");
                return retval;
            }

            if (storedObjects.length() <= 0) {
                Log.d(TAG, "Invalid Store File, deleting store file in writeField");
                deleteStore();
                retval = StoreFileErrorCode.BadFile;
                return retval;
            }

            // Object at index '0' is main container for all JSON fiels
            // Please refer readAllFields for more details
            JSONObject jsonObj = (JSONObject)storedObjects.get(0);

            if (mAESCryptoUtils == null) {
                Log.d(TAG, "AESCryptoUtils is null, Failed to encrypt" + fieldName + " value in writeField");
                retval = StoreFileErrorCode.FailedEncrypt;
                return retval;
            }

            // Null and empty values are rejected, so the store never holds an encoded empty
            // string.
            if ((fieldValue == null) || (fieldValue.isEmpty())) {
                Log.d(TAG, "Field " + fieldName + " to be encrypted is not a valid value");
                retval = StoreFileErrorCode.FailedEncrypt;
                return retval;
            }

            String encryptData = mAESCryptoUtils.encode(fieldValue);
            if (encryptData == null) {
                Log.d(TAG, "Failed to encrypt field " + fieldName + " value in writeField");
                retval = StoreFileErrorCode.FailedEncrypt;
                return retval;
            }

            jsonObj.put(fieldName, encryptData);

            // Sign the data before writing
            String hash = GenerateIntegrityHash(jsonObj.toString());
            // The hash is computed before this put, so it covers only the data fields, which is
            // what IsIntegrityVerified recomputes on the next read.
            jsonObj.put("hash", hash);

            // FileOutputStream opens without append, so the file is truncated and holds only the
            // new JSON once closed.
            retval = openStoreForWrite();
            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to open store file in createStore");
                return retval;
            }

            mFileWriter.write(jsonObj.toString().getBytes());
            retval = closeStore();

            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in createStore");
                return retval;
            }

            retval = StoreFileErrorCode.Success;
        } catch(Exception ex) {
            Log.d(TAG, "Failed to write field " + fieldName + " in Store file error = " + ex.getMessage());
            retval = StoreFileErrorCode.FailedWrite;
        }

        return retval;
    }

    /**
     * Same as writeField for every key of jsonObj. All values are checked and encoded into the
     * loaded object before the file is opened, so one empty or unencodable value returns early and
     * leaves the file unchanged.
     */
    public StoreFileErrorCode writeFields(JSONObject jsonObj) {

        StoreFileErrorCode retval = StoreFileErrorCode.Success;

        try {

            JSONArray storedObjects = new JSONArray();
            retval = readAllFields(storedObjects);

            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to read store file in writeFields");
                return retval;
            }

            if (storedObjects.length() <= 0) {
                Log.d(TAG, "Invalid Store File, deleting store file in writeFields");
                deleteStore();
                retval = StoreFileErrorCode.BadFile;
                return retval;
            }

            // Object at index '0' is main container for all JSON fiels
            // Please refer readAllFields for more details
            JSONObject storedJsonObj = (JSONObject) storedObjects.get(0);

            // Keys of the loaded object that are absent from jsonObj keep their stored values.
            Iterator<String> it = jsonObj.keys();
            while(it.hasNext()) {

                String fieldName = it.next();
                String fieldValue = jsonObj.getString(fieldName);

                if (mAESCryptoUtils == null) {
                    Log.d(TAG, "AESCryptoUtils is null, Failed to encrypt" + fieldName + " value in writeField");
                    retval = StoreFileErrorCode.FailedEncrypt;
                    return retval;
                }

                if ((fieldValue == null) || (fieldValue.isEmpty())) {
                    Log.d(TAG, "Field " + fieldName + " to be encrypted is not a valid value");
                    retval = StoreFileErrorCode.FailedEncrypt;
                    return retval;
                }

                String encryptData = mAESCryptoUtils.encode(fieldValue);
                if (encryptData == null) {
                    Log.d(TAG, "Failed to encrypt field " + fieldName + " value in writeFields");
                    retval = StoreFileErrorCode.FailedEncrypt;
                    return retval;
                }

                storedJsonObj.put(fieldName, encryptData);
            }

            // Sign the data before writing
            String hash = GenerateIntegrityHash(storedJsonObj.toString());
            storedJsonObj.put("hash", hash);

            retval = openStoreForWrite();
            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to open store file in createStore");
                return retval;
            }

            mFileWriter.write(storedJsonObj.toString().getBytes());
            retval = closeStore();

            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in createStore");
                return retval;
            }

            retval = StoreFileErrorCode.Success;
        } catch(Exception ex) {
            Log.d(TAG, "Failed to write fields in Store file error = " + ex.getMessage());
            retval = StoreFileErrorCode.FailedWrite;
        }

        return retval;
    }

    /**
     * On Success the builder is cleared and filled with the decoded value; on any failure it is
     * left as the caller passed it.
     */
    public StoreFileErrorCode readField(String fieldName, StringBuilder fieldValue)
    {
        StoreFileErrorCode retval = StoreFileErrorCode.Success;

        try {

            JSONArray storedObjects = new JSONArray();

            retval = readAllFields(storedObjects);
            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to read store file in readField");
                return retval;
            }

            if (storedObjects.length() <= 0) {
                Log.d(TAG, "Invalid Store File, deleting store file in readField");
                deleteStore();
                retval = StoreFileErrorCode.BadFile;
                return retval;
            }

            // Object at index '0' is main container for all JSON fiels
            // Please refer readAllFields for more details
            JSONObject jsonObject = (JSONObject)storedObjects.get(0);
   
            // Missing names return FailedFieldNonExist, so callers can tell an absent field apart
            // from a read or decrypt failure.
            if (!jsonObject.has(fieldName)) {
                Log.d(TAG, "Field " + fieldName + " doesnot exists in store file");
                retval = StoreFileErrorCode.FailedFieldNonExist;
                return retval;
            }

            String encryptedData = jsonObject.getString(fieldName);
            if (mAESCryptoUtils == null) {
                Log.d(TAG, "AESCryptoUtils is null, Failed to decrypt field " + fieldName + " value in readField");
                retval = StoreFileErrorCode.FailedDecrypt;
                return retval;
            }

            String decryptData = mAESCryptoUtils.decode(encryptedData);
            if (decryptData == null) {
                Log.d(TAG, "Failed to decrypt field " + fieldName + " value in readField");
                retval = StoreFileErrorCode.FailedDecrypt;
                return retval;
            }

            fieldValue.delete(0, fieldValue.length());
            fieldValue.append(decryptData);

            retval = StoreFileErrorCode.Success;
        } catch(Exception ex) {
            Log.d(TAG, "Failed to read field " + fieldName + " from Store file error = " + ex.getMessage());
            retval = StoreFileErrorCode.FailedRead;
        }

        return retval;
    }

    /**
     * Fills the caller's array with the store object as element 0 and replaces each encoded value
     * with its decoded text in place. Callers pass an empty array, since element 0 is taken as the
     * store object.
     */
    public StoreFileErrorCode readAll(JSONArray fields) {

        StoreFileErrorCode retval = StoreFileErrorCode.Success;

        try {

            retval = readAllFields(fields);
            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to read store file in readAll");
                return retval;
            }

            if (fields.length() <= 0) {
                Log.d(TAG, "Invalid Store File, deleting store file in readAll");
                deleteStore();
                retval = StoreFileErrorCode.BadFile;
                return retval;
            }

            // Object at index '0' is main container for all JSON fiels
            // Read the fields from JSON, decrypt them and update the same object
            JSONObject storedJsonObj = (JSONObject) fields.get(0);

            // The hash entry was already removed by readAllFields, so only data fields are decoded
            // here.
            Iterator<String> it = storedJsonObj.keys();
            while(it.hasNext()) {

                String fieldName = it.next();
                String encryptedData = storedJsonObj.getString(fieldName);

                if (mAESCryptoUtils == null) {
                    Log.d(TAG, "AESCryptoUtils is null, Failed to decrypt field " + fieldName + " value in readField");
                    retval = StoreFileErrorCode.FailedDecrypt;
                    return retval;
                }

                String decryptData = mAESCryptoUtils.decode(encryptedData);
                if (decryptData == null) {
                    Log.d(TAG, "Failed to decrypt field " + fieldName + " value in readAll");
                    retval = StoreFileErrorCode.FailedDecrypt;
                    return retval;
                }

                // One value that fails to decode returns FailedDecrypt, leaving the array's object
                // partly decoded.
                storedJsonObj.put(fieldName, decryptData);
            }

            retval = StoreFileErrorCode.Success;
        } catch(Exception ex) {
            Log.d(TAG, "Failed to read fields from Store file error = " + ex.getMessage());
            retval = StoreFileErrorCode.FailedRead;
        }

        return retval;
    }

    /**
     * Shortcut for readField on the field named "key", with the null check so readField never
     * clears a null builder.
     */
    public StoreFile.StoreFileErrorCode readPrivacyKey(StringBuilder key) {
        if (key == null) {
            return StoreFileErrorCode.BadArgument;
        }
        return readField("key", key);
    }

    /**
     * Shared loader behind every read and write. It reads the file in one pass, parses it as JSON,
     * checks the stored hash against a fresh hash of the object without it, and appends the
     * checked object to jsonObjects.
     */
    private StoreFileErrorCode readAllFields(JSONArray jsonObjects) {

        StoreFileErrorCode retval = StoreFileErrorCode.Success;
        try {

            retval = openStoreForRead();
            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to open store file in readAllFields");
                return retval;
            }

            // The buffer is sized from File.length, cast to int, so the file is read as one block.
            byte[] bArray = new byte[(int)GetStoreFileLength()];
            mFileReader.read(bArray);
            JSONObject jsonObject = new JSONObject(new String(bArray, "UTF-8"));
            // A file without a hash is treated as corrupt and deleted; the reader is closed first
            // so the delete acts on a file no longer held open.
            if (!jsonObject.has("hash")) {
                Log.d(TAG, "Invalid Store file, hash doesnot exists in readAllFields, deleting store file");
                closeStore();
                deleteStore();
                retval = StoreFileErrorCode.BadFile;
                return retval;
            }

            // Remove the hash from the stored JSON data for Integrity check
            String hash = jsonObject.getString("hash");
            // Must be removed before verifying, since the stored hash was computed over the object
            // before "hash" was added.
            jsonObject.remove("hash");

            // Verify Integrity
            retval = IsIntegrityVerified(jsonObject, hash);
            // Verification compares against the serialization of the reparsed object, so it passes
            // only when that string matches the one hashed at write time; on a mismatch the file
            // is deleted.
            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Invalid Store file, integrity verification failed in readAllFields, deleting store file");
                closeStore();
                deleteStore();
                retval = StoreFileErrorCode.FailedIntegrity;
                return retval;
            }

            // JSON objects are stored in a array with index '0' for each field.
            // So the entire JSON is read into index 0. Individual fields can later be accessed by key.
            jsonObjects.put(jsonObject);

            retval = closeStore();
            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in writeField");
                return retval;
            }

            retval = StoreFileErrorCode.Success;
        } catch(Exception ex) {
            Log.d(TAG, "Failed to read all field in readAllFields from Store file error = " + ex.getMessage());
            retval = StoreFileErrorCode.FailedRead;
        }

        return retval;
    }

    /**
     * Returns Success early when a writer is already open, reusing it; otherwise closeStore
     * releases any reader before the file is opened for writing.
     */
    private StoreFileErrorCode openStoreForWrite() {

        StoreFileErrorCode retval = StoreFileErrorCode.Success;

        try {

            if (mFileWriter != null) {
                return retval;
            }

            retval = closeStore();
            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in openStoreForWrite");
                return retval;
            }

            // Creates the file if it is absent and truncates it if it exists, which is why callers
            // write the full JSON after this.
            mFileWriter = new FileOutputStream(mFilePath + File.separator + mFileName);
            retval = StoreFileErrorCode.Success;

        } catch(Exception ex) {
            Log.d(TAG, "Failed to open file " + mFileName + " error = " + ex.getMessage());
            retval = StoreFileErrorCode.FailedOpen;
        }

        return retval;
    }

    /**
     * Mirror of openStoreForWrite for reading; a missing file throws inside the try and is
     * reported as FailedOpen.
     */
    private StoreFileErrorCode openStoreForRead() {

        StoreFileErrorCode retval = StoreFileErrorCode.Success;

        try {

            if (mFileReader != null) {
                return retval;
            }

            retval = closeStore();
            if (retval != StoreFileErrorCode.Success) {
                Log.d(TAG, "Failed to close store file in openStoreForWrite");
                return retval;
            }

            mFileReader = new FileInputStream(mFilePath + File.separator + mFileName);
            retval = StoreFileErrorCode.Success;

        } catch(Exception ex) {
            Log.d(TAG, "Failed to open file " + mFileName + " error = " + ex.getMessage());
            retval = StoreFileErrorCode.FailedOpen;
        }

        return retval;
    }

    /**
     * Closes whichever streams are open and clears the fields, so the next open call creates a new
     * stream. Calling it with nothing open returns Success.
     */
    private StoreFileErrorCode closeStore() {

        StoreFileErrorCode retval = StoreFileErrorCode.Success;

        try {

            if (mFileWriter != null) {
                mFileWriter.close();
                mFileWriter = null;
            }

            if (mFileReader != null) {
                mFileReader.close();
                mFileReader = null;
            }

            retval = StoreFileErrorCode.Success;

        } catch(Exception ex) {
            Log.d(TAG, "Failed to close file " + mFileName + " error = " + ex.getMessage());
            retval = StoreFileErrorCode.FailedClose;
        }

        return retval;
    }

    /**
     * Returns Success only when the SHA-256 of jsonData's string form equals stringHash exactly;
     * hashing errors are also reported as FailedIntegrity.
     */
    private StoreFileErrorCode IsIntegrityVerified(JSONObject jsonData, String stringHash) {

        StoreFileErrorCode retval = StoreFileErrorCode.Success;

        try {
            String computedHash = GenerateIntegrityHash(jsonData.toString());
            if (!computedHash.equals(stringHash)) {
                Log.d(TAG, "Invalid hash data, hash validation failed");
                retval = StoreFileErrorCode.FailedIntegrity;
                return retval;
            }

            retval = StoreFileErrorCode.Success;
        } catch (Exception exception) {
            Log.d(TAG, "Integrity Verification failed error = " + exception.getMessage());
            retval = StoreFileErrorCode.FailedIntegrity;
        }

        return retval;
    }

    /**
     * Returns 0 for a missing file, as File.length does.
     */
    private long GetStoreFileLength() {

        File file = new File(mFilePath + File.separator + mFileName);
        return file.length();
    }

    /**
     * Every stored hash and every check goes through this one method, so changing the algorithm
     * makes existing files fail verification and get deleted on their next read.
     */
    private String GenerateIntegrityHash(String hashString) throws Exception{

        return AESCryptoUtils.sha256Hash(hashString.toString());
    }
}
