/*
 * Wraps a JSONArray so that callers read elements without handling JSONException. Reads past the
 * end, or failed reads, log a warning through ItvLog and return an empty default.
 */
package com.vallenex.android;

import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for the underlying JSONArray.
 */
public final class ItvArray {

	private final JSONArray mArray;
	private static final String TAG = ItvArray.class.getSimpleName();



	ItvArray() { 
		mArray = new JSONArray(); 
	}
	
	ItvArray(JSONArray arr) { 
		mArray = arr; 
	}
	
	/**
	 * Yields a one-element array holding the given string at index zero.
	 */
	ItvArray(String str) {
		mArray = new JSONArray();
		try {
			mArray.put(0, str);
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
	
	private String getString(int index) {
		String retobj = "";

		// An index at or past the length returns "" without touching the array.
		if (index >= mArray.length()) return retobj;

		try {
			retobj = mArray.getString(index);
		} catch (JSONException e) {
			ItvLog.w(TAG + "/getString", e.toString());
		}
		return retobj;
	}
	
	public JSONObject getJSONObject(int index) {
		JSONObject retobj = new JSONObject();

		if (index >= mArray.length()) return retobj;

		try {
			// optJSONObject gives null when the element is not an object, which the next check
			// replaces with an empty JSONObject.
			retobj = mArray.optJSONObject(index);

			if (retobj == null) {//just in case!
				retobj = new JSONObject();
			}

		} catch (Exception e) {
			ItvLog.w(TAG + "/getItvObject", e.toString());
		}
		return retobj;
	}
	
	public int length() {
		return mArray.length();
	}

	@Override
	public String toString() {
		return mArray.toString();
	}

	/**
	 * A null array gives an empty result, and each element is converted with optString, defaulting
	 * to "".
	 */
	public static String[] toStringArray(JSONArray array) {
		if (array != null) {
			String[] arr = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				arr[i] = array.optString(i, "");
			}
			return arr;
		}
		return new String[0];
	}
}
