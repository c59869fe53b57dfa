/*
 * Collects the identity and network details a device reports to the backoffice and serializes them
 * as JSON. The constructor fixes the platform, app version, model and start time, and settles on a
 * MAC address through a chain of sources. The first source that yields a value wins and is saved
 * to default SharedPreferences, so later instances reuse it. The colon form of that address
 * becomes the uuid, and a colon-free upper-case copy becomes macAddress. Callers then fill in the
 * mutable fields such as name, IP and CAS id before calling toJSON or provisionJSON.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Security;
import com.vallenex.android.vendors.VendorInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFollowData {

    private static final String TAG = DeviceFollowData.class.getSimpleName();

    public static final String STB = "STB";
    public static final String MOBILE = "MOBILE";
    public static final String STATIONARY = "stationary";
    private static final String STORED_MAC_KEY = "RETRIEVED_MAC_ADDRESS";
    private static final String INVALID_MAC = "02:00:00:00:00:00";

    /**
     * Each constant fixes the platform string, the follow type sent to the server, an analytics
     * subsystem number and a suffix appended to the model name; FIRE_TV shares TABLET's platform
     * and follow type and differs only in the subsystem number.
     */
    public enum DeviceType {
        TABLET("Android", "tablet", 5, ""),
        PHONE("Android", "phone", 4, ""),
        FIRE_TV("Android", "tablet", 11, ""),
        ANDROID_TV("AndroidTV", STATIONARY, 20, ""),
        ANDROID_TV_STB("AndroidTV", STB, 20, "_atv");

        private final String platform;
        private final String followArgType;
        private final int analyticsSubsystemType;
        private final String deviceSuffix;

        DeviceType(String platform, String followArgType, int analyticsSubsystemType, String deviceSuffix) {
            this.platform = platform;
            this.followArgType = followArgType;
            this.analyticsSubsystemType = analyticsSubsystemType;
            this.deviceSuffix = deviceSuffix;
        }

        public String getPlatform() {
            return platform;
        }

        public String getFollowArgType() {
            return followArgType;
        }

        public int getAnalyticsSubsystemType() {
            return analyticsSubsystemType;
        }

        /**
         * Only ANDROID_TV_STB has a non-empty suffix and has its whitespace replaced. For example,
         * a Build.MODEL of "Box 4K" gives "Box_4K_atv", while PHONE returns "Box 4K" unchanged.
         */
        public String makeDeviceModel() {
            final String deviceModel = Build.MODEL + deviceSuffix;

            return this == DeviceType.ANDROID_TV_STB ? deviceModel.replaceAll("\\s", "_") : deviceModel;
        }
    }

    //server args
    private String deviceName = null;
    private final String deviceFollowArgType;
    /**
     * Read once when the instance is created, and never changed afterwards.
     */
    private final String deviceBrand = Build.MANUFACTURER;
    private String macAddress = null;
    private boolean dhcp = true;
    private final String devicePlatform;
    private String version;
    private final String platformVersion;
    private String ipAddress = null;
    private String uuid = null;
    private final String deviceModel;
    private String externalIp = null;
    private String externalPort = null;
    /**
     * Wall-clock milliseconds taken at the end of the constructor, so it marks when this object
     * was built.
     */
    private final long startDate;
    private boolean status = true;

    // subscriber args
    private String clientCasId;

    public boolean hasMacAddress() {
        return macAddress != null;
    }

    public DeviceFollowData setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceFollowArgType() {
        return deviceFollowArgType;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    /**
     * The app's version name comes from the PackageManager for this package, and falls back to
     * "Unknown" if the package lookup fails.
     */
    public DeviceFollowData(Context context, DeviceType deviceType) {
        deviceFollowArgType = deviceType.getFollowArgType();
        devicePlatform = deviceType.getPlatform();
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            version = "Unknown";
        }
        //setting macAddress; android_id and MAC can be same value
        macAddress = getStoredMacAddress(context);
        // The sources are tried in order because of short-circuit evaluation: stored value, then
        // vendor, then WifiManager, then the wlan0 and eth0 sysfs files, then ANDROID_ID. A later
        // source is tried only when every earlier one returned false. Each successful setter also
        // persists its result, so the next construction stops at the stored value.
        if (macAddress == null && !getVendorMac(context) &&
                !setMacFromContext(context) &&
                !setMacFromInterface(context, "wlan0") &&
                !setMacFromInterface(context, "eth0")) {
            setMacFromAndroidId(context);
        }
        // The uuid keeps the colon-separated form saved in preferences, while macAddress is
        // rewritten. For example, "ab:cd:ef:01:23:45" becomes uuid "ab:cd:ef:01:23:45" and
        // macAddress "ABCDEF012345".
        uuid = macAddress;
        macAddress = macAddress.replaceAll(":", "").toUpperCase(Locale.US);

        platformVersion = Build.VERSION.RELEASE;
        deviceModel = deviceType.makeDeviceModel();
        startDate = System.currentTimeMillis();
    }

    /**
     * Reads the kernel's textual address for the named network interface.
     */
    private boolean setMacFromInterface(Context context, String interfaceName) {
        try {

            RandomAccessFile file = new RandomAccessFile(new File("/sys/class/net/" + interfaceName, "address"), "r");
            // Exactly 17 bytes is the length of six two-character groups joined by five colons. A
            // shorter file makes readFully throw, and a missing interface makes the open throw;
            // either way the catch returns false so the next source is tried.
            byte[] mac = new byte[17];
            file.readFully(mac, 0, 17);
            file.close();
            setMacAddress(context, new String(mac));
            ItvLog.d("MAC_ADDRESS", "MAC address " + macAddress + " set successfully from interface " + interfaceName);
            return true;
        } catch (Exception e1) {
            ItvLog.w("MAC_ADDRESS", "MAC address unsuccessfully set from interface " + interfaceName + " " + e1.toString());
            return false;
        }
    }

    /**
     * Base64-encodes the string that Security.Encrypt returns for the uuid and "SHA-1". NO_WRAP
     * keeps the result on one line with no trailing newline. Because this reads uuid, a later
     * setUuid call changes the value returned here.
     */
    public String getDefaultClientCasId() {
        String casId = Base64.encodeToString(Security.Encrypt(uuid, "SHA-1").getBytes(), Base64.NO_WRAP);
        return casId;
    }

    public void setCasId(String casId) {
        clientCasId = casId;
    }

    public String getCasId() {
        return clientCasId;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public String getDevicePlatform() {
        return devicePlatform;
    }

    public String getVersion() {
        return version;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setExternalIp(String externalIp) {
        this.externalIp = externalIp;
    }

    public String getExternalIp() {
        return externalIp;
    }

    public void setExternalPort(String externalPort) {
        this.externalPort = externalPort;
    }

    public String getExternalPort() {
        return externalPort;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Holds only the two identifiers under a "device" object. org.json's putOpt skips null values,
     * so an unset field is left out rather than written as null.
     */
    public JSONObject toSmallJSON(){
        JSONObject result = new JSONObject();
        JSONObject device = new JSONObject();
        try {
            device.putOpt("MACAddress", macAddress);
            device.putOpt("uuid", uuid);
            result.putOpt("device", device);
        } catch (JSONException ignore) {
        }
        return result;
    }

    /**
     * Reuses the object from toSmallJSON and adds the remaining fields to the same nested "device"
     * object. Any field that is still null, such as an unset IP or CAS id, is omitted by putOpt.
     */
    public JSONObject toJSON() {
        JSONObject result = toSmallJSON();
        try {
            JSONObject device = (JSONObject) result.get("device");
            device.putOpt("deviceName", deviceName);
            device.putOpt("deviceType", deviceFollowArgType);
            device.putOpt("deviceBrand", deviceBrand);
            device.putOpt("dhcp", dhcp);
            device.putOpt("devicePlatform", devicePlatform);
            device.putOpt("version", version);
            device.putOpt("platformVersion", platformVersion);
            device.putOpt("IPAddress", ipAddress);
            device.putOpt("deviceModel", deviceModel);
            device.putOpt("externalIp", externalIp);
            device.putOpt("externalPort", externalPort);
            device.putOpt("startDate", startDate);
            device.putOpt("status", status);
            device.putOpt("clientCasId", clientCasId);
            result.putOpt("device", device);
        } catch (JSONException ignore) {
        }

        return result;
    }

    /**
     * Same data as toJSON but under "deviceInfo" with the provisioning key names. platformVersion
     * is sent both as deviceOsVersion and as firmwareVersion, and playerType is always "Android".
     */
    public JSONObject provisionJSON() {
        JSONObject result = toSmallProvisionJSON();
        try {
            JSONObject deviceInfo = (JSONObject) result.get("deviceInfo");
            deviceInfo.putOpt("deviceName", deviceName);
            deviceInfo.putOpt("deviceType", deviceFollowArgType);
            deviceInfo.putOpt("deviceModel", deviceModel);
            deviceInfo.putOpt("deviceBrand", deviceBrand);
            deviceInfo.putOpt("deviceOs", devicePlatform);
            deviceInfo.putOpt("appVersion", version);
            deviceInfo.putOpt("deviceOsVersion", platformVersion);
            deviceInfo.putOpt("ipAddress", ipAddress);
            deviceInfo.putOpt("playerType", "Android");
            deviceInfo.putOpt("firmwareVersion", platformVersion);
            deviceInfo.putOpt("casId", clientCasId);
        } catch (JSONException ignore) {
        }

        return result;
    }

    public JSONObject toSmallProvisionJSON(){
        JSONObject result = new JSONObject();
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.putOpt("mac", macAddress);
            deviceInfo.putOpt("uuid", uuid);
            result.putOpt("deviceInfo", deviceInfo);
        } catch (JSONException ignore) {
        }
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    private boolean setMacFromContext(Context context) {
        try {
            // A missing WifiManager or connection info makes a call here throw, and the catch
            // turns that into the warning and a false return.
            WifiManager wifiMan = (WifiManager) context.getSystemService(
                    Context.WIFI_SERVICE);
            String macAddress = wifiMan.getConnectionInfo().getMacAddress();
            // The 02:00:00:00:00:00 value stands in for a hidden address, so ANDROID_ID is used to
            // derive one instead.
            if (INVALID_MAC.equals(macAddress)) {
                macAddress = generateMac(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }

            if (macAddress != null) {
                setMacAddress(context, macAddress);
                return true;
            }
        } catch (Exception ignore) {
        }

        ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
        return false;
    }

    private boolean setMacFromAndroidId(Context context) {
        String macAddress = generateMac(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        if (macAddress != null) {
            setMacAddress(context, macAddress);
            return true;
        }

        return false;
    }

    /**
     * Persists first and then sets the field. The field is left in colon form here, and the
     * constructor strips it after the chain ends.
     */
    private void setMacAddress(Context context, String macAddress) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(STORED_MAC_KEY, macAddress);
        edit.apply();
        this.macAddress = macAddress;
    }

    private String getStoredMacAddress(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String macAddress = sharedPreferences.getString(STORED_MAC_KEY, null);

        // A stored placeholder is deleted and treated as absent, so the full detection chain runs
        // again.
        if (INVALID_MAC.equals(macAddress)) {
            sharedPreferences.edit().remove(STORED_MAC_KEY).apply();
            macAddress = null;
        }
        return macAddress;
    }

    /**
     * Turns any non-empty string into six colon-separated pairs; a null or empty base returns
     * null. The base is first stretched or trimmed so that at least 12 characters remain.
     */
    private String generateMac(String base) {
        if (base != null && base.length() != 0) {
            String mac = "";
            ItvLog.d(TAG, "base for mac generation " + base);
            int length = base.length();
            // Short bases are doubled 12 / length times. A length of 5 doubles twice to 20
            // characters, and a length of 7 doubles once to 14; the first 12 characters are then
            // used.
            int quarters = 12 / length;
            if (length < 12) {
                for (int i = 0; i < quarters; i++) {
                    base = base + base;
                }
            }
            // This checks the original length, so only bases longer than 12 are cut. They keep
            // their last 12 characters: "0123456789abcdef" becomes "456789abcdef", which yields
            // "45:67:89:ab:cd:ef".
            if (length > 12) {
                base = base.substring(length - 12);
            }

            for (int i = 0; i < 6; i++) {
                mac = mac + ":" + base.substring(2 * i, 2 * (i + 1));
            }
            // Drops the leading colon added before the first pair.
            mac = mac.substring(1);
            ItvLog.d(TAG, "generated mac " + mac);
            return mac;
        } else {
            return null;
        }
    }

    private boolean getVendorMac(Context context) {
        String mac = VendorInfo.getMac(context);
        if (isValidMacAddress(mac)) {
            setMacAddress(context, mac);
            return true;
        }
        return false;
    }

    /**
     * Rejects null, the empty string and the placeholder address. Any other string passes, with no
     * check of its format.
     */
    public static boolean isValidMacAddress(String mac) {
        return !TextUtils.isEmpty(mac) && !INVALID_MAC.equals(mac);
    }
}
