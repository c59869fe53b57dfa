/*
 * Represents one playable item: its position, id, trickplay flag, pads, playback resources, denied
 * platforms, watched flag and end-credits duration. Instances are built from a mapped JSON
 * response, copied from another PlayableUnit, or restored from a Parcel. The Parcel constructor
 * must read fields in the exact order writeToParcel writes them, so the two change together.
 * Static selectors pick one resource from a list by protocol and encryption mask, steered by the
 * mutable static support flags and a URL priority pattern. The instance getter runs that default
 * selection once and caches it.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayableImpl implements PlayableUnit {
    private static final String TAG = PlayableImpl.class.getSimpleName();
    /**
     * Within a protocol and encryption match, getPlayableResource prefers the first resource whose
     * URL contains this substring over the plain first match.
     */
    public static String STREAM_PRIORITY_PREDEFINED_PATTERN = "";
    /*
    Should be set for multicast playback only
     */
    public static boolean SUPPORT_ENCRYPTED_MULTICAST = false;
    /**
     * When this or SUPPORT_ENCRYPTED_MULTICAST is set, default selection tries IGMP and then
     * IGMPV3 resources before any other protocol.
     */
    public static boolean SUPPORT_MULTICAST = false;

    /**
     * When set, default selection tries DASH and then DASH_PCA after multicast and native HLS, but
     * before library HLS.
     */
    public static boolean SUPPORT_DASH = false;
    /*
    Set true if you support HLS encrypted streaming and use ExoPlayer library
     */
    public static boolean SUPPORT_ENCRYPTED_HLS_PLAYER_LIBRARY = true;
    /*
    Set true if you support HLS encrypted streaming and use native Android player
     */
    public static boolean SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE = false;

    /**
     * Lower bound applied to end_credits_limit: a server value of 10 is stored as 15, while 40
     * stays 40.
     */
    private static final int MIN_BINGE_POSITION_SECS = 15;

    private int mPosition;
    private final String mPlayableId;
    private final boolean mTrickplayAllowed;
    private long mPlaybackStartTime;
    private int mPlaybackDuration;
    /**
     * Kept in response or parcel order; pad fallbacks read element 0 of this list.
     */
    private final ArrayList<PlayableResource> mPlayableResources = new ArrayList<PlayableResource>();
    /**
     * Not final because the copy constructor points it at the source's set, so the two instances
     * then share one set.
     */
    private Set<DeniedPlatform> mDeniedPlatforms = new HashSet<>();
    private final String mAnalyticsObjectId;
    private boolean mIsWatched;
    private int mEndCreditsDuration;
    /**
     * Filled on the first getDefaultPlayableResource call and never recomputed, so later flag or
     * list changes do not alter it; it is not parcelled.
     */
    private PlayableResource mDefaultPlaybackResource;
    /**
     * A value of -1 means the response had no pad, and the getter then falls back to the first
     * resource.
     */
    private int mPadin;
    private int mPadout;

    /**
     * A denied platform is restored by valueOf on its stored name; names no longer in the enum are
     * logged and skipped rather than failing the whole restore.
     */
    public PlayableImpl(Parcel in) {
        mPosition = in.readInt();
        this.mPlayableId = in.readString();
        this.mTrickplayAllowed = in.readByte() != 0;
        mPlaybackStartTime = in.readLong();
        mPlaybackDuration = in.readInt();
        mPadin = in.readInt();
        mPadout = in.readInt();
        mAnalyticsObjectId = in.readString();

        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            mPlayableResources.add(in.<PlayableResourceImpl>readParcelable(PlayableResourceImpl.class.getClassLoader()));
        }

        int platformsCount = in.readInt();
        for (int i = 0; i < platformsCount; i++) {
            try {
                mDeniedPlatforms.add(DeniedPlatform.valueOf(in.readString()));
            } catch (IllegalArgumentException e) {
                ItvLog.d(TAG, "Ignore unsupported DeniedPlatform", e);
            }
        }

        if (in.readByte() == 0) {
            mIsWatched = false;
        } else {
            mIsWatched = true;
        }
        mEndCreditsDuration = in.readInt();
    }

    /**
     * Constructor for \"cloned\" instance.
     *
     * @param playable
     */
    public PlayableImpl(PlayableUnit playable) {
        // Resources and denied platforms are taken only from a PlayableImpl source; any other
        // PlayableUnit yields an empty list and set. Pads are copied through the getters, so a
        // source pad of -1 arrives already resolved to the first resource's pad or 0. The playback
        // start time is not copied and stays 0.
        mPosition = playable.getPosition();
        mPlayableId = playable.getPlayableId();
        mTrickplayAllowed = playable.isTrickplayAllowed();
        mAnalyticsObjectId = playable.getAnalyticsObjectId();
        if (playable instanceof PlayableImpl) {
            PlayableImpl impl = (PlayableImpl) playable;
            mPlayableResources.addAll(impl.mPlayableResources);
            mDeniedPlatforms = impl.mDeniedPlatforms;
        }
        mPlaybackDuration = playable.getDuration();
        mIsWatched = playable.isWatched();
        mEndCreditsDuration = playable.getEndCreditsDuration();
        mPadin = playable.getPadin();
        mPadout = playable.getPadout();
    }

    /**
     * Resources come either from multiple_playback_resources or, when that key is absent, from a
     * single playback_url. The bookmark position is preferred over the plain position.
     */
    public PlayableImpl(ResponseDataMapper data, ItvJSONParser<?> parser, JSONObject json) {
        mPosition = data.valueFor(parser, json, "PlayableUnit.bookmark_position", 0).intValue();
        mIsWatched = data.valueFor(parser, json, "PlayableUnit.is_watched", false).booleanValue();
        // A bookmark of 0 counts as absent: for example, bookmark 0 with position 120 gives 120.
        if (mPosition == 0) {
            mPosition = data.valueFor(parser, json, "PlayableUnit.position", 0).intValue();
        }
        mPlayableId = data.valueFor(parser, json, "PlayableUnit.playable_id", "");
        mTrickplayAllowed = data.valueFor(parser, json, "PlayableUnit.trickplay_allowed", true).booleanValue();
        mAnalyticsObjectId = data.valueFor(parser, json, "PlayableUnit.analytics_object_id", "");
        // -1 marks a missing pad so getPadin and getPadout can tell it apart from a real 0.
        mPadin = data.valueFor(parser, json, "PlayableResource.resource_padin", -1);
        mPadout = data.valueFor(parser, json, "PlayableResource.resource_padout", -1);

        if (data.has(parser, json, "PlayableUnit.multiple_playback_resources")) {
            JSONArray resources = data.valueFor(parser, json, "PlayableUnit.multiple_playback_resources",
                    ResponseDataMapper.DEFAULT_JSON_ARRAY);

            int length = resources.length();
            // Entries that throw JSONException or IllegalArgumentException are skipped, so the
            // list can end up shorter than the array.
            for (int i = 0; i < length; i++) {
                try {
                    mPlayableResources.add(new PlayableResourceImpl(data, parser, resources.getJSONObject(i)));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (IllegalArgumentException ex) {
                    // ignore it
                    ItvLog.w(TAG, "unknown playable type " + ex.toString());
                }
            }
        } else {

            String resourcePlaybackUrl = data.valueFor(parser, json, "PlayableResource.playback_url", "");

            //if "playback_url" parameter is absent, or is present but does not contain HLS identifier, then ignore it
            if (resourcePlaybackUrl.contains(".m3u8")) {
                // Left null when resource_encrypted is absent, so PlayableResourceImpl.isEncrypted
                // later decides from the server settings.
                Boolean isEncrypted = null;
                if (data.has(parser, json, "PlayableResource.resource_encrypted")) {
                    isEncrypted = data.valueFor(parser, json, "PlayableResource.resource_encrypted", false);
                }
                String resourceSubObjectId = "";
                if (data.has(parser, json, "PlayableResource.resource_analytics_sub_object_id")) {
                    resourceSubObjectId = data.valueFor(parser, json,
                            "PlayableResource.resource_analytics_sub_object_id", "");
                }
                String resourceEncryption = null;
                if (data.has(parser, json, "PlayableResource.resource_encryption")) {
                    resourceEncryption = data.valueFor(parser, json,
                            "PlayableResource.resource_encryption","None");
                }
                // The list is still empty here, so a missing pad of -1 resolves to 0 through
                // getPadin and getPadout.
                mPlayableResources.add(new PlayableResourceImpl(
                        isEncrypted,
                        PlayableResource.Protocol.HLS,
                        resourcePlaybackUrl,
                        resourceSubObjectId,
                        resourceEncryption,
                        getPadin(),
                        getPadout()
                ));//HLS
            }
        }

        if (data.has(parser, json, "PlayableUnit.denied_platforms")) {
            JSONArray blockingRules = data.valueFor(parser, json, "PlayableUnit.denied_platforms",
                    ResponseDataMapper.DEFAULT_JSON_ARRAY);

            for (int i = 0; i < blockingRules.length(); i++) {
                try {
                    // Each rule object must carry a device_type string matching a DeniedPlatform
                    // name; unknown names and malformed entries are logged and skipped.
                    mDeniedPlatforms.add(DeniedPlatform.valueOf(blockingRules.getJSONObject(i).getString("device_type")));
                } catch (IllegalArgumentException e) {
                    ItvLog.d(TAG, "Ignore unsupported DeniedPlatform", e);
                } catch (JSONException e) {
                    ItvLog.e(TAG, "Error parsing playback_blocking_rule", e);
                }
            }
        }

        // When the key is absent the duration stays 0; when present it is raised to at least
        // MIN_BINGE_POSITION_SECS.
        if (data.has(parser, json, "PlayableUnit.end_credits_limit")){
            mEndCreditsDuration = Math.max(MIN_BINGE_POSITION_SECS,
                    data.valueFor(parser, json, "PlayableUnit.end_credits_limit", 0));
        }
    }

    @Override
    public void setPlayable(Playable playable) {
        // no-op
    }

    @Override
    public void setPosition(int position) {
        this.mPosition = position;
    }

    /**
     * if position is not given then 0 is set
     *
     * @return
     */
    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public String getPlayableId() {
        return mPlayableId;
    }

    @Override
    public boolean isTrickplayAllowed() {
        return mTrickplayAllowed;
    }

    @Override
    public String getAnalyticsObjectId() {
        return mAnalyticsObjectId;
    }

    @Override
    @Deprecated
    public boolean isBookmarkSupported() {
        return false;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // True whenever the default selection finds any resource, even one with an empty URL.
        PlayableResource playableResource = getDefaultPlayableResource();
        return playableResource != null;
    }

    @Override
    public boolean isPlayableDirectly() {
        PlayableResource playableResource = getDefaultPlayableResource();
        // Adds to isTechnicallyPlayable the need for a non-empty playback URL on the chosen
        // resource.
        return playableResource != null && playableResource.hasPlaybackUrl();
    }

    @Override
    public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform deniedPlatform) {
        return mDeniedPlatforms.contains(deniedPlatform);
    }

    /**
     * Returns multiple playable resources
     *
     * @return list of multiple playable resources {@link PlayableResourceImpl}
     */
    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        // Returns the live list rather than a copy, so caller edits change later selections and
        // parcels.
        return this.mPlayableResources;
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        if (mDefaultPlaybackResource == null) {
            mDefaultPlaybackResource = getDefaultPlayableResource(mPlayableResources);
        }
        return mDefaultPlaybackResource;
    }

    /**
     * IGMP is preferred; IGMPV3 is tried with the same encryption mask only when no IGMP resource
     * matches.
     */
    public static PlayableResource getMulticastPlayableResource(List<PlayableResource> playableResources, int isByEncryption) {
        PlayableResource resource = getPlayableResource(PlayableResource.Protocol.IGMP, playableResources, isByEncryption);
        if (resource == null) {
            resource = getPlayableResource(PlayableResource.Protocol.IGMPV3, playableResources, isByEncryption);//IGMPv3
        }
        return resource;
    }

    /**
     * Tries protocols in a fixed order and returns the first hit, or null if none fits. The order
     * is multicast when enabled (encrypted-first when encrypted multicast is supported, otherwise
     * unencrypted only), then native encrypted HLS and HLS_PCA, then DASH and DASH_PCA, then HLS
     * (encrypted-first only with library support, followed by HLS_PCA), and finally APP. For
     * example, with only SUPPORT_ENCRYPTED_HLS_PLAYER_LIBRARY set and the list [DASH, unencrypted
     * HLS], the DASH step is skipped and the HLS step returns the HLS resource.
     */
    public static PlayableResource getDefaultPlayableResource(List<PlayableResource> playableResources) {
        PlayableResource resource = null;
        if (SUPPORT_MULTICAST || SUPPORT_ENCRYPTED_MULTICAST) {
            int searchBy = SUPPORT_ENCRYPTED_MULTICAST ? 3 : 2;
            resource = getMulticastPlayableResource(playableResources, searchBy);
        }
        if ((resource == null) && SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE){
            resource = getPlayableResource(PlayableResource.Protocol.HLS, playableResources, 3);
            if ((resource == null)){
                resource = getPlayableResource(PlayableResource.Protocol.HLS_PCA, playableResources, 3);
            }
        }
        if ((resource == null) && SUPPORT_DASH) {
            // use DASH
            resource = getPlayableResource(PlayableResource.Protocol.DASH, playableResources, 3);
            if (resource == null) {
                // use DASH_PCA
                resource = getPlayableResource(PlayableResource.Protocol.DASH_PCA, playableResources, 3);
            }
        }
        if (resource == null) {
            // use HLS/.ts
            int encryptMask = SUPPORT_ENCRYPTED_HLS_PLAYER_LIBRARY ? 3 : 2;
            resource = getPlayableResource(PlayableResource.Protocol.HLS, playableResources, encryptMask);
            if ((resource == null) && SUPPORT_ENCRYPTED_HLS_PLAYER_LIBRARY){
                resource = getPlayableResource(PlayableResource.Protocol.HLS_PCA, playableResources, 3);
            }
        }
        if (resource == null) {
            // use APP protocol
            resource = getPlayableResource(PlayableResource.Protocol.APP, playableResources, 3);
            if (resource == null) {
                resource = getPlayableResource(PlayableResource.Protocol.APP, playableResources, 2);
            }
        }
        return resource;
    }

    public static PlayableResource getDefaultPlayableResource(List<PlayableResource> playableResources, PlayerType playerType) {
        PlayableResource resource;
        // GooglePlayer uses the cast order; every other player type uses the default chain.
        if (playerType == PlayerType.GooglePlayer) {
            resource = getCastPlayableResource(playableResources);
        } else {
            resource = getDefaultPlayableResource(playableResources);
        }
        return resource;
    }

    public static PlayableResource getCastPlayableResource(Playable playable){
        return getCastPlayableResource(playable.getMultiplePlayableResources());
    }

    /**
     * Order: DASH_PASEO encrypted-first, then DASH, then unencrypted HLS only. The DASH step
     * allows encrypted resources only when WIDEVINE_BASE_URL is set.
     */
    public static PlayableResource getCastPlayableResource(List<PlayableResource> playableResources) {
        PlayableResource resource;
        resource = getPlayableResource(PlayableResource.Protocol.DASH_PASEO, playableResources, 3);
        if (resource == null) {
            int dashMask = ItvEdgeManager.WIDEVINE_BASE_URL == null ? 2 : 3;
            resource = getPlayableResource(PlayableResource.Protocol.DASH, playableResources, dashMask);
        }
        if (resource == null) {
            // use HLS
            resource = getPlayableResource(PlayableResource.Protocol.HLS, playableResources, 2);
        }
        return resource;
    }

    /*
     * isByEncryption: 1 - encrypted only, 2 - unencrypted only,
     * 3 - encrypted first, then unencrypted
     */
    public static PlayableResource getPlayableResource(PlayableResource.Protocol protocol, List<PlayableResource> playableResources, int isByEncryption) {
        // A null or empty list yields null for every mask.
        if (playableResources == null || playableResources.size() == 0) {
            return null;
        }
        // Mask 3 first reruns the search with mask 1; only if that yields nothing does it continue
        // as mask 2, which also skips the mask 1 encryption check.
        if (isByEncryption == 3) {
            PlayableResource resourceForWidevine = getPlayableResource(protocol, playableResources, 1);
            if (resourceForWidevine != null) {
                return resourceForWidevine;
            }
            isByEncryption = 2;
        }
        PlayableResource foundResourceWithPriorityPattern = null;
        PlayableResource foundResourceWithoutPriorityPattern = null;
        for (PlayableResource resource : playableResources) {
            if (protocol.equals(resource.getPlayableProtocol())) {
                // The name aside, this is true when the resource matches the requested mask: for
                // mask 1 it must report encrypted, and for mask 2 unencrypted. A mask outside 1 to
                // 3 matches nothing.
                boolean isEncryptedResource = (isByEncryption == (resource.isEncrypted() ? 1 : 2));
                if (isEncryptedResource) {
                    if (null == foundResourceWithoutPriorityPattern) {
                        // just keep the first one
                        foundResourceWithoutPriorityPattern = resource;
                    }
                    // The first match whose URL contains the priority pattern wins at once;
                    // otherwise the first match seen is the fallback.
                    if (resource.getPlaybackUrl() != null && resource.getPlaybackUrl().contains(STREAM_PRIORITY_PREDEFINED_PATTERN)) {
                        // just keep the first one that meet requirements
                        foundResourceWithPriorityPattern = resource;
                        break;
                    }
                }
            }
        }

        PlayableResource result = foundResourceWithPriorityPattern;
        if (result == null) {
            result = foundResourceWithoutPriorityPattern;
        }
        // For mask 1, only the chosen resource is checked with checkEncryption; if it fails the
        // result is null, and mask 3 then falls back to unencrypted resources.
        if((isByEncryption == 1) && (result != null) && !PlayableResource.checkEncryption(result)){
            result = null;
        }
        return result;
    }

    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int isByEncryption) {
        return getPlayableResource(protocol, mPlayableResources, isByEncryption);
    }

    @Override
    public boolean isWatched() {
        return mIsWatched;
    }

    @Override
    public void setIsWatched(boolean isWatched) {
        mIsWatched = isWatched;
    }

    @Override
    public int getEndCreditsDuration() {
        return mEndCreditsDuration;
    }

    @Override
    public int getDuration() {
        return mPlaybackDuration;
    }

    @Override
    public int getPadin() {
        // Any negative stored pad falls back to the first resource's padin, or 0 for an empty
        // list. For example, -1 with a first resource padin of 30 gives 30.
        if (mPadin >= 0){
            return mPadin;
        }
        return getMultiplePlayableResources().size() > 0
                ? getMultiplePlayableResources().get(0).getPadin()
                : 0;
    }

    @Override
    public int getPadout() {
        // Same fallback as getPadin, using the first resource's padout.
        if (mPadout >= 0){
            return mPadout;
        }
        return getMultiplePlayableResources().size() > 0
                ? getMultiplePlayableResources().get(0).getPadout()
                : 0;
    }

    @Override
    public int getDurationWithPads() {
        // Uses the resolved pads: a duration of 3600 with padin 60 and padout 120 gives 3780.
        return getDuration() + getPadin() + getPadout();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * Creation of CLONE deprecated
     */
    @Override
    @Deprecated
    public Playable clone() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order, or any added field, must be matched in the Parcel constructor.
        // The cached default resource is not written.
        dest.writeInt(mPosition);
        dest.writeString(mPlayableId);
        dest.writeByte(this.mTrickplayAllowed ? (byte)1 : (byte)0);
        dest.writeLong(mPlaybackStartTime);
        dest.writeInt(mPlaybackDuration);
        dest.writeInt(mPadin);
        dest.writeInt(mPadout);
        dest.writeString(mAnalyticsObjectId);

        ArrayList<PlayableResource> resources = mPlayableResources;
        dest.writeInt(resources.size());
        for (PlayableResource resource : resources) {
            // Each resource is written with its own Parcelable form, and the reader restores it
            // through PlayableResourceImpl's class loader.
            dest.writeParcelable(resource, 0);
        }

        dest.writeInt(mDeniedPlatforms.size());
        for (DeniedPlatform platform : mDeniedPlatforms) {
            // Read back with valueOf, so the string written must be the constant's name.
            dest.writeString(platform.toString());
        }
        dest.writeByte((byte) (mIsWatched ? 1 : 0));
        dest.writeInt(mEndCreditsDuration);
    }

    /**
     * Lets Parcel and Intent code rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<PlayableImpl> CREATOR = new Parcelable.Creator<PlayableImpl>() {
        @Override
        public PlayableImpl createFromParcel(Parcel source) {
            return new PlayableImpl(source);
        }

        @Override
        public PlayableImpl[] newArray(int size) {
            return new PlayableImpl[size];
        }
    };

}
