/*
 * Collects device, network and system facts for a monitoring agent and turns version strings, IP
 * addresses and language codes into packed numbers. Most methods are static helpers that read
 * Android system services, Build constants, /proc files or shell command output, and log and fall
 * back to a default value when a lookup fails. Version and address packing share convertToLong, so
 * both place four 8-bit fields with the first part in the highest byte. Several checks choose a
 * legacy or a newer API path by SDK level, and the two paths of a pair can return different value
 * sets. All fields are constants; the one required call order is subscribing to signal strength
 * before unsubscribing with the same listener.
 */
package com.lannebex.vdc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonitorUtils {

    /**
     * Log tag for every method here, derived from the class so it follows a rename.
     */
    private static final String TAG = MonitorUtils.class.getSimpleName();

    /**
     * Divisor that turns the byte counts from ActivityManager.MemoryInfo into kilobytes; integer
     * division drops the remainder, so 1023 bytes count as 0 KB.
     */
    private static final int BYTES_IN_KBYTE = 1024;

    /**
     * Each group accepts 0 to 255 with optional leading zeros, so "010" and "001" match, and the
     * anchors make isIpAddress reject anything around the four octets, such as a port suffix or a
     * hostname.
     */
    private static final String IP_ADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    static final String LOG_DATE_FORMAT = "yyyy-MM-dd:kk:mm:ss.SSS z";

    /**
     * Used in floating-point division by millisecondsToSeconds so the result can be rounded rather
     * than truncated.
     */
    static final long MILLISECONDS_IN_SECOND = 1000;
    /**
     * Ceiling applied by toUnsignedInteger: every negative input and every value above this one is
     * replaced by it.
     */
    static final long MAX_UINT32 = 4294967294L; //0xFFFFFFFE

    /**
     * Chooses how versionToLong places the third version part: APPLICATION shifts it into bits 8
     * to 15, CONFIGURATION ORs it unshifted into the low byte.
     */
    private enum LongEncoding {CONFIGURATION, APPLICATION}

    /**
     * Returned by getMacAddr when no usable interface or hardware address is found, so callers
     * always get a colon-separated string.
     */
    static final String DEFAULT_MAC_ADDRESS = "00:00:00:00:00:00";
    /**
     * Returned by getIpAddress and getIpAddressOld when no address is found or enumeration fails.
     */
    static final String DEFAULT_IP_ADDRESS = "0.0.0.0";

    // private Constructor for utility types that need not to be instantiated.
    private MonitorUtils() {
    }

    /**
     * @param context
     * @return SHA-256 hash of the Android ID, "null" if there is no Android ID
     */
    public static String getDeviceId(Context context) {
            // The ID is read from the secure settings provider on every call; nothing is cached.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // The null check keeps sha256Hash from receiving null and gives callers a fixed
            // placeholder instead.
            return deviceId == null ? "null" : AESCryptoUtils.sha256Hash(deviceId);
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "Failed to generate Hashed device Id error = " + e.getMessage());
            // The fallback returns the raw, unhashed Android ID, so callers can receive either
            // form depending on whether the hash algorithm is available.
            return deviceId;
        }
    }

    public static String getAgentVersion() {
        // The fixed three-part prefix plus the build number from BuildConfig forms a four-part
        // version that getVersionLong can pack; a non-numeric build number makes
        // getAgentVersionLong return 0.
        String agenVerion = "2.7.0." + BuildConfig.JENKINS_BUILD_VERSION;
        Log.d(TAG, "AgentVersion=" + agenVerion);
        return agenVerion;
    }

    public static String getBuildVersion(){
        return BuildConfig.JENKINS_BUILD_VERSION;
    }


    static long getAgentVersionLong() {
        return getVersionLong(getAgentVersion());
    }

    /**
     * The layout depends on how many dots versionName holds: name 1.4 with code 57 gives 1.4.57,
     * putting the code in bits 8 to 15, while name 1.4.2 puts it in the low byte; parts past the
     * fourth are dropped.
     */
    static long getAppVersionLong(Context context) {
        return getVersionLong(getAppVersion(context));
    }

    /**
     * Splits on dots and packs up to four parts through convertToLong; missing parts count as 0,
     * so 3.1 gives (3 << 24) | (1 << 16) = 50397184.
     */
    static long getVersionLong(String version) {
        long value = 0;
        if (!TextUtils.isEmpty(version)) {
            String[] numerics = version.split("\\.");
            try {
                    // A single non-numeric part, such as the third one in 1.2.3b, leaves the whole
                    // result 0 instead of packing the parts that did parse.
                    value = MonitorUtils.convertToLong(new long[]{
                            (numerics.length >= 1) ? Long.parseLong(numerics[0]) : 0,
                            (numerics.length >= 2) ? Long.parseLong(numerics[1]) : 0,
                            (numerics.length >= 3) ? Long.parseLong(numerics[2]) : 0,
                            (numerics.length >= 4) ? Long.parseLong(numerics[3]) : 0
                    });
            } catch (NumberFormatException exp) {
                Log.e(TAG, "Can't detect numeric parent agent version - wrong format", exp);
            }
        }
        return value;
    }

    /**
     * Returns only versionName, without the version code, and "" when the package lookup throws.
     */
    public static String getAppVersionName(Context context){
            String strAppVersion = "";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                strAppVersion = packageInfo.versionName;
            } catch (Exception e) {
                Log.e(TAG, "getAppVersion() Error get app version", e);
            }
        return strAppVersion;
    }

    public static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        // Returned when the package lookup fails; getVersionLong turns it into 0.
        String strAppVersion = "0";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // The int cast keeps only the low 32 bits of the long version code before it is
            // appended after a dot, giving strings like 1.4.57 for name 1.4 and code 57.
            strAppVersion = packageInfo.versionName + '.' +
                    ((int) (PackageInfoCompat.getLongVersionCode(packageInfo) & (Integer.MAX_VALUE * 2 + 1)));
        } catch (PackageManager.NameNotFoundException exp) {
            Log.e(TAG, "Can't detect parent app version", exp);
        }
        Log.d(TAG, "AppVersion=" + strAppVersion);
        return strAppVersion;
    }

    /**
     * @param audioLanguage
     * @return packed two-letter and three-letter audio language codes
     */
    static long[] parseLanguage(String audioLanguage) {
        // Strings shorter than two characters, null included, fall back to the undetermined codes
        // "un" and "und" and report the bad input through MonitorLog.
        if (TextUtils.isEmpty(audioLanguage) || (audioLanguage.length() < 2)) {
            long[] language = new long[2];
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "audioLanguage:" + audioLanguage);
            // Characters are packed low byte first, so "un" becomes 'u' | ('n' << 8) = 0x6E75.
            language[0] = Character.codePointAt("un", 0) |
                    (Character.codePointAt("un", 1) << 8);
            language[1] = Character.codePointAt("und", 0) |
                    (Character.codePointAt("und", 1) << 8) |
                    (Character.codePointAt("und", 2) << 16);
            return language;
        } else if (audioLanguage.length() == 2) {
            // A two-letter code fills only the first slot and leaves the three-letter slot 0, so
            // "en" gives {0x6E65, 0}.
            long[] language = new long[2];
            language[0] = Character.codePointAt(audioLanguage, 0) |
                    (Character.codePointAt(audioLanguage, 1) << 8);
            language[1] = 0;
            return language;
        } else {
            // With three or more characters both slots are filled from the leading characters, so
            // "eng" gives {0x6E65, 0x676E65}; characters after the third are ignored.
            long[] language = new long[2];
            language[0] = Character.codePointAt(audioLanguage, 0) |
                    (Character.codePointAt(audioLanguage, 1) << 8);
            language[1] = (Character.codePointAt(audioLanguage, 0) |
                    (Character.codePointAt(audioLanguage, 1) << 8)) |
                    (Character.codePointAt(audioLanguage, 2) << 16);
            return language;
        }
    }

    static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The context is not used; the lookup goes straight to getMacAddr.
     */
    static String getMacAddress(Context context) {
        return MonitorUtils.getMacAddr();
    }

    /**
     * Picks the first interface, in the order the platform lists them, that is up, not loopback
     * and not named dummy0.
     */
    static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the first matching interface is examined: if it has no hardware address the
                // default is returned rather than trying later interfaces.
                if (nif.isUp() && !nif.getName().equalsIgnoreCase("dummy0") && !nif.isLoopback()) {

                    Log.d(TAG, "NIF is up");

                    Log.d(TAG, nif.getName());
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return DEFAULT_MAC_ADDRESS;
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X prints each signed byte as two unsigned hex digits, so a byte with
                        // the top bit set still shows as two digits; the trailing colon after the
                        // last byte is removed below.
                        res1.append(String.format("%02X:", b));
                    }

                    // For an empty hardware address the builder stays empty and an empty string is
                    // returned.
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (SocketException exp) {
            Log.e(TAG, "Can't get MAC address", exp);
        }

        return DEFAULT_MAC_ADDRESS;
    }


    /**
     * @param context
     * @return last non-loopback local IP address found
     */
    static String getIpAddressOld(Context context) {
        // Walks every interface and every address without stopping, so the value returned is the
        // last non-loopback one seen, IPv4 or IPv6.
        String ipAddress = DEFAULT_IP_ADDRESS;
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
            List<NetworkInterface> interfaceslist = Collections.list(interfaces);
            InetAddress inetAddress;
            for (Iterator<NetworkInterface> iiterator = interfaceslist.iterator(); iiterator.hasNext(); ) {
                NetworkInterface networkInterface = iiterator.next();
                Enumeration<InetAddress> iNetAddress = networkInterface.getInetAddresses();
                List<InetAddress> addresslist = Collections.list(iNetAddress);
                for (Iterator<InetAddress> aAddresslist = addresslist.iterator(); aAddresslist.hasNext(); ) {
                    inetAddress = aAddresslist.next();
                    if (!inetAddress.isLoopbackAddress()) {
                        // Upper-casing with Locale.US keeps IPv6 hex letters independent of the
                        // device locale.
                        ipAddress = inetAddress.getHostAddress().toUpperCase(Locale.US);
                        if (!(inetAddress instanceof Inet4Address)) {
                            // An IPv6 address without a '%' zone suffix keeps its full form; with
                            // one, FE80::1%WLAN0 becomes FE80::1.
                            int delim = ipAddress.indexOf('%');
                            // drop ip6 zone suffix
                            if (delim >= 0) {
                                ipAddress = ipAddress.substring(0, delim);
                            } else {
                                continue;
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
            // A failure keeps whatever address was found before it, or the default if none was.
            Log.e(TAG, "Can't detect ip address", exp);
        }
        return ipAddress;
    }

    /***
     * @return first non-loopback IPv4 address
     *****/
    public static String getIpAddress( ) {
        // Stops at the first match and skips IPv6, so the result depends on the order in which the
        // platform lists interfaces and addresses.
        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception exp) {
            Log.e(TAG, "IP Address detection error", exp);
        }

        return DEFAULT_IP_ADDRESS;
    }

    /**
     * @param context
     * @return Wi-Fi network mask in dotted notation
     */
    static String getNetMask(Context context) {
        // DhcpInfo describes the Wi-Fi DHCP lease, so the mask comes from Wi-Fi and not from
        // mobile data.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp_info = wifiManager.getDhcpInfo();

        // The low byte of the stored int is printed first; the right shifts can sign-extend, which
        // the & 0xff steps undo. Netmask 0x00FFFFFF yields bytes FF, FF, FF, 00 and the text
        // 255.255.255.0.
        int netMask2 = dhcp_info.netmask;
        int netMask1 = (dhcp_info.netmask >> 8);
        int netMask0 = (dhcp_info.netmask >> 16);
        int netMask = (dhcp_info.netmask >> 24);

        netMask0 = netMask0 & 0xff;
        netMask1 = netMask1 & 0xff;
        netMask2 = netMask2 & 0xff;
        netMask = netMask & 0xff;

        String formattedNetMask = String.format(Locale.US, "%d.%d.%d.%d", netMask2, netMask1, netMask0, netMask);
        return formattedNetMask;
    }

    /**
     * @param ipAddress
     * @return IPv4 address packed into a long, first octet in the highest byte
     */
    static long ipAddressToLong(String ipAddress) {
        long value = 0;
        if (!TextUtils.isEmpty(ipAddress)) {
            String[] addressParts = ipAddress.split("\\.");
            if (4 == addressParts.length) {
                try {
                       value = MonitorUtils.convertToLong(new long[]{
                                Long.parseLong(addressParts[0]),
                                Long.parseLong(addressParts[1]),
                                Long.parseLong(addressParts[2]),
                                Long.parseLong(addressParts[3])
                        });

                } catch (NumberFormatException exp) {
                    Log.e(TAG, "Error while converting ip address to int", exp);
                }
            }
        }
        return value;
    }

    /**
     * @param ipAddress
     * @return resolved IPv4 address packed into a long, first octet in the highest byte
     */
    static long getIpAddress(String ipAddress) {
        long value = 0;
        try {
            // getByName accepts both literal addresses and hostnames; a hostname starts a blocking
            // name lookup, and an IPv6 result packs to 0 because its text has no four
            // dot-separated parts.
            InetAddress address = InetAddress.getByName(ipAddress);
            value = MonitorUtils.ipAddressToLong(address.getHostAddress());
        } catch (UnknownHostException e) {
            Log.e(TAG, "Can not get domain from ip address");
        }

        return value;
    }

    /**
     * @param portNumber
     * @return port number as long, 0 if it is empty or not numeric
     */
    static long portToLong(String portNumber) {
        // No range check is made, so "70000" and "-1" come back unchanged; only empty or
        // non-numeric text yields 0.
        long value = 0;
        if (!TextUtils.isEmpty(portNumber)) {
            try {
                value = Long.parseLong(portNumber);
            } catch (NumberFormatException exp) {
                Log.e(TAG, "Error while converting ip address to int", exp);
            }
        }
        return value;
    }

    /**
     * @param configurationVersion
     * @return configuration version (if version contains letter it covers '0x00')
     */
    static long configurationVersionToLong(String configurationVersion) {
        return versionToLong(configurationVersion, LongEncoding.CONFIGURATION);
    }

    /**
     * @param applicationVersion
     * @return application version
     */
    static long versionToLong(String applicationVersion) {
        return versionToLong(applicationVersion, LongEncoding.APPLICATION);
    }

    /**
     * @param version
     * @param encoding
     * @return version (if version contains letter it covers '0x00')
     */
    private static long versionToLong(String version, LongEncoding encoding) {
        // Each part is parsed on its own, so a bad part is logged and skipped while the others
        // still contribute; for APPLICATION, 1.2b.3 gives 0x01000300.
        long value = 0;
        if (!TextUtils.isEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length > 0) {
                try {
                    value = Long.parseLong(split[0]) << 24;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Can't get version major", e);
                }

                if (2 <= split.length) {
                    try {
                        value |= Long.parseLong(split[1]) << 16;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Can't get version minor", e);
                    }
                }

                if (3 <= split.length) {
                    try {
                        value |= encoding.equals(LongEncoding.APPLICATION) ?
                                Long.parseLong(split[2]) << 8 : Long.parseLong(split[2]);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Can't get version build_number", e);
                    }
                }

                if (4 <= split.length) {
                    try {
                        value |= Long.parseLong(split[3]);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Can't get version patch", e);
                    }
                }
            }
        }
        return value;
    }

    /**
     * @param octets
     * @return octets packed into a long, first octet in the highest byte; each keeps only its low
     * eight bits, so a larger value cannot spill into its neighbour
     */
    static long convertToLong(long[] octets) {
        // Null or empty input gives 0; entries past the fourth are ignored and a shorter array
        // leaves the lower bytes 0, so {10, 0, 0, 1} gives 0x0A000001.
        long value = 0;
        if ((null != octets) && (0 < octets.length)) {
            value = (octets[0] & 0xFF) << 24;
            if (2 <= octets.length)
                value |= (octets[1] & 0xFF) << 16;
            if (3 <= octets.length)
                value |= (octets[2] & 0xFF) << 8;
            if (4 <= octets.length)
                value |= octets[3] & 0xFF;
        }
        return value;
    }

    /**
     * A Java version of the 32-bit Fowler/Noll/Vo hash algorithm
     *
     * @param s
     * @return A Java version of the 32-bit Fowler/Noll/Vo hash algorithm
     */
    static long getFNVHashByModule(String s) {
        // The standard 32-bit FNV offset basis and prime; each step XORs in one UTF-16 char before
        // multiplying, the FNV-1a order.
        final long Base = 0x811c9dc5L;
        final long Prime = 0x01000193;
        long hash = Base;

        // s must not be null, as its length is read without a check; an empty string returns the
        // offset basis 2166136261 unchanged.
        int strLen = s.length();
        // Masking to 32 bits before and after the multiply keeps each product below 2^57, so the
        // long never overflows and the hash stays within 0 to 2^32 - 1.
        for (int i = 0; i < strLen; i++)
            hash = ((hash ^ (long) s.charAt(i)) & 0xFFFFFFFFL) * Prime & 0xFFFFFFFFL;
        return Math.abs(hash);
    }

    /**
     * totalMem exists only from API level 16, so reading it sits in this nested class behind
     * TargetApi and SuppressLint, and getUsedMemory calls it only after its own SDK check.
     */
    static class MemoryInfoNewApiWrapper {
        @TargetApi(16)
        @SuppressLint("NewApi")
        static long getTotalMemory(ActivityManager.MemoryInfo memoryInfo) {
            return memoryInfo.totalMem;
        }
    }

    /***
     * @return available system memory in KB
     ***/
    static long getFreeMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long memoryKb = mi.availMem / BYTES_IN_KBYTE;

        return memoryKb;
    }


    /***
     * @return used system memory in KB
     ***/
    static long getUsedMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long memoryKb = 0;
        // Below Jelly Bean the total is not read and the method reports 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Used memory is total minus available; 3,000,000,000 total and 1,000,000,000
            // available bytes give 1953125 KB.
            memoryKb = (MemoryInfoNewApiWrapper.getTotalMemory(mi) - mi.availMem) / BYTES_IN_KBYTE;
        }
        return memoryKb;
    }

    /***
     * @return the milliseconds since boot, not counting time spent in deep sleep.
     ****/
    static long getDeviceUptime() {
        return SystemClock.uptimeMillis();
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns a fraction between 0 and 1, not a percentage, and blocks the calling thread for
     * about 360 ms while sampling.
     */
    static float readCpuUsage() {
        float cpuUsage = 0f;
        RandomAccessFile reader = null;
        try {
            String load;
            // From Android O on, the method returns 0 without reading /proc/stat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return cpuUsage;
            } else {
                reader = new RandomAccessFile("/proc/stat", "r");
                load = reader.readLine();
                // The "cpu" line starts with two spaces, so splitting on one space leaves an empty
                // token at index 1. user is at index 2, and idle is at index 5. The busy sum is
                // user, nice, system, iowait, irq and softirq.
                String[] toks = load.split(" ");
                long idle1 = Long.parseLong(toks[5]);
                long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                        + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

                // Two readings are needed because /proc/stat holds counters accumulated since
                // boot; only their difference across the pause reflects recent load.
                SystemClock.sleep(360);

                // Seeking back to the start makes the second readLine return the refreshed first
                // line instead of the next CPU line.
                reader.seek(0);
                load = reader.readLine();
                toks = load.split(" ");

                long idle2 = Long.parseLong(toks[5]);
                long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                        + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

                // Busy delta over total delta: busy rising by 90 and idle by 270 gives 90 / 360 =
                // 0.25; if neither counter moves, the float division yields NaN.
                cpuUsage = (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

                return cpuUsage;
            }
        } catch (IOException exp) {
            Log.e(TAG, "Can't get CPU load", exp);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                    Log.e(TAG, "failed to close file ", exp);
                }
            }

        }
        // Reached only after a caught IOException.
        return 0f;
    }

    /***
     * @return array ( 1 minute, 5 minute, 15 minute)
     */
    static double[] readCpuLoadAverage() {
        // Entries that could not be parsed stay 0.0, and the array is returned even after a
        // failure, possibly partly filled.
        final double[] avg = {0.0, 0.0, 0.0};
        BufferedReader reader = null;
        Process process = null;
        try {
            String load;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The uptime output is cut after the last ':' plus one space, so "load average:
                // 0.52, 0.58, 0.59" leaves "0.52, 0.58, 0.59"; parseDouble ignores the leading
                // space of the later entries.
                process = Runtime.getRuntime().exec("uptime");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                load = reader.readLine();
                if (load == null) return avg;
                String uptime = load.substring(load.lastIndexOf(':') + 2);
                String[] faverage = uptime.split(",");
                avg[0] = Double.parseDouble(faverage[0]);
                avg[1] = Double.parseDouble(faverage[1]);
                avg[2] = Double.parseDouble(faverage[2]);
            } else {
                // Before O, the first three space-separated fields of /proc/loadavg are the 1, 5
                // and 15 minute averages.
                reader = new BufferedReader(new FileReader("/proc/loadavg"));
                load = reader.readLine();
                String[] faverage = load.split(" ");
                avg[0] = Double.parseDouble(faverage[0]);
                avg[1] = Double.parseDouble(faverage[1]);
                avg[2] = Double.parseDouble(faverage[2]);
            }
        } catch (Exception exp) {
            Log.e(TAG, "Can't get CPU load average (1/5/10 min)", exp);
        } finally {
            // The reader is closed and the child process destroyed on every exit path, so neither
            // outlives the call.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception exp) {
                Log.e(TAG, "failed to close file ", exp);
            }
        }
        return avg;
    }


    /**
     * @return idle value of the CPU
     */
    static long readCpuIdle() {
        BufferedReader reader = null;
        Process process = null;
        try {
            long idle =0;
            // The branches return different kinds of value: on O and later a figure parsed from
            // the top summary line, before O the cumulative idle counter from /proc/stat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                process = Runtime.getRuntime().exec("top -n 1");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine() ) != null) {
                    // the idle value is taken from the fifth '%'-separated part of the summary line
                    if (line.contains("%idle")) {
                        String cpuSplit[] = line.split("%");
                        String regex = "[^0-9]";
                        // Every non-digit character is removed before parsing, so surrounding
                        // spaces and labels do not stop parseLong.
                        idle = Long.parseLong(cpuSplit[4].replaceAll(regex,""));
                        // If no line contains %idle, the loop ends with idle still 0.
                        break;
                    }
                }
            } else {
                reader = new BufferedReader(new FileReader("/proc/stat"));
                String load = reader.readLine();
                String[] toks = load.split(" ");
                // Counting the empty token left by the line's double space, token 5 of the "cpu"
                // line is the idle field.
                idle = Long.parseLong(toks[5]);
            }
            return idle;
        }
        catch (IOException exp) {
            Log.e(TAG, "Can't get CPU idle", exp);
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception exp) {
                Log.e(TAG, "failed to close file ", exp);
            }
        }
        // Reached only after a caught IOException.
        return 0;
    }

    static NetStat getNetStat(){
        // The wifi fields take the device-wide totals, which include mobile traffic, while the
        // wwan fields take the mobile-only counters; all are cumulative, and multicast counts are
        // always set to 0.
        NetStat netStat = new NetStat();
        //  To check for data traffic use:
        //  getTotalTxPackets(), getTotalRxPackets(), getTotalTxBytes() and getTotalRxBytes()
        netStat.wifiUnicastPacketsTx = TrafficStats.getTotalTxPackets();
        netStat.wifiMulticastPacketsTx = 0;
        netStat.wifiBytesTx = TrafficStats.getTotalTxBytes();

        netStat.wifiUnicastPacketsRx = TrafficStats.getTotalRxPackets();
        netStat.wifiMulticastPacketsRx = 0;
        netStat.wifiBytesRx   = TrafficStats.getTotalRxBytes();

        netStat.wwanUnicastPacketsTx = TrafficStats.getMobileTxPackets();
        netStat.wwanMulticastPacketsTx = 0;
        netStat.wwanBytesTx = TrafficStats.getMobileTxBytes();

        netStat.wwanUnicastPacketsRx = TrafficStats.getMobileRxPackets();
        netStat.wwanMulticastPacketsRx = 0;
        netStat.wwanBytesRx = TrafficStats.getMobileRxBytes();

        return netStat;
    }

    /**
     * getting last known location
     * @return location*/
    static Location getBestLastKnownLocation(Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location lastGPSLocation = getLocationByProvider (locationManager,LocationManager.GPS_PROVIDER);
        Location lastNetLocation = getLocationByProvider(locationManager, LocationManager.NETWORK_PROVIDER);
        Location finalLocation = null;

        // If both providers give nothing, null is returned; when both exist, the fix with the
        // later getTime wins, and an exact tie goes to the network fix.
        if (lastGPSLocation == null) {
            Log.d(TAG, "No GPS Location available");
            finalLocation = lastNetLocation;
        }
        else if (lastNetLocation == null) {
            Log.d(TAG, "No Network Location available");
            finalLocation = lastGPSLocation;
        }
        else if (lastGPSLocation.getTime() > lastNetLocation.getTime()) {
            Log.d(TAG, "Both are old, returning gps(newer)");
            finalLocation = lastGPSLocation;
        } else {
            Log.d(TAG, "Both are old, returning network(newer)");
            finalLocation = lastNetLocation;
        }
        return finalLocation;
    }

    private static Location getLocationByProvider(LocationManager locationManager, String provider){
        Location location = null;
        try {
            // A disabled provider is skipped; a missing location permission raises
            // SecurityException, which is logged and turned into null, as is an unknown provider.
            if (locationManager.isProviderEnabled(provider))
                location = locationManager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot access Provider " + provider, e);
        }
        return location;
    }


    /**
     * @param manifestLocation
     * @return true if the File in the local file system;
     * otherwise possible situation assets file or http
     */
    static boolean isLocalFile(String manifestLocation){
        return !(TextUtils.isEmpty(manifestLocation)) && ((manifestLocation.toLowerCase(Locale.US).startsWith("file")) ||
                (manifestLocation.toLowerCase(Locale.US).startsWith("android.resource")));
    }


    /**
     * Longitudinal redundancy check over 4-character blocks of the string.
     *
     * @param data
     * @return 32-bit LRC value, -1 for empty data
     */
    static long calculateLRC(String data) {
        long lrc = -1;
        if (!TextUtils.isEmpty(data)) {
            int LrcBlockSize = 4;
            // lrcBlocks is the length rounded down to a multiple of four, plus one when there is a
            // remainder; stepping i by four from 0 then visits every block, the last one
            // zero-padded. For length 5 it is 5, and i takes 0 and 4.
            long lrcBlocks = (data.length() / LrcBlockSize) * LrcBlockSize + (((data.length() % LrcBlockSize) > 0) ? 1 : 0);
            for (int i = 0; i < lrcBlocks; i = i + LrcBlockSize) {
                long b0 = (i < data.length()) ? data.charAt(i) : 0;
                long b1 = (i + 1 < data.length()) ? data.charAt(i + 1) : 0;
                long b2 = (i + 2 < data.length()) ? data.charAt(i + 2) : 0;
                long b3 = (i + 3 < data.length()) ? data.charAt(i + 3) : 0;
                // Each block is packed with its first char in the top byte; chars above 0xFF are
                // not masked and overlap the neighbouring byte.
                long b4 = (b3 | b2 << 8 | b1 << 16 | b0 << 24);
                // The sum starts at -1, not 0, and is cut back to 32 bits after every block.
                lrc += b4;
                lrc &= 0xFFFFFFFFL;
            }
            // XOR with all ones and then adding 1 is the 32-bit two's-complement negation of the
            // sum: for "A" the block is 0x41000000, the sum is 0x40FFFFFF and the result is
            // 0xBF000001.
            lrc = lrc ^ 0xFFFFFFFFL;
            lrc = (lrc + 1) & 0xFFFFFFFFL;
        }
        return lrc;
    }

    /**
     * @return active network type or NULL */
    private static Integer getConnectionSystemTypeLegacy (Context context) {
        // The result is a legacy ConnectivityManager TYPE_ constant, while the API 23 path returns
        // a transport constant, so the value set callers see depends on the SDK level.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) ? connectivityManager.getActiveNetworkInfo().getType() : null;
    }

    @TargetApi(23)
    @SuppressLint("NewApi")
    private static Integer getConnectionSystemTypeV23 (Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork needs API 23, hence the annotations; when capabilities are null the
        // method returns null.
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (capabilities != null) {
            // Heartbeat.ConnectionTypeV23 is scanned in order, so its order decides which
            // transport is reported when the network has several.
            for (int type = 0; type < Heartbeat.ConnectionTypeV23.length; type++) {
                if (capabilities.hasTransport(Heartbeat.ConnectionTypeV23[type])) {
                    return Heartbeat.ConnectionTypeV23[type];
                }
            }
        }
        return null;
    }
    
    static Integer getConnectionSystemType(Context context) {
        // Below API 23 the legacy NetworkInfo path is used.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ?
                getConnectionSystemTypeLegacy(context) : getConnectionSystemTypeV23(context);
    }

    /**
     * Return connection subtype
     * @return connectionSubType or NULL */
    static Integer getConnectionSubType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the NetworkInfo API at every SDK level, and returns null when there is no
        // ConnectivityManager or no active network.
        return (cm != null && cm.getActiveNetworkInfo() != null) ? cm.getActiveNetworkInfo().getSubtype() : null;
    }



    static boolean isBluetoothEnable() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter reports false.
        return (bta != null) ? bta.isEnabled() : false;
    }

    static int getWiFiConnectionSpeed(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns the RSSI of the current Wi-Fi connection in dBm, not a link speed.
        return wifiManager.getConnectionInfo().getRssi();
    }

    /**
     * The listener keeps receiving signal-strength callbacks until unsubscribeMobileSignalStrength
     * is called with the same instance.
     */
    static void subscribeMobileSignalStrength(Context context, PhoneStateListener phoneStateListener) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    static void unsubscribeMobileSignalStrength(Context context, PhoneStateListener phoneStateListener) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 0 is the value of PhoneStateListener.LISTEN_NONE, which stops all callbacks for this
        // listener.
        int LISTEN_NONE = 0x00000000;
        telephonyManager.listen(phoneStateListener, LISTEN_NONE);
    }

    private static boolean isWiFiLegacy(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        // The active network must be both connected and of Wi-Fi type; a Wi-Fi network that is
        // still connecting gives false.
        return (mWifi != null && mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private static boolean isWiFiV23(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
    }

    static boolean isWiFi(Context context) {
        // The paths test different things: the legacy one also requires a connected network, the
        // API 23 one only a Wi-Fi transport on the active network.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? isWiFiLegacy(context) : isWiFiV23(context);
    }

    /**
     * Return connection Online status
     * @return true if the active network is connected or connecting */
    private static boolean isOnlineLegacy(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Unlike isWiFiLegacy, a network that is still connecting counts as online.
        return (activeNetwork != null) ? activeNetwork.isConnectedOrConnecting() : false;
    }

    @TargetApi(21)
    @SuppressLint("NewApi")
    private static boolean isOnlineV21() {
        // From API 21 the answer comes from the agent singleton's isNetworkAvailable, and isOnline
        // ignores its context on that path.
        return MonitorAgent.getInstance().isNetworkAvailable();
    }

    static boolean isOnline(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                ? isOnlineLegacy(context) : isOnlineV21();
    }


    static boolean isIpAddress(String url) {
        Pattern pattern;
        Matcher matcher;
        boolean isIpUrl = false;

        if ((url != null) && (url.length() > 0)) {
            pattern = Pattern.compile(IP_ADDRESS_PATTERN);
            matcher = pattern.matcher(url);
            isIpUrl = matcher.matches();
        }

        return isIpUrl;
    }

    /***
     * @param url
     * @return url encoded with UTF-8, with space, '-', '_', '.' and '*' percent-encoded
     * @throws UnsupportedEncodingException
     *****/
    static String urlEncode(String url) throws UnsupportedEncodingException {
        // URLEncoder uses form encoding, which turns spaces into '+' and leaves -, _, . and *
        // alone; the replacements change those. A '+' in the input is already %2B, so only spaces
        // become %20: "a b-c.txt" gives a%20b%2Dc%2Etxt. Null or empty input is returned
        // unchanged.
        return TextUtils.isEmpty(url)? url: URLEncoder.encode(url, "UTF-8")
                .replaceAll("\\+", "%20")
                .replaceAll("-", "%2D")
                .replaceAll("_", "%5F")
                .replaceAll("\\.", "%2E")
                .replaceAll("\\*", "%2A");

    }

    static long millisecondsToSeconds(long milliseconds){
        // Rounds half up after floating-point division: 1499 ms gives 1 and 1500 ms gives 2.
        return Math.round((double)milliseconds / MILLISECONDS_IN_SECOND);
    }

    static long getNetMaskLongSum(long connectionNetworkMask) {
        long netMaskCount = 0;
        while (0 < connectionNetworkMask) {
            connectionNetworkMask &= (connectionNetworkMask - 1);
            netMaskCount++;
        }
        return netMaskCount;
    }

    static long toUnsignedInteger(long value) {
        // Negative values are not read as wrapped unsigned numbers; like values above the ceiling
        // they become MAX_UINT32, so -1 gives 4294967294 while 5 stays 5.
        if ((value < 0) || (value > MAX_UINT32)) {
                value = MAX_UINT32;
        }
        return value;
    }

}
