/*
 * Holds named settings for a tracking adaptor in one mutable map and reads them back through typed
 * getters, which cast the stored Object and log a type mismatch instead of throwing. Lock calls
 * and playback or ad-state queries pass through to the VOOSMPAdMgrImpl held in mAdMgr. Label
 * helpers merge maps or JSON objects taken from parameters with key/value pairs read from a
 * Parcel, where later sources override earlier ones. A Handler bound to the main looper forwards
 * messages to an overridable hook, so initEventHandlerOnMainThread must run before
 * sendMessageToMainThread.
 */
package com.telvinex.OSMPAdMgr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.telvinex.OSMPUtils.voLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for tracking adaptors: the SDK hooks near the end return fixed success values and the
 * message hook does nothing, while the parameter, label and JSON helpers are shared as written.
 */
public class VOOSMPTrackingAdaptorBase {

    private static final String               TAG     = "@@@VOOSMPTrackingAdaptorBase";
    /**
     * Obtained once when the object is built; the lock and isLive methods tolerate null here, the
     * other query methods do not.
     */
    private VOOSMPAdMgrImpl                   mAdMgr  = VOOSMPAdMgrImpl.getInstance();
    /**
     * Stored and returned as given; nothing in this class reads it.
     */
    private long                              mNativeContext = 0;
    /**
     * Never holds a null key: every setter returns early on a null name, and setParam removes the
     * key when the value is null.
     */
    private HashMap<String, Object>           mParams = new HashMap<String, Object>();
    /**
     * Stays null until initEventHandlerOnMainThread succeeds.
     */
    private EventHandler                       mEventHandler = null;

    public VOOSMPAdMgrImpl getAdMgr() {
        return mAdMgr;
    }

    public void setNativeContext(long nativeContext) { mNativeContext = nativeContext; }
    public long getNativeContext() { return mNativeContext; }

    /*
     * ------------------------------------------------------------------------
     * Params methods
     */
    public void setParams(HashMap<String, Object> params) {
        // Merging a map into itself would iterate the map while setParam changes it, so the
        // identical map is rejected.
        if (mParams == params) {
            voLog.w(TAG, "params is the same HashMap as the stored parameters!");
            return;
        }
        else if (params == null) {
            // A null argument is the only way this method removes every entry.
            mParams.clear();
        }
        else {
            // Merges rather than replaces: keys absent from params keep their old values, and a
            // key mapped to null in params is removed through setParam.
            Set<String> keys = params.keySet();
            for (String key : keys) {
                setParam(key, params.get(key));
            }
        }
    }

    /**
     * A null value deletes the entry, so this method never stores null; setStringParam can, since
     * it does not check the value.
     */
    public void setParam(String param, Object value) {
        if (param == null) {
            voLog.e(TAG, "null param name");
            return;
        }
        if (value == null) {
            mParams.remove(param);
        }
        else {
            mParams.put(param, value);
        }
    }

    /**
     * Grants access to the parameters.
     */
    public HashMap<String, Object> getParams() {
        // Returns the live map, not a copy, so changes made by the caller alter the stored
        // parameters.
        return mParams;
    }

    public boolean isParamSet(String param) {
        if (param == null) return false;
        return mParams.containsKey(param);
    }

    public Object getParam(String param) {
        if (param == null) return null;
        return mParams.get(param);
    }

    /**
     * The containsKey check tells a key mapped to null from a missing key: after
     * setStringParam("k", null), getParam("k", "x") returns null, while for a never-set key it
     * returns "x".
     */
    public Object getParam(String param, Object def) {
        if (param == null) return def;
        Object value = mParams.get(param);
        if (value == null && ! mParams.containsKey(param)) {
            value = def;
        }
        return value;
    }

    public String getStringParam(String param) {
        if (param == null) return null;
        Object obj = mParams.get(param);
        if (obj == null) return null;
        String value;
        // A value of another type, for example an Integer, yields null after the error log rather
        // than an exception reaching the caller.
        try {
            value = (String) obj;
        }
        catch (ClassCastException e) {
            voLog.e(TAG, "Type of value is not String for " + param);
            return null;
        }

        // Every successful string read is logged at info level with its value.
        voLog.i(TAG, "Param: " + param + ", value: " + value);
        return value;
    }

