/*
 * Represents one season whose episodes are loaded page by page through the parent class's paging
 * promise. The constructor keeps only the season number. The pager factory fetches each page from
 * the edge manager's children URL and records the server's suggested episode index. It also
 * replaces the season images when present and parses the returned items into episode objects. When
 * a page arrives, the episode list is swapped wholesale, and if the suggested index lies beyond
 * what is loaded, it is reported to the paging promise. Parcelling keeps the season number and
 * suggested index, but not the episode list.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvVodSeasonObject extends ItvParentObject implements Seasoned {

    private static final String TAG = "ItvVodSeasonObject";

    /**
     * Stays at -1 until a page has been fetched; afterwards it is always zero or greater.
     */
    private int mSuggestedEpisodeIdx = -1;
    /**
     * Starts as an empty immutable list and is replaced, never mutated, when the pager delivers
     * content.
     */
    private List<ItvVodAssetObject> episodeList = Collections.emptyList();
    private int mSeasonNumber;

    public ItvVodSeasonObject(ItvJSONParser<?> parser, JSONObject o) {
        super(parser, o);
        mSeasonNumber = o.optInt("seasonNumber");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mSeasonNumber);
        dest.writeInt(mSuggestedEpisodeIdx);
    }

    private ItvVodSeasonObject(Parcel in) {
        super(in);
        mSeasonNumber = in.readInt();
        mSuggestedEpisodeIdx = in.readInt();
    }

    public int getSuggestedEpisodeIdx() {
        return mSuggestedEpisodeIdx;
    }

    private void setSuggestedEpisodeIdx(int idx) {
        mSuggestedEpisodeIdx = idx;
    }

    public List<ItvVodAssetObject> getEpisodeList() {
        return episodeList;
    }

    @Override
    public int getSeasonNumber() {
        return mSeasonNumber;
    }


    /**
     * If the suggested index is not yet covered by the loaded list, it is passed to `itemHit`. For
     * example, with a suggested index of 12 and 10 episodes loaded, `itemHit(12)` is called.
     */
    private void replaceAllEpisodes(List<ItvVodAssetObject> eList) {
        episodeList = eList;
        if (getSuggestedEpisodeIdx() >= episodeList.size()) {
            getPagingPromise().itemHit(getSuggestedEpisodeIdx());
        }
    }

    @Override
    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
        final ItvSession session = ItvSession.getInstance();
        return new VODPagerFactory(session, this) {
            @Override
            public List<CommonInfo> getPage(int page, int perPage, List<CommonInfo> currentContent) throws Exception {
                return getSeasonEpisodes(getFilterRestricted(), page, perPage, session.getEdgeManager(), session.getBus().http);
            }

            @Override
            public void contentUpdated(List<CommonInfo> content) {
                // The raw cast relies on the page factory returning only `ItvVodAssetObject`
                // items, which is what `getSeasonEpisodes` parses.
                replaceAllEpisodes((List) content);
            }
        };
    }

    /**
     * Performs one blocking request for the given page and size. It updates the suggested index
     * and images as side effects, then returns the parsed episodes. JSON, IO or edge errors
     * propagate to the pager.
     */
    private List<CommonInfo> getSeasonEpisodes(boolean filterRestricted, int page, int count, ItvEdgeManager manager, AbsUrlCommunicator http) throws EdgeCommException, JSONException, IOException {
        String url = manager.getNextPageUrl(manager.getChildrenUrl(this), filterRestricted, page, count, true, true);
        String response = manager.getJSON(new URL(url), manager.getGetAuthHeadersMap(EndPoint.Id.edge), this, http);
        JSONObject jResult = new JSONObject(response);
        JSONObject contents = jResult.getJSONObject("contents");
        JSONObject season = contents.getJSONObject("season");
        // The server value is treated as one-based. For example, 3 becomes 2 and 1 becomes 0,
        // while a missing value or 0 becomes -1 and is clamped to 0.
        int suggIdx = season.optInt("suggIdx", 0);
        suggIdx--;
        if (suggIdx <= 0) {
            suggIdx = 0;
        }
        setSuggestedEpisodeIdx(suggIdx);

        // Images are optional. A missing or malformed images block is only logged, and the
        // episodes are still returned.
        try {
            JSONArray images = season.getJSONObject("images").getJSONArray("image");
            setImages(ItvCommonObject.Image.parseFromJSONArray(images));
        } catch (JSONException e) {
            ItvLog.d(TAG, "Unable to parse images", e);
        }

        // Unlike images, a missing "content" array throws a `JSONException` and fails the whole
        // page.
        JSONArray content = contents.getJSONArray("content");

        @SuppressWarnings("unchecked")
        ItvList<ItvVodAssetObject> episodes = new ItvList<>();
        episodes.parseFromJSONArray(content, ItvVodAssetObject.class);
        return (List)episodes;
    }

    public static final Parcelable.Creator<ItvVodSeasonObject> CREATOR = new Parcelable.Creator<ItvVodSeasonObject>() {
        @Override
        public ItvVodSeasonObject createFromParcel(Parcel in) {
            return new ItvVodSeasonObject(in);
        }

        @Override
        public ItvVodSeasonObject[] newArray(int size) {
            return new ItvVodSeasonObject[size];
        }
    };
}
