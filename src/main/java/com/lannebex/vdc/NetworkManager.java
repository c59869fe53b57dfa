/*
 * Turns SDK calls into explicit Intents that start one of the network services
 * (ProfileNetworkService, DebugNetworkService, EventNetworkService or MetadataNetworkService).
 * Each Intent packs the call's arguments as "event_param_N" extras next to an integer
 * "event_type", and the receiving service tells requests apart by that number. Most methods first
 * call allowed(), which asks the login manager whether a user is logged in. When nobody is, the
 * boolean methods return false, and the methods that carry a callback Messenger get a null result
 * through ProfileNetworkService.sendCallbackMessage instead. login, both logout overloads,
 * initConfig and bindDevice skip that check, and answers come back only through the optional
 * Messenger extra.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

/**
 * Starts the network services with the requested events.
 */
final class NetworkManager {
    public static final String TAG = ProfileNetworkService.class.getSimpleName();
    static final int TYPE_GENERIC_ATTRIBUTE = 1;
    static final int TYPE_CONSUMPTION_METHOD = 2;

    private NetworkManager() {
    }

    /**
     * Reads the stored key from the store file at MonitorAgent.storeFilePath and builds an
     * AESCryptoUtils from it and AESCryptoUtils.getIV(). That cipher then encodes only
     * userId_plain and detectedCountry; every other argument goes into the event_type 0 intent as
     * given. If reading the key fails or the cipher cannot be built, the method returns without
     * starting the service, so callbackMessenger gets nothing from this call.
     */
    static void login(final Context context, final String serverUrl, final String serverIp, final String userId_plain, final String userId_hashed,
                      final String userName, final String userCountry, final String detectedCountry, final Boolean optInTracking, final Boolean sendLocation,
                      final String subsId, final String subsIdSource, final String testUserId_plain,
                      final String packageName, final Long loginDate, final boolean before_5_0, final Messenger callbackMessenger) {
        final String TAG_ = "pk";
        StoreFile existingFile = new StoreFile(MonitorAgent.storeFilePath);

        StringBuilder privkeyDecoded = new StringBuilder();
        StoreFile.StoreFileErrorCode readResult = existingFile.readPrivacyKey(privkeyDecoded);
        // The stored key is compared with the NO_WRAP Base64 form of AESCryptoUtils.getKey(), and
        // "s" or "r" is logged under tag "pk". This runs before the read result is checked, so it
        // logs even when the read failed.
        final String toCompare = android.util.Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP);
        Log.d(TAG_, privkeyDecoded.toString().equals(toCompare) ? "s" : "r");
        if (StoreFile.StoreFileErrorCode.Success != readResult) {
            Log.e("pk ", "retrieval failed");
            return;
        }
        // Turns the stored Base64 text back into raw key bytes. The builder is emptied right away,
        // and bpubk is zero-filled once the cipher has been built.
        byte[] bpubk = Base64.decode(privkeyDecoded.toString().getBytes(), Base64.NO_WRAP);
        privkeyDecoded.setLength(0);
        final byte[] iv = AESCryptoUtils.getIV().getBytes();
        final AESCryptoUtils cryptoUtils;
        try {
            cryptoUtils = new AESCryptoUtils(bpubk, iv);
        } catch (Exception e) {
            Log.d(TAG, "Error constructing AESCryptoUtils");
            return;
        }
        // Reached only when the AESCryptoUtils constructor succeeded; if it throws, the method
        // returns above and skips this fill.
        Arrays.fill(bpubk, (byte) 0);

        Intent serviceIntent = new Intent(context, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", 0);
        serviceIntent.putExtra("event_param_server_url", serverUrl);
        serviceIntent.putExtra("event_param_server_ip", serverIp);
        // A null userId_plain leaves event_param_1 absent instead of encoding null;
        // detectedCountry and event_param_5 follow the same rule.
        if (userId_plain != null)
            serviceIntent.putExtra("event_param_1", cryptoUtils.encode(userId_plain));
        serviceIntent.putExtra("event_param_2", userId_hashed);
        serviceIntent.putExtra("event_param_3", userName);
        serviceIntent.putExtra("event_param_4", userCountry);
        if (detectedCountry != null)
            serviceIntent.putExtra("event_param_5", cryptoUtils.encode(detectedCountry));
        // The boxed Boolean and Long arguments pick the Serializable putExtra overload, so a null
        // value is stored and never unboxed.
        serviceIntent.putExtra("event_param_6", optInTracking);
        serviceIntent.putExtra("event_param_7", sendLocation);
        serviceIntent.putExtra("event_param_8", subsId);
        serviceIntent.putExtra("event_param_9", subsIdSource);
        serviceIntent.putExtra("event_param_10", packageName);
        serviceIntent.putExtra("event_param_11", loginDate);
        serviceIntent.putExtra("event_param_12", before_5_0);
        serviceIntent.putExtra("event_param_13", testUserId_plain);
        serviceIntent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", callbackMessenger);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // startService returns null when no matching service is found. That is only logged, and
        // callers never learn of it.
        if (null == context.startService(serviceIntent)) {
            Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
        }
    }

