/*
 * Builds a full TV episode from JSON on top of the list-item units. It adds description, rating,
 * duration, year, season data, credits and genre. Each "sources" entry's content list is grouped
 * by source type into an EnumMap. setCommonSourcesFields then stamps every sourced program with
 * its type, the shared title, the episode title and the images. The parcel layout extends the
 * parent's with the source map followed by the scalar fields in a fixed order. Several
 * VideoDetails members return fixed values or ignore their argument.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleSourcesUnit;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The implementation of the {@link TvEpisode} object.
 */
public class ItvTvEpisodeObject extends ItvTvEpisodeItemObject implements TvEpisode, VideoDetails, Parcelable {

    private static final String TAG = ItvTvEpisodeObject.class.getName();
    /**
     * Holds only the types whose entries parsed. EnumMap iterates in enum declaration order.
     */
    private final EnumMap<MultipleAvailableSources.Source, ItvSourcedProgramObject[]> mSources
            = new EnumMap<>(MultipleAvailableSources.Source.class);

    private final String mDescription;
    private final int mDuration;
    private final String mProductionYear;
    private final String mRating;
    private final String mSeasonUri;
    private final String mSeriesTitle;
    private final int mSeasonNumber;
    private final NumberedItemUnit _numberedSeason;
    private final GenreUnit mGenre;
    private String mEpisodeTitle;
    /**
     * Filled lazily by getSeasonEpisodeString and then parcelled, so a restored object keeps the
     * string built with the first Context.
     */
    private String mSeasonEpisodeNumber; // cached building
    private final CreditsUnit mCredits;

    public ItvTvEpisodeObject(ItvJSONParser<?> p, org.json.JSONObject o) {
        super(p, o);
        mDescription = p.getString(o, "description");
        mRating = p.getString(o, "parentalLevel",
                "rating");
        // The episode's own title is kept here because setTitle below replaces the common title
        // with the season's title.
        mEpisodeTitle = p.getString(o, "title");
        mDuration = p.getInt(o, "duration");
        mProductionYear = p.getString(o, "productionYear");
        // optJSONObject yields null when "season" is absent or is not an object. The episode then
        // gets a null season uri, an empty series title and season number -1, which
        // _numberedSeason also carries.
        JSONObject seasonObject = o.optJSONObject("season");
        if (seasonObject != null) {
            mSeasonUri = p.getString(seasonObject, "uri");
            mSeriesTitle = p.getString(seasonObject, "title");
            mSeasonNumber = p.getInt(seasonObject, "number");
        } else {
            mSeasonUri = null;
            mSeriesTitle = "";
            mSeasonNumber = -1;
        }
        _numberedSeason = new NumberedItemImpl(mSeasonNumber);
        // Must run before setCommonSourcesFields, which copies getTitle() into every sourced
        // program.
        setTitle(mSeriesTitle);

        mCredits = CreditsFactory.newUnit(p, o);
        mGenre = GenreFactory.newUnit(p, o);

        final JSONArray sources = p.getJSONArray(o,
                "sources",
                "source");
        final int length = sources.length();
        // Array slots that are not objects are skipped silently. Slots without a "type" are logged
        // and skipped.
        for (int i = 0; i < length; i++) {
            final JSONObject sourceObject = sources.optJSONObject(i);
            if (sourceObject == null) {
                continue;
            }

            final String sourceType = sourceObject.optString("type", null);
            if (sourceType != null) {
                try {
                    // valueOf is case-sensitive and throws IllegalArgumentException for a name
                    // that is not a constant. The catch below logs it and drops only that entry.
                    // If two entries share a type, put keeps the later one's array.
                    final MultipleAvailableSources.Source source = MultipleAvailableSources.Source.valueOf(sourceType);
                    final JSONArray jsonArray = p.getJSONArray(sourceObject, "content");
                    final ItvList ifaces = new ItvList();
                    mSources.put(source, (ItvSourcedProgramObject[]) ifaces.parseFromJSONArray(jsonArray, ItvSourcedProgramObject.class)
                            .toCastArray(ItvSourcedProgramObject.class));

                } catch (IllegalArgumentException e) {
                    ItvLog.w(TAG, "unknown source type " + sourceType);
                }
            } else {
                ItvLog.w(TAG, "missing source type");
            }
        }
        // Runs last, after both the title and mSources are final.
        setCommonSourcesFields();
    }

