/*
 * Collects device telemetry (uptime and address, volume, headset and battery status, network type
 * and signal, CPU load, memory, traffic and location) and turns each reading into a coded event
 * added to the shared EventQueue. Each update method reads values through MonitorUtils and the
 * other helpers and scales them to longs. It tags every event with the four registers from
 * getRegisters, which come from the attached Stream when there is one. Device status and traffic
 * keep the previous reading in fields, so later calls can skip unchanged status or report deltas.
 * Mobile signal and device status arrive through listener callbacks, so their events are queued
 * whenever those callbacks fire.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

final class Heartbeat {
    private static final String TAG = Heartbeat.class.getSimpleName();

    /**
     * Offset added to a negative latitude after scaling by 1E7. It equals 360 * 1E7, so -33.5
     * becomes -335000000 + 3600000000 = 3265000000, and even -90 stays non-negative.
     */
    private static final long MAX_LATITUDE = 3600000000L;
    /**
     * Same offset for longitude: -73.5 scales to -735000000 and is reported as 2865000000.
     */
    private static final long MAX_LONGITUDE = 3600000000L;

    private Configuration configuration;
    private Context context;
    /**
     * Stays null when the heartbeat is built from a configuration alone; getRegisters then falls
     * back to default registers.
     */
    private Stream stream = null;

    /**
     * Traffic counters from the previous networkStatsUpdate. It is null until the first call,
     * which only records this baseline.
     */
    private NetStat lastNetStat;
    /**
     * The -1 in these three fields marks "not yet read", so the first device status callback
     * always queues an event.
     */
    private int lastHeadsetPluggedStatus = -1;
    private int lastBatteryLevel = -1;
    private int lastVolumeLevel = -1;

    /**
     * These values equal the SignalType system ids of GSM, SCDMA and WLAN, and match
     * TelephonyManager's constants of the same names.
     */
    public static final int NETWORK_TYPE_GSM = 16;
    public static final int NETWORK_TYPE_TD_SCDMA = 17;
    public static final int NETWORK_TYPE_IWLAN = 18;

    /**
     * Maps a mobile network subtype (systemId) to the signal-type code sent in the network event
     * (appId). For example, subtype 13 matches LTE and yields 5, CDMA and SCDMA both yield 2, and
     * a subtype with no entry yields UNKNOWN's -1.
     */
    private enum SignalType {
        UNKNOWN(0, -1),
        WIFI(0),
        WWAN(1),
        CDMA(4, 2),
        SCDMA(17, 2),   // TD-SCDMA has the same signal value as CDMA
        EDGE(2, 3),
        GPRS(1, 4),
        LTE(13, 5),
        HSDPA(8, 6),
        HSUPA(9, 7),
        HRPD(14, 8),
        UMTS(3, 9),
        EVD_0(5, 10),   // EVDO_0(5, 10) == EVDO_REV_0
        EVD_A(6, 11),   // EVDO_A(6, 11) == EVDO_REV_A
        EVD_B(12, 12),  // EVDO_B(12, 12)== EVDO_REV_B
        RTT(7, 13),
        HSPA(10, 14),
        HSPAP(15, 15),
        IDEN(11, 16),
        GSM(16, 18),
        WLAN(18, 19);

        private final int appId;
        /**
         * The one-argument constructor leaves this at Integer.MAX_VALUE, so getSignalTypeId never
         * matches WIFI or WWAN. WIFI is used directly through its appId.
         */
        private int systemId = Integer.MAX_VALUE;

        SignalType(int appId) {
            this.appId = appId;
        }

        SignalType(int systemId, int appId) {
            this(appId);
            this.systemId = systemId;
        }

        public int getAppId() {
            return appId;
        }

        /**
         * Scans in declaration order and returns the appId of the first entry whose systemId
         * equals the argument, or -1 when none does. System id 0 also gives -1, because UNKNOWN
         * has systemId 0 and comes first.
         */
        public static int getSignalTypeId(int systemId) {

            SignalType outputVal = UNKNOWN;
            final SignalType[] allTypes = SignalType.values();
            for (SignalType type : allTypes) {
                if (type.systemId == systemId) {
                    outputVal = type;
                    break;
                }
            }
            return outputVal.getAppId();
        }
    }

    /**
     * Maps ConnectivityManager network types to codes 1000 to 1005 for devices below API 23. For
     * example, TYPE_MOBILE becomes 1004, and an unmatched type becomes OTHER's 1005.
     */
    private enum ConnectionType {
        WIFI(ConnectivityManager.TYPE_WIFI, 1000),
        WIMAX(ConnectivityManager.TYPE_WIMAX, 1001),
        BLUETOOTH(ConnectivityManager.TYPE_BLUETOOTH, 1002),
        ETHERNET(ConnectivityManager.TYPE_ETHERNET, 1003),
        MOBILE(ConnectivityManager.TYPE_MOBILE, 1004),
        OTHER(-1, 1005);

        private final int systemId;
        private final int appId;

        ConnectionType(int systemId, int appId) {
            this.systemId = systemId;
            this.appId = appId;
        }

        public int getAppId() {
            return appId;
        }

        /**
         * Uses the same first-match scan as SignalType.getSignalTypeId, with OTHER as the
         * fallback. OTHER's systemId of -1 also matches a -1 argument directly.
         */
        public static int getConnectionTypeId(int systemId) {

            ConnectionType outputVal = OTHER;
            final ConnectionType[] allTypes = ConnectionType.values();
            for (ConnectionType type : allTypes) {
                if (type.systemId == systemId) {
                    outputVal = type;
                    break;
                }
            }
            return outputVal.getAppId();
        }
    }

    /**
     * Each entry equals its own index, so a lookup in this table returns the index unchanged.
     */
    public static int[] ConnectionTypeV23 = new int[]{
            0,   /*CONNECTION_TYPE_UNKNOWN*/
            1,   /*CONNECTION_TYPE_GPRS*/
            2,   /*CONNECTION_TYPE_EDGE*/
            3,   /*CONNECTION_TYPE_UMTS*/
            4,   /*CONNECTION_TYPE_CDMA*/
            5,   /*CONNECTION_TYPE_EVD0 */
            6    /*CONNECTION_TYPE_EVDA*/
    };

    /**
     * Builds a heartbeat without a stream, so every event carries the default registers from
     * getRegisters.
     */
    public Heartbeat(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    /**
     * Builds a heartbeat bound to a stream; the configuration comes from the stream, and events
     * carry the stream's registers.
     */
    public Heartbeat(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
        this.configuration = stream.configuration;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * With fullUpdate set, queues event 82 with uptime divided by 1000, the IPv4 address, the
     * netmask and the value getNetMaskLongSum derives from it, then a forced device status event
     * and a network info event. Otherwise it queues only event 70, with no data values.
     */
    void heartbeatUpdate(Context context, boolean fullUpdate) {
        MonitorLog.info(context, configuration, "start heartbeat");

        final long deviceUpTime = MonitorUtils.getDeviceUptime() / 1000;
        final long address = MonitorUtils.ipAddressToLong(
                configuration.is("ip_address_active")
                ? MonitorUtils.getIpAddress() : "0.0.0.0");
        final long netmask = MonitorUtils.ipAddressToLong(
                MonitorUtils.getNetMask(context));
        final long prefixLength = MonitorUtils.getNetMaskLongSum(netmask);

        if (fullUpdate) {
            EventQueue.getInstance().add(EventsFactory.create(context, configuration,
                    82, System.currentTimeMillis(),
                    new long[]{deviceUpTime, address, netmask, prefixLength},
                    getRegisters()));
            // Passing true as forceLog queues the device status event even when nothing changed
            // since the last reading.
            addDeviceStatusEvent(context, true);

            addNetworkInfoEvent(context);
        } else {
            EventQueue.getInstance().add(EventsFactory.create(context, configuration,
                    70, System.currentTimeMillis(), null,
                    getRegisters()));
        }
    }

    /**
     * Queues event 418 with the connection type, the absolute signal value and the signal-type
     * code. Nothing is queued when the system connection type is null.
     */
    void addNetworkInfoEvent(final Context context) {
        final Integer systemType = MonitorUtils.getConnectionSystemType(context);
        if (systemType == null) {
            return;
        }
        final int connectionId;
        // From API 23 the raw system type is sent unchanged; older versions map it to the
        // 1000-series ConnectionType codes.
        if (Build.VERSION.SDK_INT >= 23) {
            connectionId = systemType;
        } else {
            connectionId = ConnectionType.getConnectionTypeId(systemType);
        }
        if (MonitorUtils.isWiFi(context)) {
            // On Wi-Fi the value from getWiFiConnectionSpeed is sent as the signal value, together
            // with WIFI's signal-type code 0.
            final int signalStrength = MonitorUtils.getWiFiConnectionSpeed(context);
            EventQueue.getInstance().add(EventsFactory.create(context, configuration,
                    418,
                    System.currentTimeMillis(),
                    new long[]{connectionId, Math.abs(signalStrength), SignalType.WIFI.getAppId()},
                    getRegisters()));
        } else {
            // On mobile the reading arrives later through a PhoneStateListener. The listener
            // removes itself after its callback, and the flag keeps it to one event even if a
            // second callback arrives first.
            MonitorUtils.subscribeMobileSignalStrength(context, new PhoneStateListener() {
                boolean isListenerActive = true;

                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);
                    if (isListenerActive) {
                        isListenerActive = false;
                        // Starts at -1 and is replaced by the mapped subtype code when a subtype
                        // is available.
                        int systemType = SignalType.UNKNOWN.getAppId();
                        final Integer subType = MonitorUtils.getConnectionSubType(context);
                        if (subType != null) {
                            systemType = SignalType.getSignalTypeId(subType);
                        }
                        int strength;
                        if (signalStrength.isGsm()) {
                            int signalStrengthValue = signalStrength.getGsmSignalStrength();
                            // GSM strength is an ASU value in which 99 means unknown. Other values
                            // become dBm as 2 * ASU - 113, so ASU 20 gives -73, reported as 73
                            // after Math.abs. The value 99 is passed on as 99.
                            if (99 != signalStrengthValue) {
                                strength = signalStrengthValue * 2 - 113;
                            } else {
                                strength = signalStrength.getGsmSignalStrength();
                            }
                        } else {
                            // For non-GSM signals the CDMA dBm value is used directly, so -85 is
                            // reported as 85.
                            strength = signalStrength.getCdmaDbm();
                        }
                        EventQueue.getInstance().add(EventsFactory.create(context, configuration,
                                418,
                                System.currentTimeMillis(),
                                new long[]{connectionId, Math.abs(strength), systemType},
                                getRegisters()));
                    }
                    // Runs on every callback, including any after the first, so the subscription
                    // ends once a reading has arrived.
                    MonitorUtils.unsubscribeMobileSignalStrength(context, this);
                }
            });
        }
    }

    /**
     * Reads the Bluetooth headset state, then volume and music state through nested callbacks,
     * then the battery level. It queues event 419 only when forced, on the first reading, or when
     * any of the three values differs from the last reading.
     */
    void addDeviceStatusEvent(final Context context, final boolean forceLog) {

        HeadsetUtils.isHeadsetBluetoothOn(context, new HeadsetUtils.OnChangeHeadsetStatusListener() {
            @Override
            public void onStatusChanged(final boolean isBluetoothHeadsetOn) {
                VolumeUtils.getCurrentVolumeLevel(context,
                        new VolumeUtils.OnChangeVolumeLevelListener2() {
                            @Override
                            public void onLevelChanged(int currentVolume, boolean isMusicActive) {
                                int headsetPluggedStatus;
                                boolean headSetOn = HeadsetUtils.isHeadsetOn(context);
                                // A Bluetooth headset counts as plugged only while music is
                                // active, while a wired headset counts regardless.
                                if (headSetOn || (isBluetoothHeadsetOn && isMusicActive)) {
                                    headsetPluggedStatus = 1;
                                } else {
                                    headsetPluggedStatus = 0;
                                }
                                final int batteryLevel = BatteryUtils.getCurrentBatteryLevel(context);

                                final boolean isNotInitialized =
                                        lastHeadsetPluggedStatus == -1 || lastBatteryLevel == -1 ||
                                                lastVolumeLevel == -1;

                                final boolean isChanged =
                                        lastHeadsetPluggedStatus != headsetPluggedStatus ||
                                                lastBatteryLevel != batteryLevel ||
                                                lastVolumeLevel != currentVolume;

                                if (forceLog || isNotInitialized || isChanged) {
                                    // Volume is scaled with 15 as full scale using integer
                                    // division: level 9 gives 60, and level 7 gives 46.
                                    EventQueue.getInstance().add(EventsFactory.create(context,
                                                    configuration,
                                                    419,
                                                    System.currentTimeMillis(),
                                                    new long[]{
                                                            currentVolume * 100 / 15,
                                                            headsetPluggedStatus,
                                                            batteryLevel
                                                    },
                                                    getRegisters()));
                                }
                                // These are stored after every callback, even when no event was
                                // queued, so the next comparison is against the latest reading.
                                lastHeadsetPluggedStatus = headsetPluggedStatus;
                                lastBatteryLevel = batteryLevel;
                                lastVolumeLevel = currentVolume;
                            }
                        });
            }
        });
    }

    /**
     * Queues event 80 with the three load averages times 100, truncated, and idle times 100, so a
     * one-minute load of 1.57 is sent as 157. readCpuLoadAverage must return at least three
     * values.
     */
    void cpuLoadUpdate(Context context) {
        final double[] loadAvg = MonitorUtils.readCpuLoadAverage();
        final long loadAvg1m = (long) (loadAvg[0] * 100.);
        final long loadAvg5m = (long) (loadAvg[1] * 100.);
        final long loadAvg10m = (long) (loadAvg[2] * 100.);

        final long idle = MonitorUtils.readCpuIdle() * 100;

        MonitorLog.info(context, configuration, "Cpu load",
                "load_avg(1m)=" + loadAvg[0],
                "load_avg(5m)=" + loadAvg[1],
                "load_avg(10m)=" + loadAvg[2],
                "idle=" + idle / 100);

        EventQueue.getInstance().add(EventsFactory.create(context, configuration, 80,
                System.currentTimeMillis(),
                new long[]{loadAvg1m, loadAvg5m, loadAvg10m, idle / 1},
                getRegisters()));
    }

    /**
     * Queues event 116 with used and free memory exactly as MonitorUtils returns them, unscaled.
     */
    void memoryUsageUpdate(Context context) {
        final long used = MonitorUtils.getUsedMemory(context);
        final long free = MonitorUtils.getFreeMemory(context);

        MonitorLog.info(context, configuration, "Memory usage",
                "used=" + used,
                "free=" + free);

        EventQueue.getInstance().add(EventsFactory.create(context, configuration, 116,
                System.currentTimeMillis(),
                new long[]{used, free},
                getRegisters()));
    }

    /**
     * Reports traffic since the previous call as two events: 194 with transmitted packets and
     * bytes, and 190 with received packets, bytes and multicast packets. Each figure is summed
     * over Wi-Fi and WWAN.
     */
    void networkStatsUpdate(Context context) {
        if (lastNetStat != null) {
            final NetStat netStat = MonitorUtils.getNetStat();

            final long txPackets = netStat.wifiUnicastPacketsTx - lastNetStat.wifiUnicastPacketsTx +
                    (netStat.wwanUnicastPacketsTx - lastNetStat.wwanUnicastPacketsTx);

            // Example: Wi-Fi bytes sent rising from 1000 to 1500 and WWAN from 200 to 260 gives a
            // txBytes of 560.
            final long txBytes = netStat.wifiBytesTx - lastNetStat.wifiBytesTx +
                    (netStat.wwanBytesTx - lastNetStat.wwanBytesTx);

            EventQueue.getInstance().add(EventsFactory.create(context, configuration, 194,
                    System.currentTimeMillis(), new long[]{txPackets, txBytes, 0}, getRegisters()));


            final long rxPackets = netStat.wifiUnicastPacketsRx - lastNetStat.wifiUnicastPacketsRx +
                    (netStat.wwanUnicastPacketsRx - lastNetStat.wwanUnicastPacketsRx);

            final long rxBytes = netStat.wifiBytesRx - lastNetStat.wifiBytesRx +
                    (netStat.wwanBytesRx - lastNetStat.wwanBytesRx);

            final long multicastPacketRx = netStat.wifiMulticastPacketsRx - lastNetStat.wifiMulticastPacketsRx
                    + (netStat.wwanMulticastPacketsRx - lastNetStat.wwanMulticastPacketsRx);

            EventQueue.getInstance().add(EventsFactory.create(context, configuration, 190,
                    System.currentTimeMillis(), new long[]{rxPackets, rxBytes, 0, multicastPacketRx}, getRegisters()));


            MonitorLog.info(context, configuration, "Network statistics",
                    "packets(tx)=" + txPackets,
                    "bytes(tx)=" + txBytes,
                    "packets(rx)=" + rxPackets,
                    "bytes(rx)=" + rxBytes);
            // Moving the baseline forward here makes each call cover only the interval since the
            // previous one.
            lastNetStat = netStat;
        } else {
            lastNetStat = MonitorUtils.getNetStat();
        }
    }

    /**
     * Queues event 90 with scaled coordinates, speed and bearing. No event is queued when there is
     * no location or when either coordinate is exactly 0.
     */
    void locationUpdate(Context context) {
        final Location location = MonitorUtils.getBestLastKnownLocation(context);
        if (location == null || Double.compare(0.0, location.getLatitude()) == 0
                || Double.compare(0.0, location.getLongitude()) == 0) {
            MonitorLog.info(context, configuration, "Location",
                    "unavailable");
        } else {
            // Coordinates are scaled by 1E7 and truncated toward zero, and negative ones are
            // shifted by 360 * 1E7, so 48.25 becomes 482500000 and -73.5 becomes 2865000000.
            long lat = (long) (location.getLatitude() * 1E7);
            if (lat < 0) {
                lat += MAX_LATITUDE;
            }
            long lon = (long) (location.getLongitude() * 1E7);
            if (lon < 0) {
                lon += MAX_LONGITUDE;
            }
            // Speed and bearing are sent in tenths, truncated, so a speed of 3.47 becomes 34.
            final long speed = (long) (location.getSpeed() * 10);
            final long bearing = (long) (location.getBearing() * 10);

            MonitorLog.info(context, configuration, "Location",
                    "lat=" + location.getLatitude(),
                    "lon=" + location.getLongitude(),
                    "speed=" + location.getSpeed(),
                    "bearing=" + location.getBearing());

            EventQueue.getInstance().add(EventsFactory.create(context, configuration, 90,
                    System.currentTimeMillis(), new long[]{lat, lon, speed, bearing}, getRegisters()));
        }
    }

    /**
     * Returns the attached stream's registers. With no stream it returns stream id -1, item id -1,
     * the IDLE media type value and player id -1.
     */
    private long[] getRegisters() {
        if (stream != null) {
            return stream.getRegisters();
        }
        long streamId = -1;
        long itemId = -1;
        long mediaType = Monitor.MediaType.IDLE.getValue();
        long playerId = -1;
        return new long[]{
                streamId,
                itemId,
                mediaType,
                playerId,
        };
    }
}
