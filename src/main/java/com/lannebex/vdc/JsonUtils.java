/*
 * Converts string arrays and string-to-string maps to and from org.json objects, storing arrays as
 * objects keyed by their decimal indices. A JSONException is logged, and the partial result is
 * returned.
 */
package com.lannebex.vdc;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonUtils {
    public static final String TAG = JsonUtils.class.getSimpleName();

    private JsonUtils() {
    }

    /**
     * Example: {"a", "b"} becomes {"0":"a","1":"b"}, and a null array gives an empty object.
     */
    static JSONObject stringArrayToJson(String[] array) {
        JSONObject json = new JSONObject();

        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                try {
                    json.put(String.valueOf(i), array[i]);
                } catch (JSONException je) {
                    Log.e(TAG, "Error while converting to json", je);
                }
            }
        }
        return json;
    }

    /**
     * Expects keys 0 to n-1, as stringArrayToJson writes them, because the array length is the key
     * count. A key outside that range, or one that is not an integer, throws, since only
     * JSONException is caught. Text that does not parse gives null.
     */
    static String[] jsonToStringArray(String json) {
        String[] array = null;
        try {
            final JSONObject jObject = new JSONObject(json);
            Iterator<String> keys = jObject.keys();
            array = new String[jObject.length()];
            while (keys.hasNext()) {
                final String currentKey = keys.next();
                array[Integer.parseInt(currentKey)] = jObject.getString(currentKey);
            }
        } catch (JSONException je) {
            Log.e(TAG, "Error while converting from json", je);
        }

        return array;
    }

    /**
     * A null map gives an empty object, and each key goes through String.valueOf.
     */
    static JSONObject mapToJson(Map<String, String> map) {

        JSONObject jsonObject = new JSONObject();

        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    jsonObject.put(String.valueOf(entry.getKey()), entry.getValue());
                } catch (JSONException je) {
                    Log.e(TAG, "Error while converting to json", je);
                }
            }
        }
        return jsonObject;
    }

    /**
     * The returned map is never null: text that does not parse gives an empty map, and a later
     * failure keeps the entries already read.
     */
    static Map<String, String> jsonToMap(String json) {
        final HashMap<String, String> hashMap = new HashMap<>();
        try {
            final JSONObject jObject = new JSONObject(json);
            Iterator<String> keys = jObject.keys();
            while (keys.hasNext()) {
                final String currentKey = keys.next();
                hashMap.put(currentKey, jObject.getString(currentKey));
            }
        } catch (JSONException je) {
            Log.e(TAG, "Error while converting from json", je);
        }

        return hashMap;
    }
}
