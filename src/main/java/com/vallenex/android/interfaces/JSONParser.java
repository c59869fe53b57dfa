package com.vallenex.android.interfaces;

import com.vallenex.android.ItvArray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads values from a JSON object along a chain of keys; a missing step gives the method's
 * empty value instead of an exception.
 */
public interface JSONParser {
    String getString(JSONObject json, String... keyChain);

    String optString(JSONObject json, String... keyChain);

    /**
     * Each key in keyChain goes one object deeper. For example, (json, "a", "b") reads json.a.b.
     */
    int getInt(JSONObject json, String... keyChain);

    long getLong(JSONObject json, String... keyChain);

    boolean getBoolean(JSONObject json, String... keyChain);

    boolean getBoolean(JSONObject json, boolean defaultValue, String... keyChain);

    Double getDouble(JSONObject json, String... keyChain);

    /**
     * Takes a single key, not a chain, so it writes only at the top level.
     */
    void putString(JSONObject json, String key, String value);

    ItvArray getItvArray(JSONObject json, String... keyChain);

    JSONArray getJSONArray(JSONObject json, String... keyChain);

    JSONObject getJSONObject(JSONObject json, String... keyChain);

    boolean has(JSONObject json, String... keyChain);
}
