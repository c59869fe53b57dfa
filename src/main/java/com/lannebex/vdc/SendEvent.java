/*
 * Mutable holder for one monitoring event: a name, timestamp and string property map, a block of
 * numeric header fields, a filter-flag string, and the `Context` and `Configuration` it was
 * created with. The minimal constructor leaves every header field at 0, the first full constructor
 * sets all but `flagsAddition`, and the second sets that too. `getFlagName` maps the `flags` value
 * to a severity label by exact match, and `FilterFlag` supplies lowercase names for filter
 * categories.
 */
package com.lannebex.vdc;

import android.content.Context;

import java.util.Hashtable;
import java.util.Map;

class SendEvent {
    private String name;
    private long timestamp;
    private Map<String, String> properties;
    /**
     * Not set by any constructor; false until `setAssetised` is called.
     */
    private boolean assetised = false;

    // message header
    private long eid = 0;
    private long flags = 0;
    private long flagsAddition = 0;
    private long dt = 0;
    private long dms = 0;
    private long d0 = 0;
    private long d1 = 0;
    private long d2 = 0;
    private long d3 = 0;
    private long r0 = 0;
    private long r1 = 0;
    private long r2 = 0;
    private long r3 = 0;
    private long dlt = 0;
    private long sq = 0;
    private long md = 0;
    /**
     * Null until `setFilterFlag` is called; it holds a plain string, not a `FilterFlag` value.
     */
    private String filterFlag;


    /**
     * Package-visible and assigned by every constructor.
     */
    Context c;
    Configuration configuration;

    /**
     * Leaves name null, timestamp 0 and properties null; `getProperties` creates the map on first
     * use.
     */
    SendEvent(Context c, Configuration configuration) {
        this.c = c;
        this.configuration = configuration;
    }

    /**
     * Takes no `flagsAddition`, so that field keeps its default of 0.
     */
    SendEvent(Context c, Configuration configuration,
              String name, long timestamp, Map<String, String> properties,
              long eid, long flags,
              long dt, long dms, long d0, long d1, long d2, long d3,
              long r0, long r1, long r2, long r3, long dlt, long sq, long md) {
        this.c = c;
        this.configuration = configuration;

        this.name = name;
        this.timestamp = timestamp;
        // The map is kept by reference and may be null.
        this.properties = properties;

        this.eid = eid;
        this.flags = flags;
        this.dt = dt;
        this.dms = dms;
        this.d0 = d0;
        this.d1 = d1;
        this.d2 = d2;
        this.d3 = d3;
        this.r0 = r0;
        this.r1 = r1;
        this.r2 = r2;
        this.r3 = r3;
        this.dlt = dlt;
        this.sq = sq;
        this.md = md;
    }

    /**
     * Same as the constructor above, plus `flagsAddition` right after `flags`.
     */
    SendEvent(Context c, Configuration configuration,
              String name, long timestamp, Map<String, String> properties,
              long eid, long flags, long flagsAddition,
              long dt, long dms, long d0, long d1, long d2, long d3,
              long r0, long r1, long r2, long r3, long dlt, long sq, long md) {
        this.c = c;
        this.configuration = configuration;

        this.name = name;
        this.timestamp = timestamp;
        this.properties = properties;

        this.eid = eid;
        this.flags = flags;
        this.flagsAddition = flagsAddition;
        this.dt = dt;
        this.dms = dms;
        this.d0 = d0;
        this.d1 = d1;
        this.d2 = d2;
        this.d3 = d3;
        this.r0 = r0;
        this.r1 = r1;
        this.r2 = r2;
        this.r3 = r3;
        this.dlt = dlt;
        this.sq = sq;
        this.md = md;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Replaces a null map with an empty `Hashtable`, so it never returns null and entries a caller
     * adds persist; `Hashtable` throws `NullPointerException` on null keys or values.
     */
    public Map<String, String> getProperties() {
        if (properties == null) {
            properties = new Hashtable<>();
        }
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean isAssetised() {
        return assetised;
    }

    public void setAssetised(boolean assetised) {
        this.assetised = assetised;
    }

    public long getEventId() {
        return eid;
    }

    public void setEventId(long eid) {
        this.eid = eid;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    /**
     * Compares the whole value for equality, so 0x40000 gives "WARNING" but 0x40001 gives
     * "UNKNOWN". Because 0 maps to "EMERGENCY", an event whose flags were never set reports that
     * name.
     */
    public String getFlagName() {
        String name = "UNKNOWN";
        if (0x00000 == this.flags) {
            name = "EMERGENCY";
        } else if (0x10000 == this.flags) {
            name = "ALERT";
        } else if (0x20000 == this.flags) {
            name = "CRITICAL";
        } else if (0x30000 == this.flags) {
            name = "ERROR";
        } else if (0x40000 == this.flags) {
            name = "WARNING";
        } else if (0x50000 == this.flags) {
            name = "NOTICE";
        } else if (0x60000 == this.flags) {
            name = "INFO";
        } else if (0x70000 == this.flags) {
            name = "DEBUG";
        } else if (0x80000 == this.flags) {
            name = "CLEARANCE";
        }
        return name;
    }

    public long getFlagsAddition() {
        return flagsAddition;
    }

    public void setFlagsAddition(long flagsAdditionO) {
        this.flagsAddition = flagsAdditionO;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public long getDms() {
        return dms;
    }

    public void setDms(long dms) {
        this.dms = dms;
    }

    public long getD0() {
        return d0;
    }

    public void setD0(long d0) {
        this.d0 = d0;
    }

    public long getD1() {
        return d1;
    }

    public void setD1(long d1) {
        this.d1 = d1;
    }

    public long getD2() {
        return d2;
    }

    public void setD2(long d2) {
        this.d2 = d2;
    }

    public long getD3() {
        return d3;
    }

    public void setD3(long d3) {
        this.d3 = d3;
    }

    public long getR0() {
        return r0;
    }

    public void setR0(long r0) {
        this.r0 = r0;
    }

    public long getR1() {
        return r1;
    }

    public void setR1(long r1) {
        this.r1 = r1;
    }

    public long getR2() {
        return r2;
    }

    public void setR2(long r2) {
        this.r2 = r2;
    }

    public long getR3() {
        return r3;
    }

    public void setR3(long r3) {
        this.r3 = r3;
    }

    public long getDlt() {
        return dlt;
    }

    public void setDlt(long dlt) {
        this.dlt = dlt;
    }

    public long getSq() {
        return sq;
    }

    public void setSq(long sq) {
        this.sq = sq;
    }

    public long getMd() {
        return md;
    }

    public void setMd(long md) {
        this.md = md;
    }

    public String getFilterFlag() {
        return filterFlag;
    }

    public void setFilterFlag(String filterFlag) {
        this.filterFlag = filterFlag;
    }

    /**
     * `getName` returns the lowercase text given here, e.g. "ip_address", whereas the built-in
     * `name()` returns "IP_ADDRESS".
     */
    public enum FilterFlag {
        NONE("none"),
        LOCATION("location"),
        APP("app"),
        DATA("data"),
        QOS("qos"),
        SESSION("session"),
        DIRECT("direct"),
        HEARTBEAT("heartbeat"),
        NETWORK("network"),
        IP_ADDRESS("ip_address"),
        CPU("cpu"),
        MAC_ADDRESS("mac_address"),
        MEMORY("memory");

        /**
         * Assigned only in the constructor.
         */
        private String name;

        FilterFlag(String val) {
            this.name = val;
        }

        public String getName() {
            return this.name;
        }
    }
}