    public void setStringParam(String param, String value) {
        if (param == null) return;
        mParams.put(param, value);
    }

    public void setBooleanParam(String param, boolean value) {
        if (param == null) return;
        mParams.put(param, value);
    }

    public Boolean getBooleanParamObj(String param) {
        if (param == null) return null;
        Object obj = mParams.get(param);
        if (obj == null) return null;
        Boolean value;
        try {
            value = (Boolean) obj;
        }
        catch (ClassCastException e) {
            voLog.e(TAG, "Type of value is not Boolean for " + param);
            return null;
        }
        return value;
    }

    /**
     * Missing key, null name and wrong type all collapse into def.
     */
    public boolean getBooleanParam(String param, boolean def) {
        Boolean value = getBooleanParamObj(param);
        if (value == null)
            return def;
        else
            return value.booleanValue();
    }

    public boolean getBooleanParam(String param) {
        return getBooleanParam(param, false);
    }

    /**
     * Same fallback as getBooleanParam: a missing or non-Integer value gives def, so a stored Long
     * 5 still returns def.
     */
    public int getIntegerParam(String param, int def) {
        Integer value = getIntegerParam(param);
        if (value == null)
            return def;
        else
            return value.intValue();
    }

    public Integer getIntegerParam(String param) {
        if (param == null) return null;
        Object obj = mParams.get(param);
        if (obj == null) return null;
        Integer value;
        try {
            value = (Integer) obj;
        }
        catch (ClassCastException e) {
            voLog.e(TAG, "Type of value is not Integer for " + param);
            return null;
        }
        return value;
    }

    public void setIntegerParam(String param, int value) {
        if (param == null) return;
        mParams.put(param, value);
    }

    public Long getLongParam(String param) {
        if (param == null) return null;
        Object obj = mParams.get(param);
        if (obj == null) return null;
        Long value;
        try {
            value = (Long) obj;
        }
        catch (ClassCastException e) {
            voLog.e(TAG, "Type of value is not Long for " + param);
            return null;
        }
        return value;
    }

    /**
     * Tries to cast the parameter to Long and returns the result.
     * If that fails, tries to cast to Integer, and returns a Long if that works.
     * If neither works, returns null.
     */
    public Long getLongOrIntegerParam(String param) {
        if (param == null) return null;
        Object obj = mParams.get(param);
        if (obj == null) return null;
        // Starts at null so that a failed Long cast falls through to the Integer attempt.
        Long value = null;
        try {
            value = (Long) obj;
        }
        catch (ClassCastException e) {
            // Do not report an error.
        }
        // An Integer 42 fails the Long cast above, passes the cast below and comes back as Long
        // 42.
        if (value != null) return value;
        Integer i;
        try {
            i = (Integer) obj;
        }
        catch (ClassCastException e) {
            voLog.e(TAG, "Type of value is not Long or Integer for " + param);
            return null;
        }
        value = new Long(i.intValue());
        return value;
    }

    public Context getContextParam(String param) {
        if (param == null) return null;
        Object obj = mParams.get(param);
        if (obj == null) return null;
        Context value;
        try {
            value = (Context) obj;
        }
        catch (ClassCastException e) {
            voLog.e(TAG, "Type of value is not Context for " + param);
            return null;
        }
        return value;
    }

    /**
     * The cast is unchecked: only the HashMap type is tested, so a HashMap holding non-String
     * entries passes here and fails later where an entry is used as a String.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, String> getHashStrStrParam(String param)
    {
        if (param == null) return null;
        Object obj = mParams.get(param);
        if (obj == null) return null;
        HashMap<String, String> value;
        try {
            value = (HashMap<String, String>) obj;
        }
        catch (ClassCastException e) {
            voLog.e(TAG, "Type of value is not HashMap<String, String> for " + param);
            return null;
        }
        return value;
    }

    public JSONObject getJSONParam(String param)
    {
        if (param == null) return null;
        Object obj = mParams.get(param);
        if (obj == null) return null;
        JSONObject value;
        try {
            value = (JSONObject) obj;
        }
        catch (ClassCastException e) {
            voLog.e(TAG, "Type of value is not JSONObject for " + param);
            return null;
        }
        return value;
    }

    /**
     * If the parameter named param is set to non-null, returns that object
     * converted to a String. If it is not set to a JSONObject, returns null.
     * If unset or set to null, returns null.
     */
    public String getJSONObjectParamAsString(String param) {
        // Any failure of getJSONParam, including a wrong type, shows up here only as null.
        JSONObject jObject = getJSONParam(param);
        if (jObject == null) return null;
        return jObject.toString();
    }

