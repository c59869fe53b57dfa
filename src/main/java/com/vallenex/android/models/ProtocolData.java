package com.vallenex.android.models;

import org.json.JSONObject;

/**
 * The "protocolData" block of a PCA response: protocol-specific settings of the stream, kept as
 * sent.
 */
public class ProtocolData {
    private final JSONObject json;

    public ProtocolData(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        // Gives the JSON text as sent, so it can be passed on unchanged.
        return json.toString();
    }
}
