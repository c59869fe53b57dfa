/*
 * Models a trailer as six units (parental restriction, common info, playback, video details,
 * credits, genre), exposing each through the interfaces the class implements. The JSON constructor
 * builds every unit from the same server object, four of them through the shared RESP_MAPPER,
 * which links unit field keys to JSON names, and may then rebuild the playback resources.
 * Instances travel as Parcels, with the parcel constructor reading the units in the order
 * writeToParcel writes them. Trailer queries always report no trailer, and bookmarks are
 * unsupported.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Represents ITV object of type {@link com.vallenex.android.constants.ItvObjectType#TRAILER}
 */
public class ItvTrailerObject extends ItvObject implements CommonInfo, Playable, VideoDetails, Parcelable {

    /**
     * Shared by all trailer instances; each entry links a unit field key to one or two JSON names,
     * and HashMap.put replaces an earlier entry with the same key, so repeated keys below end with
     * the value from their later line.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> m) {
            m.put("ParentalyRestricted.rating_data"               , new String[] { "parentalLevel"                                                } );
            m.put("ParentalyRestricted.type"                      , new String[] { "contentType"                                                  } );
            m.put("CommonInfoUnit.uri"                            , new String[] { "uri"                                                          } );
            m.put("CommonInfoUnit.thumbnail"                      , new String[] { "thumbnail"                                                    } );
            m.put("CommonInfoUnit.images"                         , new String[] { "images", "image"                                              } );
            m.put("CommonInfoUnit.title"                          , new String[] { "title"                                                        } );
            m.put("CommonInfoUnit.content_id"                     , new String[] { "contentId"                                                    } );
            m.put("CommonInfoUnit.reduced_description"            , new String[] { "reducedDescription"                                           } );
            m.put("CommonInfoUnit.description"                    , new String[] { "description"                                                  } );
            m.put("CommonInfoUnit.children"                       , new String[] { "children"                                                     } );
            m.put("PlayableUnit.multiple_playback_resources"      , new String[] { "playbackResources", "resource"                                } );
            m.put("PlayableResource.resource_protocol"            , new String[] { "protocol"                                                     } );
            // The same "protocol" value feeds both the resource protocol and this flag; the
            // transformation set below turns it into a Boolean.
            m.put("CommonInfoUnit.technically_playable"           , new String[] { "protocol"                                                     } );
            m.put("PlayableUnit.analytics_object_id"              , new String[] { "contentId"                                                    } );
            m.put("PlayableUnit.trickplay_allowed"                , new String[] { "trickPlay"                                                    } );
            m.put("PlayableUnit.multiple_playback_resources"      , new String[] { "playbackResources", "resource"                                } );
            m.put("PlayableUnit.denied_platforms"                 , new String[] { "playback_blocking_rule"                                       } );
            m.put("PlayableResource.playback_url"                 , new String[] { "resource", "vsFile"                                           } );
            m.put("PlayableResource.resource_encryption"          , new String[] { "encryption"                                                   } );
            m.put("PlayableResource.resource_protocol"            , new String[] { "protocol"                                                     } );
            m.put("PlayableResource.resource_playback_url"        , new String[] { "url"                                                          } );

            // Converts the raw protocol string into a playable flag through
            // PlayableResource.Protocol.isTechnicallyPlayable instead of storing the string.
            setTransformation("CommonInfoUnit.technically_playable", new ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String value) {
                    return PlayableResource.Protocol.isTechnicallyPlayable(value);
                }
            });
        }
    };

    /**
     * Creates new <b>empty</b> trailer object instance with predefined object type
     */
    public ItvTrailerObject() {
        // Only the parental unit is set here, tagged with the TRAILER type; the other five units
        // stay null until their setters are called.
        super();

        mParental = new ParentallyRestrictedImpl(ItvObjectType.TRAILER);
    }

    /**
     * Creates new object instance built from given parcel
     *
     * @param in the parcel
     */
    protected ItvTrailerObject(final Parcel in) {
        // Field order must match writeToParcel exactly; each unit is read with its Impl class
        // loader so that the matching Parcelable creator can be found.
        this.mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        this.mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        this.mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        this.mDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        this.mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
        this.mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
    }