    /**
     * Mirrors writeToParcel field for field after the parent's units. Each stored ordinal indexes
     * Source.values(), so reordering enum constants would remap restored sources.
     * setCommonSourcesFields is not rerun here; the sourced programs carry whatever their own
     * parcel held.
     */
    protected ItvTvEpisodeObject(Parcel in) {
        super(in);
        final int size = in.readInt();
        for (int i = 0; i < size; i++) {
            mSources.put(MultipleAvailableSources.Source.values()[in.readInt()],
                    in.createTypedArray(ItvSourcedProgramObject.CREATOR));
        }
        mEpisodeTitle = in.readString();
        mSeasonUri = in.readString();
        mDescription = in.readString();
        mRating = in.readString();
        mSeriesTitle = in.readString();
        mDuration = in.readInt();
        mProductionYear = in.readString();
        mSeasonNumber = in.readInt();
        _numberedSeason = in.readParcelable(NumberedItemImpl.class.getClassLoader());
        mSeasonEpisodeNumber = in.readString();
        mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Layout is a count, then one ordinal and typed-array pair per type. With two types
        // present that is 2, ordinal, array, ordinal, array.
        final Set<MultipleAvailableSources.Source> keys = mSources.keySet();
        dest.writeInt(keys.size());
        for (final MultipleAvailableSources.Source src : keys) {
            final ItvSourcedProgramObject[] val = mSources.get(src);
            dest.writeInt(src.ordinal());
            dest.writeTypedArray(val, 0);
        }
        dest.writeString(mEpisodeTitle);
        dest.writeString(mSeasonUri);
        dest.writeString(mDescription);
        dest.writeString(mRating);
        dest.writeString(mSeriesTitle);
        dest.writeInt(mDuration);
        dest.writeString(mProductionYear);
        dest.writeInt(mSeasonNumber);
        dest.writeParcelable(_numberedSeason, flags);
        dest.writeString(mSeasonEpisodeNumber);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
    }

    /**
     * Walks every Source constant and skips those with no parsed array.
     */
    private void setCommonSourcesFields() {
        for (final MultipleAvailableSources.Source source : MultipleAvailableSources.Source.values()) {
            final ItvSourcedProgramObject[] sources = mSources.get(source);
            if (sources != null) {
                for (final ItvSourcedProgramObject s: sources) {
                    s.setSource(source);
                    s.setTitle(getTitle());
                    s.setEpisodeTitle(mEpisodeTitle);
                    s.setImages(getImages());
                }
            }
        }
    }

    /**
     * A null or empty argument falls back to the types reported by the sources unit. Those types
     * come from the mapper parse, while mSources comes from this class's own parse of the same
     * array. Results are concatenated in the requested order, and types absent from mSources add
     * nothing. For example, asking for A then B with two A programs and no B yields two items.
     */
    @Override
    public ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... sources) {
        if (sources == null || sources.length == 0) {
            sources = getAvailableSources();
        }
        final ItvList<ItvSourcedProgramObject> result = new ItvList<>();
        for (final MultipleAvailableSources.Source source : sources) {
            final ItvSourcedProgramObject[] items = mSources.get(source);
            if (items != null) {
                result.addAll(Arrays.asList(items));
            }
        }
        return result.toCastArray(ItvSourcedProgramObject.class);
    }

    @Override
    public String getSeasonUri() {
        return mSeasonUri;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public String getRating() {
        return mRating;
    }

    @Override
    public String getYear() {
        return mProductionYear;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getEpisodeTitle() {
        return mEpisodeTitle;
    }

    @Override
    public void setEpisodeTitle(final String episodeTitle) { this.mEpisodeTitle = episodeTitle; }

    /**
     * Computed from the season number and episode number on the first call only. Later calls
     * ignore their context.
     */
    @Override
    public String getSeasonEpisodeString(Context context) {
        if (mSeasonEpisodeNumber == null) {
            mSeasonEpisodeNumber = UIUtils.getSeasonEpisodeString(
                    context, _numberedSeason.getNumber(), getNumber());
        }
        return mSeasonEpisodeNumber;
    }

    /**
     * Same value as getNumber, taken from the numbered item unit's "number" field.
     */
    @Override
    public int getEpisodeNumber() {
        return super.getNumber();
    }

    @Override
    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    public static final Creator<ItvTvEpisodeObject> CREATOR
            = new Creator<ItvTvEpisodeObject>() {
        public ItvTvEpisodeObject createFromParcel(Parcel in) {
            return new ItvTvEpisodeObject(in);
        }

        public ItvTvEpisodeObject[] newArray(int size) {
            return new ItvTvEpisodeObject[size];
        }
    };

    /**
     * Fixed to false for every episode, as is isCC.
     */
    @Override
    public boolean isHD() {
        return false;
    }

    @Override
    public boolean isCC() {
        return false;
    }

    /**
     * Ignores its argument, as do setEpisodicUnit, setGenreUnit, setMultipleSourcesUnit and
     * setVideoDetailsUnit. Genre and credits stay as built in the constructor.
     */
    @Override
    public void setCreditsUnit(CreditsUnit creditsUnit) {

    }

    @Override
    public void setEpisodicUnit(EpisodicUnit episodicUnit) {

    }

    @Override
    public void setGenreUnit(GenreUnit genreUnit) {

    }

    @Override
    public String getTrailer() {
        return null;
    }

    @Override
    public MultipleSourcesUnit getMultipleSourcesUnit() {
        return null;
    }

    @Override
    public void setMultipleSourcesUnit(MultipleSourcesUnit multipleSourcesUnit) {

    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return null;
    }

    @Override
    public EpisodicUnit getEpisodicUnit() {
        return null;
    }

    @Override
    public boolean hasTrailer() {
        return false;
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return null;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit videoDetailsUnit) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Does nothing with the given title or images. The private no-argument overload is what fills
     * the source fields.
     */
    @Override
    public void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images) {

    }
}