    /**
     * If the value is not null, parses it as JSON text into a JSONObject
     * and puts it into the parameters under the key param.
     * If parsing fails, logs an error and does not modify the parameters.
     */
    public void setJSONObjectParamFromString(String param, String value) {
        if (param == null || value == null) return;
        JSONObject jObject;
        try {
            // Parsed before storing, so a malformed string leaves any earlier value under param in
            // place.
            jObject = new JSONObject(value);
        }
        catch (JSONException e) {
            voLog.e(TAG, "JSONException caught when parsing " + param + " to JSONObject: " +
                    e.getMessage() + ". String: " + value);
            return;
        }
        mParams.put(param, jObject);
    }

    /*
     * ------------------------------------------------------------------------
     * AdsMgr Locking methods
     */
    public void lockAdsMgr() {
        // Without an ad manager, locking is skipped with an info log rather than failing.
        if (mAdMgr == null) {
            voLog.i(TAG, "mAdMgr is null");
            return;
        }
        mAdMgr.lockAdsMgr();
    }

    public void unlockAdsMgr() {
        if (mAdMgr == null) {
            voLog.i(TAG, "mAdMgr is null");
            return;
        }
        mAdMgr.unlockAdsMgr();
    }

    /*
     * ------------------------------------------------------------------------
     * AdsMgr information requests
     */

    public boolean isLive() {
        if (mAdMgr == null) {
            voLog.i(TAG, "mAdMgr is null");
            return false;
        }
        return mAdMgr.isLive();
    }

    /**
     * These queries pass straight through to mAdMgr with no null check, so they need it set;
     * getCurrAdPos maps to the manager's getAdPosition.
     */
    public long getMainStreamDuration() { return mAdMgr.getMainStreamDuration(); }
    public long getContentDuration()    { return mAdMgr.getContentDuration();    }

    public boolean currPeriodIsAd()      { return mAdMgr.currPeriodIsAd();      }
    public boolean currPeriodIsContent() { return mAdMgr.currPeriodIsContent(); }

    public long getCurrAdPos() { return mAdMgr.getAdPosition(); }
    public long getCurrContentPos() { return mAdMgr.getCurrContentPos(); }
    public long getCurrAdOrContentPos() { return mAdMgr.getCurrAdOrContentPos(); }
    public long getCurrPos() { return mAdMgr.getCurrPos(); }

    public long getCurrPartNumber() { return mAdMgr.getCurrPartNumber(); }
    public long getCurrTotalParts() { return mAdMgr.getCurrTotalParts(); }
    public long getCurrAdBreakIdx() { return mAdMgr.getCurrAdBreakIdx(); }
    public long getCurrAdPosInPod() { return mAdMgr.getCurrAdPosInPod(); }
    public String getCurrAdID() { return mAdMgr.getCurrAdID(); }
    public String getCurrAdTitle() { return mAdMgr.getCurrAdTitle(); }
    public String getCurrCreativeID() { return mAdMgr.getCurrCreativeID(); }
    public long getCurrAdDuration() { return mAdMgr.getCurrAdDuration(); }
    public long getCurrContentPeriodStartPos() { return mAdMgr.getCurrContentPeriodStartPos(); }
    public long getCurrContentPeriodDuration() { return mAdMgr.getCurrContentPeriodDuration(); }