    /**
     * Create new instance using values taken from JSON object
     *
     * @param parser the object parser from which ITV method call was made
     * @param json   the JSON object sent by server
     *
     * @see JSONObject
     */
    public ItvTrailerObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);

        // These four units read the same JSON through RESP_MAPPER and the calling parser; credits
        // and genre come from their factories instead.
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        mPlayable = new PlayableImpl(RESP_MAPPER, parser, json);
        mDetails = new VideoDetailsImpl(RESP_MAPPER, parser, json);
        mCredits = CreditsFactory.newUnit(parser, json);
        mGenre = GenreFactory.newUnit(parser, json);

        // When the JSON has no playback resources entry, each resource already in the list is
        // replaced by a new PlayableResourceImpl with false as its first argument, keeping its
        // protocol, URL, analytics sub-id, encryption, padin and padout.
        if (!RESP_MAPPER.has(parser, json, "PlayableUnit.multiple_playback_resources")) {
            // The snapshot keeps the original entries so they survive the clear on the next line
            // while the list is refilled.
            ArrayList<PlayableResource> list = new ArrayList<>(this.getMultiplePlayableResources());
            this.getMultiplePlayableResources().clear();
            for (PlayableResource resource : list) {
                this.getMultiplePlayableResources().add(new PlayableResourceImpl(false, resource.getPlayableProtocol(), resource.getPlaybackUrl(), resource.getAnalyticsSubObjectId(), resource.getEncryptionType(), resource.getPadin(), resource.getPadout()));
            }
        }
    }

    /**
     * @return the URI which identifies related object on Edge server
     */
    @Override
    protected String getUniqueId() {
        // The trailer's URI serves as its unique id.
        return getUri();
    }

    /**
     * Each field backs one implemented interface; getters return the stored unit, and every setter
     * stores a new Impl built from the given unit rather than the argument itself.
     */
    private ParentallyRestrictedUnit    mParental   ;
    private CommonInfoUnit              mCommonInfo ;
    private PlayableUnit                mPlayable   ;
    private VideoDetailsUnit            mDetails    ;
    private CreditsUnit                 mCredits    ;
    private GenreUnit                   mGenre      ;

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit unit) {
        this.mDetails = new VideoDetailsImpl(unit);
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit common) {
        this.mCommonInfo = new CommonInfoImpl(common);
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    /**
     * Returns an ItvPlayableObject built from this trailer, not another ItvTrailerObject, so
     * callers get the general playable type.
     */
    @Override
    public Playable clone() {
        return new ItvPlayableObject(this);
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // True if the base class reports direct playability or the playable unit does; for
        // example, a trailer whose protocol maps to false is still playable when
        // isPlayableDirectly holds.
        return isPlayableDirectly() || mPlayable.isTechnicallyPlayable();
    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit unit) {
        this.mCredits = new CreditsImpl(unit);
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        this.mGenre = new GenreImpl(unit);
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit unit) {
        this.mPlayable = new PlayableImpl(unit);
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        this.mParental = new ParentallyRestrictedImpl(unit);
    }

    @Override
    public String getTrailer() {
        // A trailer has no trailer of its own, so this method and hasTrailer both report none.
        return null;
    }

    @Override
    public boolean hasTrailer() {
        return false;
    }

    @Override
    public boolean isBookmarkSupported() {
        return false;
    }

    @Override
    public int getDuration() {
        // Taken from the video details unit, so it needs that unit to be set.
        return mDetails.getDuration();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Writes the six units in the order the protected Parcel constructor reads them;
        // reordering either side corrupts the restored object.
        out.writeParcelable(mParental, flags);
        out.writeParcelable(mCommonInfo, flags);
        out.writeParcelable(mPlayable, flags);
        out.writeParcelable(mDetails, flags);
        out.writeParcelable(mCredits, flags);
        out.writeParcelable(mGenre, flags);
    }

    /**
     * Android uses this to rebuild trailers from parcels through the protected constructor.
     */
    public static final Creator<ItvTrailerObject> CREATOR = new Creator<ItvTrailerObject>() {
        @Override
        public ItvTrailerObject createFromParcel(Parcel source) {
            return new ItvTrailerObject(source);
        }

        @Override
        public ItvTrailerObject[] newArray(int size) {
            return new ItvTrailerObject[size];
        }
    };

}