    /**
     * Sends event_type 10 with the domain in event_param_1, and the answer arrives on
     * callbackMessenger. When no user is logged in, the messenger is sent a null result at once
     * and no service is started.
     */
    static void loadIpAddressFromDomain(final Context context, final String domain, final Messenger callbackMessenger) {
        if (!allowed()) ProfileNetworkService.sendCallbackMessage(callbackMessenger, null);
        else {
            Intent serviceIntent = new Intent(context, ProfileNetworkService.class);
            serviceIntent.putExtra("event_type", 10);
            serviceIntent.putExtra("event_param_1", domain);
            serviceIntent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", callbackMessenger);
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (null == context.startService(serviceIntent)) {
                Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
            }
        }
    }

    /**
     * Sends event_type 9 to ProfileNetworkService with the user id first. Enum arguments go as
     * their lower-cased toString(), so a constant named ABC is sent as "abc". The method returns
     * true once the intent has been handed to startService, even if startService returned null,
     * and no result comes back.
     */
    static boolean profileSet(final Context context, final String userId, final Monitor.ProfileSetType setType, final Monitor.ProfilePrivacyType privacyType, final String key, final String value) {
        if (!allowed()) return false;
        Intent serviceIntent = new Intent(context, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", 9);
        serviceIntent.putExtra("event_param_1", userId);
        serviceIntent.putExtra("event_param_2", setType.toString().toLowerCase());
        serviceIntent.putExtra("event_param_3", privacyType.toString().toLowerCase());
        serviceIntent.putExtra("event_param_4", key);
        serviceIntent.putExtra("event_param_5", value);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (null == context.startService(serviceIntent)) {
            Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
        }
        return true;
    }

    /**
     * Sends event_type 7 with key and value first and userId and appId last; Profile.set calls
     * this overload. Its enum handling and return value match the other profileSet.
     */
    static boolean profileSet(final Context context, final String key, final String value, final Monitor.ProfileSetType setType, final Monitor.ProfileDataType dataType, final Monitor.ProfilePrivacyType privacyType, final String userId, final String appId) {
        if (!allowed()) return false;
        Intent serviceIntent = new Intent(context, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", 7);
        serviceIntent.putExtra("event_param_1", key);
        serviceIntent.putExtra("event_param_2", value);
        serviceIntent.putExtra("event_param_3", setType.toString().toLowerCase());
        serviceIntent.putExtra("event_param_4", dataType.toString().toLowerCase());
        serviceIntent.putExtra("event_param_5", privacyType.toString().toLowerCase());
        serviceIntent.putExtra("event_param_6", userId);
        serviceIntent.putExtra("event_param_7", appId);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (null == context.startService(serviceIntent)) {
            Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
        }
        return true;
    }

    /**
     * Sends event_type 8, and the looked-up value comes back only through callbackMessenger. When
     * logged out, the messenger gets null immediately.
     */
    static void profileGet(final Context context, final String key, final String userId, final String appId, final Messenger callbackMessenger) {
        if (!allowed()) ProfileNetworkService.sendCallbackMessage(callbackMessenger, null);
        else {
            Intent serviceIntent = new Intent(context, ProfileNetworkService.class);
            serviceIntent.putExtra("event_type", 8);
            serviceIntent.putExtra("event_param_1", key);
            serviceIntent.putExtra("event_param_2", userId);
            serviceIntent.putExtra("event_param_3", appId);
            serviceIntent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", callbackMessenger);
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (null == context.startService(serviceIntent)) {
                Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
            }
        }
    }

    /**
     * Delegates with a null crash_timestamp, so event_param_6 is left out of the intent.
     */
    static boolean sendDebug(final Context context, final String error_message, final String component,
                             final Configuration configuration) {

        return sendDebug(context, error_message, component, configuration, null);
    }

    /**
     * Also uses event_type 9, but it targets DebugNetworkService, a different service from
     * profileSet's 9. The debug_server, mds_server and delay_communication values are read from
     * configuration at call time. Any NullPointerException while building the intent, for example
     * a null configuration, returns false without starting anything.
     */
    static boolean sendDebug(final Context context, final String error_message, final String component,
                             final Configuration configuration, final Long crash_timestamp) {
        if (!allowed()) return false;
        try {
            Intent serviceIntent = new Intent(context, DebugNetworkService.class);
            serviceIntent.putExtra("event_type", 9);
            serviceIntent.putExtra("event_param_1", error_message);
            serviceIntent.putExtra("event_param_2", component);
            serviceIntent.putExtra("event_param_3", configuration.get("debug_server"));
            serviceIntent.putExtra("event_param_4", configuration.get("mds_server"));
            serviceIntent.putExtra("event_param_5", configuration.getInt("delay_communication"));
            if (crash_timestamp != null) {
                serviceIntent.putExtra("event_param_6", crash_timestamp);
            }
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (null == context.startService(serviceIntent)) {
                Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
            }
        } catch (NullPointerException npe) {
            Log.e("NetworkManager", "error", npe);
            return false;
        }
        return true;
    }

    /**
     * Sends event_type 1 with the server URL and IP but no messenger, and runs whether or not a
     * user is logged in.
     */
    static void logout(final Context context, final String serverUrl, final String serverIp) {
        Intent serviceIntent = new Intent(context, ProfileNetworkService.class);
        serviceIntent.putExtra("event_param_server_url", serverUrl);
        serviceIntent.putExtra("event_param_server_ip", serverIp);
        serviceIntent.putExtra("event_type", 1);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (null == context.startService(serviceIntent)) {
            Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
        }
    }

    /**
     * Sends event_type 1 with a callback messenger but without the server extras that the other
     * overload sets.
     */
    static void logout(final Context context, final Messenger callbackMessenger) {
        Intent serviceIntent = new Intent(context, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", 1);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serviceIntent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", callbackMessenger);

        if (null == context.startService(serviceIntent)) {
            Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
        }
    }

    /**
     * Uses the persisted sending-in-progress flag as a guard. The flag is set to true before the
     * service starts, and nothing here resets it, so later calls log a skip and return false while
     * it stays true. Because the flag lives in SharedPreferences, it also survives a process
     * restart.
     */
    static boolean sendCollectedData(final Context context) {
        if (!allowed()) return false;
        if (!Preferences.getInstance(context).isSendingInProgress()) {
            Preferences.getInstance(context).setSendingInProgress(true);
            Intent serviceIntent = new Intent(context, EventNetworkService.class);
            serviceIntent.putExtra("event_type", 2);

            if (null == context.startService(serviceIntent)) {
                Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
            }
            return true;
        } else {
            Log.d(TAG, "Send event new serviceIntent skipped - service is sending events now");
        }
        return false;
    }

    /**
     * Serialises metaData to a JSON string, while mediaType and idType travel as enum
     * (Serializable) extras. The counter is put last, in event_param_7.
     */
    static boolean sendMetadata(final Context context, final int counter, final Map<String, String> metaData, final Monitor.MediaType mediaType, final Monitor.IdentifiedType idType, final long idPlain, final String idHash, final long customerId) {
        if (!allowed()) return false;
        Intent serviceIntent = new Intent(context, MetadataNetworkService.class);
        serviceIntent.putExtra("event_type", 6);
        serviceIntent.putExtra("event_param_1", JsonUtils.mapToJson(metaData).toString());
        serviceIntent.putExtra("event_param_2", mediaType);
        serviceIntent.putExtra("event_param_3", idType);
        serviceIntent.putExtra("event_param_4", idPlain);
        serviceIntent.putExtra("event_param_5", idHash);
        serviceIntent.putExtra("event_param_6", customerId);
        serviceIntent.putExtra("event_param_7", counter);

        if (null == context.startService(serviceIntent)) {
            Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
        }
        return true;
    }

    /**
     * Sends event_type 11 with the int type, the long contentId and the appId.
     */
    static boolean sendContent(final Context context, final int type, final long contentId, final String appId) {
        if (!allowed()) return false;
        Intent serviceIntent = new Intent(context, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", 11);
        serviceIntent.putExtra("event_param_1", type);
        serviceIntent.putExtra("event_param_2", contentId);
        serviceIntent.putExtra("event_param_3", appId);

        if (null == context.startService(serviceIntent)) {
            Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
        }
        return true;
    }

    /**
     * Sends event_type 3 with the server, appId and rcEnabled flag. It is not gated by allowed(),
     * so it works while logged out.
     */
    static void initConfig(final Context context, final String server, final String serverIP, final String appId, final boolean rcEnabled, final Messenger callbackMessenger) {
        Intent serviceIntent = new Intent(context, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", 3);
        serviceIntent.putExtra("event_param_server_url", server);
        serviceIntent.putExtra("event_param_server_ip", serverIP);
        serviceIntent.putExtra("event_param_1", appId);
        serviceIntent.putExtra("event_param_2", rcEnabled);
        serviceIntent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", callbackMessenger);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (null == context.startService(serviceIntent)) {
            Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
        }
    }

    /**
     * Decides the gate for most requests from the login state held by the MonitorAgent singleton's
     * login manager.
     */
    private static boolean allowed() {
        return MonitorAgent.getInstance().getLoginManager().isLoggedIn();
    }

    /**
     * Sends event_type 12 with host, database and sessionToken as plain extras. It skips the login
     * check, and the answer arrives on callbackMessenger.
     */
    static void bindDevice(final Context context, final String host, final String database, final String sessionToken, final Messenger callbackMessenger) {
        Intent serviceIntent = new Intent(context, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", 12);
        serviceIntent.putExtra("event_param_1", host);
        serviceIntent.putExtra("event_param_2", database);
        serviceIntent.putExtra("event_param_3", sessionToken);
        serviceIntent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", callbackMessenger);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (null == context.startService(serviceIntent)) {
            Log.e(TAG, "Error starting service " + serviceIntent.getComponent().getClassName());
        }
    }

}
