package com.vallenex.android.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that writes itself as JSON.
 */
public interface JSONSerializable {
    /**
     * Callers must handle JSONException thrown while the object is being built.
     */
    JSONObject toJSON() throws JSONException;
}