    /**
     * Joins key names with ", " in the map's iteration order, for example "a, b" for keys a and b;
     * an empty map gives an empty string.
     */
    public static String getKeyNames(HashMap<String, String> map) {
        String ret = new String();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            if (ret.equals("")) {
                ret = key;
            }
            else {
                ret += ", " + key;
            }
        }
        return ret;
    }

    // Debug method to dump a labels list. In Java these lists are
    // specified as a java.util.Map<String,String>.
    public static void dumpLabels(String stub, Map<String,String> labels) {
        if (labels == null) {
            voLog.i(TAG, stub + "<null labels map>");
            return;
        }
        if (labels.isEmpty()) {
            voLog.i(TAG, stub + "<no labels>");
            return;
        }
        // Copying into a TreeMap prints labels in key order, so two dumps of the same map read the
        // same.
        TreeMap<String,String> sortedMap = new TreeMap<String,String>(labels);
        for (Map.Entry<String,String> label : sortedMap.entrySet()) {
            String  key   = label.getKey();
            String  value = label.getValue();

            if (value == null) {
                voLog.i(TAG, stub + "   " + key + " = null");
            } else {
                voLog.i(TAG, stub + "   " + key + " = \"" + value + "\"");
            }
        }
    }

    /** Retrieves labels from a pair of parameters and a parcel, and returns the result. */
    public HashMap<String, String> getLabelsFromParamsAndParcel(
                                            String param1, String param2,
                                            Parcel parcel, boolean makeEmptyMap) {
        HashMap<String,String> labels = null;

        // Runs once for param1 and once for param2; later sources override earlier ones, so param2
        // wins over param1 and the parcel wins over both.
        loop:
        for (int i = 1; i <=2; ++i) {
            String param;

            if (i == 1) {
                param = param1;
            } else {
                param = param2;
            }

            // A null param2 stops the loop; a null param1 is only logged, after which
            // getHashStrStrParam returns null and the loop moves on to param2.
            if (param == null) {
                if (i != 1) {
                    break loop;
                }
                voLog.e(TAG, "param1 cannot be null");
            }

            HashMap<String,String> paramLabels = getHashStrStrParam(param);

            if (paramLabels == null) {
                voLog.i(TAG, "Parameter " + param + " is not set, or is empty");
                continue loop;
            }

            voLog.i(TAG, "Number of labels in parameter " + param + ": " + paramLabels.size());
            dumpLabels("", paramLabels);
            // The result map is created lazily, so when nothing is found it stays null unless
            // makeEmptyMap asks otherwise.
            if (labels == null) {
                labels = new HashMap<String,String>();
            }
            // Entries are copied into a new map, so the stored parameter maps are never changed by
            // this method.
            labels.putAll(paramLabels);
        }

        long size = 0;
        // Check the parcel. First long is the number, and each pair of strings is
        // a key,value pair to add to the result.
        if (parcel != null) {
            // Rewinds to the start, so a parcel just written by the caller can be read without
            // resetting it first.
            parcel.setDataPosition(0);
            // The parcel layout is one long count followed by that many key and value strings,
            // read in that order.
            size = parcel.readLong();
            voLog.i(TAG, "Parcel has " + size + " labels");
        }

        // A non-empty parcel needs a map to write into even when no parameter supplied one.
        if (size != 0 && labels == null) {
            labels = new HashMap<String,String>();
        }

        // Example: params give {a=1, b=3}, parcel holds 1, "b", "4"; b is overwritten and the
        // result is {a=1, b=4}.
        for (int i = 0; i < size; ++i) {
            String key   = parcel.readString();
            String value = parcel.readString();

            String orig = labels.get(key);
            // The reference test covers both values being null and the same String object;
            // otherwise equals decides, and only a real change is written and logged as Setting or
            // Overwriting.
            if (orig != value && (orig == null || value == null || ! orig.equals(value))) {
                if (orig == null) {
                    voLog.i(TAG, "Setting " + key + " = " + value);
                } else {
                    voLog.i(TAG, "Overwriting " + key + " = " + value + " (was: " + orig + ")");
                }
                labels.put(key, value);
            } else {
                voLog.i(TAG, "Keeping " + key + " = " + value);
            }
        }

        // makeEmptyMap only matters when no parameter and no parcel entry produced a map.
        if (labels == null && makeEmptyMap) {
            labels = new HashMap<String,String>();
        }
        return labels;
    }

    /** Retrieves labels from a single parameter and a parcel, and returns the result. */
    public HashMap<String, String> getLabelsFromParamAndParcel(
            String param, Parcel parcel, boolean makeEmptyMap) {
        // Passing null for param2 makes the shared loop stop after the first parameter.
        return getLabelsFromParamsAndParcel(param, null, parcel, makeEmptyMap);
    }

    /**
     * Returns a String array of the names of the elements in a JSONObject,
     * or null if it has no elements.
     */
    public static String[] getNames(JSONObject jObject) {
        // The names array is sized from length() and filled from keys(), which return the same
        // entries; jObject must not be null.
        int n = jObject.length();
        if (n == 0) {
            // The null return lets callers choose between the copying constructor and an empty
            // JSONObject.
            return null;
        }
        Iterator<String> iter = jObject.keys();
        String[] names = new String[n];
        int i = 0;
        while (iter.hasNext()) {
            names[i++] = iter.next();
        }
        return names;
    }


    /** Retrieves labels from a single parameter and a parcel, and returns the result. */
    JSONObject getJSONParamWithParcel(String param, Parcel parcel, boolean makeEmptyJSONObject) {
        JSONObject result = null;

        JSONObject paramJ = getJSONParam(param);

        if (paramJ == null) {
            voLog.i(TAG, "Parameter " + param + " is not set, or is empty");
        } else {
            voLog.i(TAG, "Number of labels in parameter " + param + ": " + paramJ.length());
            try {
                // Pretty-prints with an indent of two spaces, for the log only.
                voLog.i(TAG, "Contents: " + paramJ.toString(2));
            }
            catch (JSONException e) {
                voLog.e(TAG, "JSONException caught when dumping paramJ: " + e.getMessage());
            }

            try {
                // Copy paramJ by naming all of its elements.
                String[] namesArray = getNames(paramJ);

                // Builds a new JSONObject from the named entries, so puts into the result leave
                // the stored parameter unchanged; if copying throws, result stays null and the
                // parcel may still fill a new object.
                result = (namesArray == null) ? new JSONObject() : new JSONObject(paramJ, namesArray);
            }
            catch (JSONException e) {
                voLog.e(TAG, "JSONException caught when copying paramJ: " + e.getMessage());
            }
        }

        long size = 0;
        // Check the parcel. First long is the number, and each pair of strings is
        // a key,value pair to add to the result.
        if (parcel == null) {
            // Unlike the map version, a missing parcel is logged as an error here, though the
            // result is still returned.
            voLog.e(TAG, "parcel is null");
        } else {
            parcel.setDataPosition(0);
            size = parcel.readLong();
            voLog.i(TAG, "Parcel has " + size + " labels");
        }

        if (size != 0 && result == null) {
            result = new JSONObject();
        }

        // Reads the same count-then-pairs layout as the map version, starting from position 0.
        for (int i = 0; i < size; ++i) {
            String key   = parcel.readString();
            String value = parcel.readString();

            // The existing value is read as a string; equal values are kept as they are, others
            // are written through put.
            String orig = result.optString(key);
            if (orig != value && (orig == null || value == null || ! orig.equals(value))) {
                if (orig == null) {
                    voLog.i(TAG, "Setting " + key + " = " + value);
                } else {
                    voLog.i(TAG, "Overwriting " + key + " = " + value + " (was: " + orig + ")");
                }
                try {
                    // put throws JSONException for a null key, which is logged here so the
                    // remaining parcel pairs are still read.
                    result.put(key, value);
                }
                catch (JSONException e) {
                    voLog.e(TAG, "JSONException caught when inserting " + key +
                                 " = " + value + " into result" + e.getMessage());
                }
            } else {
                voLog.i(TAG, "Keeping " + key + " = " + value);
            }
        }

        if (result == null && makeEmptyJSONObject) {
            result = new JSONObject();
        }
        return result;
    }


    /**
     * Class.forName loads and initializes the named class; only ClassNotFoundException is turned
     * into false, any other error propagates.
     */
    static public boolean isClassAvailable(String requiredBy, String className) {
        boolean classAvailable = true;
        try {
            Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            voLog.e(TAG, "Could not find class required by " + requiredBy + ": " + className);
            classAvailable = false;
        }
        return classAvailable;
    }

    static public boolean areClassesAvailable(String requiredBy, List<String> classNames) {
        boolean classesAvailable = true;
        for (String name : classNames) {
            // The non-short-circuit &= checks every name even after a miss, so each missing class
            // gets its own log line; an empty list returns true.
            classesAvailable &= isClassAvailable(requiredBy, name);
        }
        return classesAvailable;
    }


    public void initEventHandlerOnMainThread() {
        // Binding the handler to the main looper makes handleMessage, and so
        // handleMessageOnMainThread, run on the main thread whatever thread sent the message.
        Looper looper = Looper.getMainLooper();
        if (looper != null) {
            mEventHandler = new EventHandler(this, looper);
            voLog.i(TAG, "initialized EventHandler on getMainLooper()");
        }
        else {
            mEventHandler = null;
        }
    }

    /**
     * Empty hook that subclasses can override; EventHandler calls it on the main thread for every
     * message sent through sendMessageToMainThread.
     */
    public void handleMessageOnMainThread(Message msg) { }

    /**
     * Requires initEventHandlerOnMainThread to have set mEventHandler first.
     */
    public void sendMessageToMainThread(int what, int arg1, int arg2, Object obj) {
        // obtainMessage fills a Message from the handler's pool with the four values and targets
        // this handler.
        Message m = mEventHandler.obtainMessage(what, arg1, arg2, obj);
        mEventHandler.sendMessage(m);
    }

    /**
     * The base versions of these SDK hooks act on nothing and report success: no error here, true
     * for the three boolean methods.
     */
    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE execSDKAction(String action) {
        return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    public boolean isSDKAvailable() {
        return true;
    }

    public boolean initializeJavaSDK() {
        return true;
    }

    public boolean unInitializeJavaSDK() {
        return true;
    }


    /* ------------------------------------------------------------------------
     * Convenience methods for putting data in JSONObjects.
     */

    public void JSONObjectPutString(JSONObject jObject, String key, String arg) {
        // These wrappers log a JSONException from put and return normally, so callers can set
        // several keys in a row without try blocks.
        try {
            jObject.put(key, arg);
        }
        catch (JSONException e) {
            voLog.e(TAG, "JSONException setting " + key + " to " + arg + ": " + e.getMessage());
        }
    }

    public void JSONObjectPutBoolean(JSONObject jObject, String key, boolean arg) {
        try {
            jObject.put(key, arg);
        }
        catch (JSONException e) {
            voLog.e(TAG, "JSONException setting " + key + " to " + arg + ": " + e.getMessage());
        }
    }

    public void JSONObjectPutDouble(JSONObject jObject, String key, double arg) {
        // For doubles, put throws JSONException on NaN or infinite values, and that case is only
        // logged.
        try {
            jObject.put(key, arg);
        }
        catch (JSONException e) {
            voLog.e(TAG, "JSONException setting " + key + " to " + arg + ": " + e.getMessage());
        }
    }

    public void JSONObjectPutInteger(JSONObject jObject, String key, int arg) {
        try {
            jObject.put(key, arg);
        }
        catch (JSONException e) {
            voLog.e(TAG, "JSONException setting " + key + " to " + arg + ": " + e.getMessage());
        }
    }

    public void JSONObjectPutLong(JSONObject jObject, String key, long arg) {
        try {
            jObject.put(key, arg);
        }
        catch (JSONException e) {
            voLog.e(TAG, "JSONException setting " + key + " to " + arg + ": " + e.getMessage());
        }
    }

    public void JSONObjectPutJSONObject(JSONObject jObject, String key, JSONObject arg) {
        try {
            jObject.put(key, arg);
        }
        catch (JSONException e) {
            voLog.e(TAG, "JSONException setting " + key + " to " + arg + ": " + e.getMessage());
        }
    }

    public void JSONObjectPutJSONArray(JSONObject jObject, String key, JSONArray arg) {
        try {
            jObject.put(key, arg);
        }
        catch (JSONException e) {
            voLog.e(TAG, "JSONException setting " + key + " to " + arg + ": " + e.getMessage());
        }
    }

    /*
     * ------------------------------------------------------------------------
     * EventHandler
     */
    public class EventHandler extends Handler {

        private VOOSMPTrackingAdaptorBase mAdaptor = null;

        public EventHandler(VOOSMPTrackingAdaptorBase ma, Looper looper) {
            super(looper);
            mAdaptor = ma;
        }

        @Override
        public void handleMessage(Message msg) {
            // Calls the adaptor's handleMessageOnMainThread, so a subclass override receives the
            // message.
            mAdaptor.handleMessageOnMainThread(msg);
        }
    }

}
