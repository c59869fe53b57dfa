/*
 * Builds a playback description from a JSON object with content URL, protocol, encryption and
 * nested protocol data. Missing text fields become empty strings rather than null. The object
 * stays read-only after construction.
 */
package com.vallenex.android.models;

import com.vallenex.android.interfaces.PlayableResource;

import org.json.JSONObject;

/**
 * Representation of pca response object which contains more separated information about video asset.
 */
public class PCAResponse {

    private String contentUrl;
    private String encryption;
    private PlayableResource.Protocol protocol;
    private ProtocolData protocolData;

    public PCAResponse(JSONObject object) {
        this.contentUrl = object.optString("contentUrl");
        // The protocol string is handed to Protocol.from for conversion.
        this.protocol = PlayableResource.Protocol.from(object.optString("protocol"));
        this.encryption = object.optString("encryption");
        JSONObject pd = object.optJSONObject("protocolData");
        // protocolData stays null when the key is absent or not a JSON object.
        this.protocolData = pd != null ? new ProtocolData(pd) : null;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public PlayableResource.Protocol getProtocol() {
        return protocol;
    }

    public String getEncryption() {
        return encryption;
    }

    public ProtocolData getProtocolData() {
        return protocolData;
    }
}
