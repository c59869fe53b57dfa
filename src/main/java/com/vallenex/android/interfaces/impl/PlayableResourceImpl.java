/*
 * Describes one playback source: its protocol, URL, encryption flag and type, analytics sub-object
 * id, pads, offsets, and lazily created header and protocol-data maps. It can be built from
 * explicit values, from a mapped JSON resource entry, or from a Parcel, where reading and writing
 * must keep the same field order. A null encryption flag means unknown; isEncrypted then derives
 * the answer from ItvEdgeManager server settings, which drives the encryption masks used by
 * PlayableImpl selection. Neither map is parcelled, so a restored instance starts with no headers
 * and no protocol data.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayableResourceImpl implements PlayableResource {
    /**
     * A value of null means the source did not say, and isEncrypted falls back to server settings.
     */
    private final Boolean mEncrypted;
    private final Protocol mProtocol;
    private final String mPlaybackUrl;
    private final String mEncryptionType;
    private final String mAnalyticsSubobjectId;
    private final int mPadin;
    private final int mPadout;
    private final int mStartOffset;
    private final int mEndOffset;
    /**
     * Left null by the Parcel constructor; getHeaderParams and addHeaderParam create it on demand.
     */
    private HashMap<String, String> mHeaderParams;
    private Map<String, Object> mProtocolData;

    public PlayableResourceImpl(Boolean encrypted, Protocol playableProtocol, String url,
                                String analyticsSubObjectId, String resourceEncryption,
                                int padIn, int padOut) {
        // Offsets default to 0.
        this(encrypted, playableProtocol, url, analyticsSubObjectId, resourceEncryption,
                padIn, padOut, 0, 0);
    }

    public PlayableResourceImpl(Boolean encrypted, Protocol playableProtocol, String url,
                                String analyticsSubObjectId, String resourceEncryption,
                                int padIn, int padOut, int startOffset, int endOffset) {
        mEncrypted = encrypted;
        mProtocol = playableProtocol;
        mPlaybackUrl = url;
        mAnalyticsSubobjectId = analyticsSubObjectId;
        mEncryptionType = resourceEncryption;
        mPadin = padIn;
        mPadout = padOut;
        mStartOffset = startOffset;
        mEndOffset = endOffset;
        mHeaderParams = new HashMap<String, String>();
    }

    /**
     * Pads default to 0 here, unlike PlayableImpl's -1 sentinel.
     */
    public PlayableResourceImpl(ResponseDataMapper data, ItvJSONParser<?> parser, JSONObject json) {
        mProtocol = Protocol.from(data.valueFor(parser, json, "PlayableResource.resource_protocol", ""));
        if (data.has(parser, json, "PlayableResource.resource_encryption")) {
            String encryption = data.valueFor(parser, json, "PlayableResource.resource_encryption", "None");
            // The comparison is case-sensitive, so any value other than exactly "None" counts as
            // encrypted: for example, "none" is treated as encrypted.
            mEncrypted = !encryption.equals("None");
        } else {
            mEncrypted = null;
        }

        String url = data.valueFor(parser, json, "PlayableResource.resource_playback_url", "");
        mPlaybackUrl = updateProtocolForPlaybackUrl(mProtocol, url);
        mAnalyticsSubobjectId = data.valueFor(parser, json, "PlayableResource.resource_analytics_sub_object_id", "");

        // Falls back to "None" when the key is absent, even though mEncrypted is then null rather
        // than false.
        mEncryptionType = data.valueFor(parser, json, "PlayableResource.resource_encryption", "None");

        mPadin = data.valueFor(parser, json, "PlayableResource.resource_padin", 0);
        mPadout = data.valueFor(parser, json, "PlayableResource.resource_padout", 0);

        mStartOffset = data.valueFor(parser, json, "PlayableResource.resource_start_offset", 0);
        mEndOffset = data.valueFor(parser, json, "PlayableResource.resource_end_offset", 0);
    }

    public static String updateProtocolForPlaybackUrl(PlayableResource.Protocol protocol, String playbackUrl) {
        switch (protocol) {
            case IGMP:
            case IGMPV3:
                playbackUrl = new StringBuilder("udp://").append(playbackUrl.replaceFirst(".*://", "")).toString();
                break;
        }
        return playbackUrl;
    }

    protected PlayableResourceImpl(Parcel in) {
        byte tmpMEncrypted = in.readByte();
        // -128 is the marker for a null flag; any other byte means encrypted when it is non-zero.
        this.mEncrypted = tmpMEncrypted == -128 ? null : tmpMEncrypted != 0;
        // The protocol is stored as an ordinal, so the writer and reader must share the same enum
        // constant order.
        this.mProtocol = PlayableResource.Protocol.values()[in.readInt()];
        this.mPlaybackUrl = in.readString();
        this.mAnalyticsSubobjectId = in.readString();
        this.mEncryptionType = in.readString();
        mPadin = in.readInt();
        mPadout = in.readInt();
        mStartOffset = in.readInt();
        mEndOffset = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(mEncrypted != null ? (byte) (mEncrypted ? 1 : 0) : -128);
        dest.writeInt(this.mProtocol.ordinal());
        dest.writeString(this.mPlaybackUrl);
        dest.writeString(this.mAnalyticsSubobjectId);
        dest.writeString(this.mEncryptionType);
        dest.writeInt(mPadin);
        dest.writeInt(mPadout);
        dest.writeInt(mStartOffset);
        dest.writeInt(mEndOffset);
    }

    @Override
    public HashMap<String, String> getHeaderParams() {
        if (mHeaderParams == null) mHeaderParams = new HashMap<>();
        return mHeaderParams;
    }

    @Override
    public void addHeaderParam(String key, String value) {
        if (mHeaderParams == null) mHeaderParams = new HashMap<>();
        // Pairs with an empty or null key or value are silently dropped.
        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(key)) {
            mHeaderParams.put(key, value);
        }
    }

    @Override
    public String getAnalyticsSubObjectId() {
        // A null id is reported as an empty string.
        return mAnalyticsSubobjectId == null ? "" : mAnalyticsSubobjectId;
    }

    @Override
    public String getPlaybackUrl() {
        return mPlaybackUrl;
    }

    @Override
    public boolean isEncrypted() {
        // An explicit flag always wins. Without one, DASH counts as encrypted when
        // WIDEVINE_BASE_URL is set, and every other protocol counts as encrypted when CAS_SERVER
        // is set.
        if (mEncrypted != null) return mEncrypted;
        switch (getPlayableProtocol()) {
            case DASH:
                return ItvEdgeManager.WIDEVINE_BASE_URL != null;
        }
        // use Widevine only for DASH, CAS server otherwise
        return ItvEdgeManager.CAS_SERVER != null;
    }

    @Override
    public Protocol getPlayableProtocol() {
        return mProtocol;
    }

    @Override
    public boolean hasPlaybackUrl() {
        // An empty string counts as no URL.
        return !mPlaybackUrl.isEmpty();
    }

    @Override
    public Boolean getEncrypted() {
        return mEncrypted;
    }

    @Override
    public String getEncryptionType() {
        return mEncryptionType;
    }

    @Override
    public int getPadin() {
        return mPadin;
    }

    @Override
    public int getPadout() {
        return mPadout;
    }

    @Override
    public int getStartOffset() {
        return mStartOffset;
    }

    @Override
    public int getEndOffset() {
        return mEndOffset;
    }

    @Override
    public void setProtocolData(String key, Object protocolData) {
        // The map is created on the first put, so getProtocolData returns null until then.
        if(mProtocolData == null){
            mProtocolData = new HashMap<>();
        }
        mProtocolData.put(key, protocolData);
    }

    @Override
    public Object getProtocolData(String key) {
        if(mProtocolData == null){
            return null;
        }
        return mProtocolData.get(key);
    }

    @Override
    public String toString() {
        // Gives Object's default form, the class name and hash code, not the field values.
        return super.toString();
    }

    /**
     * Used by PlayableImpl's Parcel constructor through readParcelable with this class's loader.
     */
    public static final Parcelable.Creator<PlayableResourceImpl> CREATOR = new Parcelable.Creator<PlayableResourceImpl>() {
        public PlayableResourceImpl createFromParcel(Parcel in) {
            return new PlayableResourceImpl(in);
        }

        public PlayableResourceImpl[] newArray(int size) {
            return new PlayableResourceImpl[size];
        }
    };
}
