/*
 * Holds the shared metadata of a content item: its URI, title, description, content and analytics
 * ids, children reference, images, thumbnail and a technically-playable flag. Instances come from
 * default values, from a copy of another CommonInfoUnit, from a Parcel, or from a JSON object read
 * key by key through a ResponseDataMapper. The JSON path also rewrites season and episode URIs
 * when pay-per-view is enabled, and it decides playability from the listed playback resources.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonInfoImpl implements CommonInfoUnit, Parcelable {

    private static final String TAG = CommonInfoImpl.class.getSimpleName();
    private final String mAnalyticsSubObjectId;
    private final String mChildren;
    private final String mContentId;
    private final String mDescription;
    private List<ItvCommonObject.Image> mImages;
    private final String mThumbnail;
    private String mTitle;
    private String mUri;
    private boolean mTechnicallyPlayable;
    /**
     * Path segments swapped by the JSON constructor; the trailing slash keeps an already rewritten
     * "/season_ppv/" URI from matching "/season/" again.
     */
    private static String WS_API_ITEM_SEASON = "/api/content/item/season/";
    private static String WS_API_ITEM_SEASON_PPV = "/api/content/item/season_ppv/";
    private static String WS_API_ITEM_EPISODE="/api/content/item/episode/";
    private static String WS_API_ITEM_EPISODE_PPV="/api/content/item/episode_ppv/";


    /**
     * Leaves mTechnicallyPlayable false and the thumbnail and analytics id null, with empty
     * content id, description and title.
     */
    public CommonInfoImpl(String uri, String children) {
        mAnalyticsSubObjectId = null;
        mChildren = children;
        mContentId = "";
        mDescription = "";
        mImages = new ArrayList<>();
        mThumbnail = null;
        mTitle = "";
        mUri = uri;
    }

    public CommonInfoImpl() {
        this("", "");
    }

    /**
     * Stores the other unit's image list as returned, without building a new list here.
     */
    public CommonInfoImpl(CommonInfoUnit commonInfoUnit) {
        mAnalyticsSubObjectId = commonInfoUnit.getAnalyticsSubObjectId();
        mChildren = commonInfoUnit.getChildren();
        mContentId = commonInfoUnit.getContentId();
        mDescription = commonInfoUnit.getDescription();
        mImages = commonInfoUnit.getImages();
        mThumbnail = commonInfoUnit.getThumbnail();
        mTitle = commonInfoUnit.getTitle();
        mUri = commonInfoUnit.getUri();
        mTechnicallyPlayable = commonInfoUnit.isTechnicallyPlayable();
    }

    public CommonInfoImpl(ResponseDataMapper responseDataMapper, ItvJSONParser<?> parser, JSONObject jsonObject) {
        mUri = responseDataMapper.valueFor(parser, jsonObject, "CommonInfoUnit.uri", "");
        // Only one rewrite applies, with season checked first, and only while the session's PPV
        // controller reports PPV enabled; for example "/api/content/item/episode/42" becomes
        // "/api/content/item/episode_ppv/42".
        if(mUri.contains(WS_API_ITEM_SEASON) && ItvSession.getInstance().getPpvController().isPpvEnabled()){
            mUri=mUri.replace(WS_API_ITEM_SEASON,WS_API_ITEM_SEASON_PPV);
        }else if(mUri.contains(WS_API_ITEM_EPISODE) && ItvSession.getInstance().getPpvController().isPpvEnabled()){
            mUri=mUri.replace(WS_API_ITEM_EPISODE,WS_API_ITEM_EPISODE_PPV);
        }
        mAnalyticsSubObjectId = responseDataMapper.valueFor(parser, jsonObject, "CommonInfoUnit.analytics_sub_object_id", "");
        mChildren = responseDataMapper.valueFor(parser, jsonObject, "CommonInfoUnit.children", "");
        mContentId = responseDataMapper.valueFor(parser, jsonObject, "CommonInfoUnit.content_id", "");
        String description = responseDataMapper.valueFor(parser, jsonObject, "CommonInfoUnit.description", "");
        // An empty description falls back to the reduced description, which itself defaults to
        // empty.
        mDescription = description.isEmpty() ? responseDataMapper.valueFor(parser, jsonObject, "CommonInfoUnit.reduced_description", "") : description;
        // Thumbnails are read only below API level 4; from level 4 on, mThumbnail is null.
        if(ItvEdgeManager.getApiLevel() < 4) {
            String thumbnail = responseDataMapper.valueFor(parser, jsonObject, "CommonInfoUnit.thumbnail", "");
            // An empty value, or one containing "/default", is stored as null, so on this path
            // getThumbnail yields either null or a non-empty string.
            if (thumbnail.isEmpty() || thumbnail.contains("/default")) {
                thumbnail = null;
            }
            mThumbnail = thumbnail;
        } else {
            mThumbnail = null;
        }
        mTitle = responseDataMapper.valueFor(parser, jsonObject, "CommonInfoUnit.title", "");
        // A missing images key yields an empty list, so getImage can scan it without a null check.
        if(responseDataMapper.has(parser, jsonObject, "CommonInfoUnit.images")) {
            mImages = ItvCommonObject.Image.parseFromJSONArray(responseDataMapper.valueFor(parser, jsonObject, "CommonInfoUnit.images", ResponseDataMapper.DEFAULT_JSON_ARRAY));
        } else {
            mImages = new ArrayList<>();
        }
        // When the resource list is present it overrides any technically_playable field. The flag
        // is true only if at least one resource protocol passes Protocol.isTechnicallyPlayable, so
        // an empty array gives false.
        if (responseDataMapper.has(parser, jsonObject, "PlayableUnit.multiple_playback_resources")) {
            mTechnicallyPlayable = false;
            final JSONArray resources = responseDataMapper.valueFor(parser, jsonObject, "PlayableUnit.multiple_playback_resources", ResponseDataMapper.DEFAULT_JSON_ARRAY);
            final int resourceCount = resources.length();
            if (resourceCount > 0) {
                for (int i = 0; i < resourceCount; i++) {
                    // An entry that fails with JSONException or IllegalArgumentException is logged
                    // and skipped, and the loop moves to the next one; the break stops at the
                    // first playable match.
                    try {
                        PlayableResource.Protocol protocol = PlayableResource.Protocol.from(responseDataMapper.valueFor(parser, resources.getJSONObject(i), "PlayableResource.resource_protocol", ""));
                        if (PlayableResource.Protocol.isTechnicallyPlayable(protocol.name())) {
                            mTechnicallyPlayable = true;
                            break;
                        }
                    } catch (JSONException | IllegalArgumentException e) {
                        ItvLog.d(TAG, e.toString());
                    }
                }
            }
        } else {
            // Without a resource list, the flag comes from its own key and defaults to true when
            // that key is absent.
            mTechnicallyPlayable = responseDataMapper.valueFor(parser, jsonObject, "CommonInfoUnit.technically_playable", true);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
     * one method without the other shifts every later value.
     */
    protected CommonInfoImpl(Parcel in) {
        mAnalyticsSubObjectId = in.readString();
        mChildren = in.readString();
        mContentId = in.readString();
        mDescription = in.readString();
        mImages = in.createTypedArrayList(ItvCommonObject.Image.CREATOR);
        mThumbnail = in.readString();
        mTitle = in.readString();
        mUri = in.readString();
        // The boolean travels as one byte; any nonzero value reads as true.
        mTechnicallyPlayable = in.readByte() != 0;
    }

    public static final Creator<CommonInfoImpl> CREATOR = new Creator<CommonInfoImpl>() {
        @Override
        public CommonInfoImpl createFromParcel(Parcel in) {
            return new CommonInfoImpl(in);
        }

        @Override
        public CommonInfoImpl[] newArray(int size) {
            return new CommonInfoImpl[size];
        }
    };

    public String getUri() {
        return mUri;
    }

    @Deprecated
    public ImageUsage getDefaultImageUsage() {
        return null;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    /**
     * Returns the first image whose usage is the same enum constant, or null when none matches;
     * when two images share a usage, only the earlier one is ever returned. Requires mImages to be
     * non-null.
     */
    public ItvCommonObject.Image getImage(ImageUsage usage) {
        for (ItvCommonObject.Image image : mImages) {
            if (image.usage == usage) {
                return image;
            }
        }
        return null;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getChildren() {
        return mChildren;
    }

    public String getAnalyticsSubObjectId() {
        return mAnalyticsSubObjectId;
    }

    public boolean isTechnicallyPlayable() {
        return mTechnicallyPlayable;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setImages(List<ItvCommonObject.Image> images) {
        this.mImages=images;
    }
    @Override
    public List<ItvCommonObject.Image> getImages() {
        return mImages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAnalyticsSubObjectId);
        dest.writeString(mChildren);
        dest.writeString(mContentId);
        dest.writeString(mDescription);
        dest.writeTypedList(mImages);
        dest.writeString(mThumbnail);
        dest.writeString(mTitle);
        dest.writeString(mUri);
        dest.writeByte((byte) (mTechnicallyPlayable ? 1 : 0));
    }
}
