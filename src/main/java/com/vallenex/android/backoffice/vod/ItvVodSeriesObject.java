/*
 * Represents a series whose seasons are all fetched in a single request rather than paged. `parse`
 * extends the base parsing with genre, released year and a suggested season index. The pager
 * factory accepts only page 0. It calls `getAllSeasons`, which first fetches and parses the series
 * details when the children reference is empty, then requests up to 2000 children and parses them
 * as season objects. An empty result for a restricted series raises
 * `ParentallyRestrictedException`. Parcelling keeps genre, year and suggested index, but not the
 * seasons list.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.ParentallyRestrictedException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvVodSeriesObject extends ItvParentObject implements Genre {

    private GenreUnit mGenre;

    private String mReleasedYear;

    /**
     * Stays at -1 until `parse` or `getAllSeasons` sets it; both clamp it to zero or greater.
     */
    private int mSuggestedSeasonIdx = -1;

    /**
     * Starts empty and immutable, and is replaced wholesale by `replaceAllSeasons`.
     */
    private List<ItvVodSeasonObject> mSeasonsList = Collections.emptyList();

    private String TAG = "ItvVodSeriesObject";

    public ItvVodSeriesObject(ItvJSONParser<?> parser, JSONObject o) {
        super(parser, o);
    }

    @Override
    protected void parse(ItvJSONParser<?> parser, JSONObject o, ResponseDataMapper mapper) {
        super.parse(parser, o, mapper);
        mGenre = GenreFactory.newUnit(parser, o);
        mReleasedYear = o.optString("releasedYear");
        // The server value is treated as one-based. For example, 2 becomes 1, while 1, 0 or a
        // missing value all become 0.
        int suggIdx = o.optInt("suggIdx", 0);
        suggIdx--;
        if (suggIdx <= 0) {
            suggIdx = 0;
        }
        setSuggestedSeasonIdx(suggIdx);
    }

    public int getSuggestedSeasonIdx() {
        return mSuggestedSeasonIdx;
    }

    private void setSuggestedSeasonIdx(int idx) {
        mSuggestedSeasonIdx = idx;
    }

    public List<ItvVodSeasonObject> getSeasonsList() {
        return mSeasonsList;
    }

    public String getReleasedYear() {
        return mReleasedYear;
    }

    public void setReleasedYear(String reledReleasedYear) {
        this.mReleasedYear = reledReleasedYear;
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        mGenre = unit;
    }

    /**
     * Reads genre, year and suggested index in the same order `writeToParcel` writes them, after
     * the superclass state.
     */
    private ItvVodSeriesObject(Parcel in) {
        super(in);
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mReleasedYear = in.readString();
        setSuggestedSeasonIdx(in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeString(mReleasedYear);
        dest.writeInt(mSuggestedSeasonIdx);
    }

    public static final Parcelable.Creator<ItvVodSeriesObject> CREATOR = new Parcelable.Creator<ItvVodSeriesObject>() {
        @Override
        public ItvVodSeriesObject createFromParcel(Parcel in) {
            return new ItvVodSeriesObject(in);
        }

        @Override
        public ItvVodSeriesObject[] newArray(int size) {
            return new ItvVodSeriesObject[size];
        }
    };

    /**
     * Creates a series known only by its URI. `getAllSeasons` fills in details on demand when
     * `getChildren()` is empty.
     */
    public ItvVodSeriesObject(String uri) {
        super(ItvObjectType.VOD_SERIES);
        setUri(uri);
    }

    /**
     * If the suggested season is beyond the delivered list, its index is passed to the paging
     * promise through `itemHit`.
     */
    private void replaceAllSeasons(List<ItvVodSeasonObject> sList) {
        mSeasonsList = sList;
        if (getSuggestedSeasonIdx() >= mSeasonsList.size()) {
            getPagingPromise().itemHit(getSuggestedSeasonIdx());
        }
    }

    @Override
    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
        ItvSession session = ItvSession.getInstance();
        return new VODPagerFactory(session, this) {

            @Override
            public List<CommonInfo> getPage(int page, int perPage, List<CommonInfo> currentContent) throws Exception {
                // All seasons arrive on page 0, so any other page number is rejected instead of
                // repeating the same request.
                if (page != 0) {
                    throw new IllegalArgumentException("All seasons are returned on page 0!");
                }
                return getAllSeasons(getFilterRestricted(), session.getEdgeManager(), session.getBus().http);
            }

            @Override
            public void contentUpdated(List<CommonInfo> content) {
                replaceAllSeasons((List) content);
            }
        };
    }

    private List<CommonInfo> getAllSeasons(boolean filterRestricted, ItvEdgeManager edgeManager, AbsUrlCommunicator http) throws EdgeCommException, IOException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException, JSONException, ParentallyRestrictedException {
        // Without a children reference, the children URL cannot be built. The details are fetched
        // and re-parsed first, which also refreshes genre, year and suggested index.
        if (TextUtils.isEmpty(getChildren())) {
            JSONObject details = edgeManager.getDetails(this);
            parse(ItvJSONParser.getInstance(getClass()), details, RESP_MAPPER);
        }

        @SuppressWarnings("unchecked")
        ItvList<ItvVodSeasonObject> list = new ItvList();
        // Requests page 0 with a size of 2000 in one call, so every season is expected to fit in a
        // single response.
        String url = edgeManager.getNextPageUrl(edgeManager.getChildrenUrl(this), filterRestricted, 0, 2000, true, false);
        String response = edgeManager.getJSON(new URL(url), edgeManager.getGetAuthHeadersMap(EndPoint.Id.edge), this, http);
        JSONObject jtypes = new JSONObject(response);
        JSONObject contents = jtypes.getJSONObject("contents");
        // A missing "content" array leaves the list empty instead of throwing, which lets the
        // restriction check below run.
        JSONArray seasonsArray = contents.optJSONArray("content");
        if (seasonsArray != null) {
            list.parseFromJSONArray(seasonsArray, ItvVodSeasonObject.class, ItvList.NO_IGNORE_TYPES);
        }
        // An empty list from a restricted series is reported as a parental restriction rather than
        // as a series with no seasons.
        if (list.isEmpty() && isRestricted()) {
            throw new ParentallyRestrictedException("Serial is restricted");
        }
        JSONObject series = contents.getJSONObject("series");
        if (series != null) {
            // Uses the same one-based-to-zero-based conversion and clamp as `parse`, overriding
            // any index set there.
            int suggIdx = series.optInt("suggIdx", 0);
            suggIdx--;
            if (suggIdx <= 0) {
                suggIdx = 0;
            }
            setSuggestedSeasonIdx(suggIdx);
        }
        return (List) list;
    }

}
