package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Content JSON of the back office (shaped as its list and item answers) parsed through
 * ItvJSONParser / ItvList and the objects' mappers.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentParsingTest {

    /**
     * contentId is a string and number an integer; both come out as ints on the channel.
     */
    private static final String CHANNEL = "{\"contentType\": \"TV_CHANNEL\", \"contentId\": \"12\","
            + " \"uri\": \"/api/content/item/tv_channel/12\", \"children\": \"/api/content/list/tv_channel/12\","
            + " \"title\": \"News 24\", \"number\": 7, \"channelDotNumber\": \"7.1\", \"callSign\": \"N24\","
            + " \"channelType\": \"LIVE\", \"adult\": 0,"
            + " \"channelRules\": {\"catchupTv\": true, \"networkRecordable\": false},"
            + " \"parentalLevel\": {\"ratingType\": \"TV\", \"ratingId\": 4, \"rating\": \"TV-14\", \"language\": true},"
            + " \"images\": {\"image\": [{\"URLprefix\": \"http://img/\", \"URLsuffix\": \"n24.png\", \"usage\": \"CH_LOGO\", \"imageSource\": \"DIRECT\"}]},"
            + " \"playbackResources\": {\"resource\": [{\"url\": \"http://cdn/n24/index.m3u8\", \"protocol\": \"HLS\", \"encrypted\": false}]}}";

    private static final String TV_SEASON = "{\"contentType\": \"SEASON\", \"uri\": \"/api/content/item/season_ppv/5\","
            + " \"title\": \"Harbour Lights\", \"number\": 2, \"releasedYear\": \"2019\","
            + " \"genres\": {\"genre\": [{\"name\": \"Drama\"}, {\"name\": \"Crime\"}]},"
            + " \"episodes\": {\"episode\": ["
            + "  {\"contentType\": \"EPISODE\", \"uri\": \"/api/content/item/episode_ppv/51\", \"contentId\": \"51\", \"number\": 1,"
            + "   \"title\": \"Arrival\", \"channelId\": 12, \"startDateTime\": 1700000000000, \"duration\": 2700,"
            + "   \"sources\": {\"source\": [{\"type\": \"CATCHUP_TV\"}, {\"type\": \"TELEPORT\"}]}},"
            + "  {\"contentType\": \"EPISODE\", \"uri\": \"/api/content/item/episode_ppv/52\", \"contentId\": \"52\", \"number\": 2,"
            + "   \"title\": \"Departure\", \"channelId\": 12, \"startDateTime\": 1700003600000, \"duration\": 2600}"
            + " ]}}";

    private static final String VOD_LIST = "[{\"contentType\": \"VOD_SERIES\", \"uri\": \"/api/content/item/series/9\","
            + " \"children\": \"/api/content/list/series/9\", \"title\": \"Harbour Lights\", \"releasedYear\": \"2019\","
            + " \"suggIdx\": 3, \"genres\": {\"genre\": [{\"name\": \"Drama\"}, {\"name\": \"Crime\"}]}},"
            + " {\"contentType\": \"VOD_SEASON\", \"uri\": \"/api/content/item/vod_season/91\", \"title\": \"Season 2\", \"seasonNumber\": 2},"
            + " {\"contentType\": \"NOT_A_TYPE\", \"uri\": \"/x\"}]";

    @Test
    public void parsesAChannelFromItsContentType() throws Exception {
        // The returned class is picked from contentType.
        CommonInfo info = ItvJSONParser.parse(new JSONObject(CHANNEL));

        assertTrue(info instanceof ItvChannelObject);
        TvChannel channel = (TvChannel) info;
        assertEquals(ItvObjectType.TV_CHANNEL, channel.getType());
        assertEquals(12, channel.getChannelId());
        assertEquals("7.1", channel.getChannelNumber());
        // getChannelNumber gives channelDotNumber ("7.1"); getChannelIntNumber gives number (7).
        assertEquals(7, channel.getChannelIntNumber());
        assertEquals("N24", channel.getCallSign());
        assertEquals(TvChannelUnit.ChannelType.LIVE, channel.getChannelType());
        assertTrue(channel.isCatchupEnabled());
        assertFalse(channel.isNDVREnabled());
        // The rating gains " L" when the language flag is true: "TV-14" becomes "TV-14 L".
        assertEquals("TV-14 L", channel.getRating());
        assertEquals("http://img/n24.png", channel.getImage(ImageUsage.CH_LOGO).source);
        // A usage with no image gives null.
        assertNull(channel.getImage(ImageUsage.BROWSE));
        assertEquals("http://cdn/n24/index.m3u8", channel.getDefaultPlayableResource().getPlaybackUrl());
    }

    @Test
    public void channelSurvivesAParcel() throws Exception {
        ItvChannelObject channel = ItvJSONParser.parse(ItvChannelObject.class, new JSONObject(CHANNEL));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(channel, 0);
        // Rewinds to the start; without it the read would begin after the written data.
        parcel.setDataPosition(0);
        ItvChannelObject copy = parcel.readParcelable(ItvChannelObject.class.getClassLoader());
        parcel.recycle();

        // The copy must equal the original and keep its fields and playable resource.
        assertEquals(channel, copy);
        assertEquals("7.1", copy.getChannelNumber());
        assertEquals(ItvObjectType.TV_CHANNEL, copy.getType());
        assertNotNull(copy.getDefaultPlayableResource());
    }

    @Test
    public void parsesALiveSeasonWithItsEpisodes() throws Exception {
        ItvTvSeasonObject season = ItvJSONParser.parse(ItvTvSeasonObject.class, new JSONObject(TV_SEASON));

        assertEquals(2, season.getSeasonNumber());
        assertEquals("Drama, Crime", season.getGenre());
        EpisodeItem[] episodes = season.getEpisodes();
        assertEquals(2, episodes.length);
        assertEquals("Arrival", episodes[0].getTitle());
        assertEquals(12, episodes[0].getMainSource().getChannelId());
        // Epoch milliseconds such as 1700000000000 exceed int, so the start is read as a long.
        assertEquals(1700000000000L, episodes[0].getMainSource().getStartDateTime());
        // an unknown source type is kept as UNKNOWN, not dropped
        assertEquals(2, episodes[0].getAvailableSources().length);
        // indexOfEpisode takes an episode number and returns its array index: number 2 is at index
        // 1, and an absent number gives -1.
        assertEquals(1, season.indexOfEpisode(2));
        assertEquals(-1, season.indexOfEpisode(7));
        // a season's duration is its first episode's
        assertEquals(2700, season.getDuration());
    }

    @Test
    public void parsesAVodListByTypeAndSkipsUnknownTypes() throws Exception {
        List<CommonInfo> list = new ItvList<CommonInfo>().parseFromJSONArray(new JSONArray(VOD_LIST));

        // All three entries are kept; the one with an unknown content type stays as GENERIC.
        assertEquals(3, list.size());
        ItvVodSeriesObject series = (ItvVodSeriesObject) list.get(0);
        assertEquals("Drama, Crime", series.getGenre());
        assertEquals("/api/content/list/series/9", series.getChildren());
        ItvVodSeasonObject season = (ItvVodSeasonObject) list.get(1);
        assertEquals(2, season.getSeasonNumber());
        assertEquals(ItvObjectType.GENERIC, list.get(2).getType());
    }

    /**
     * Maps each key to a path of JSON names walked from the object given.
     */
    private static class Mapper extends BaseResponseDataMapper {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("Test.title", new String[]{"title"});
            // Two steps: "resources" is an array, then "url" is read from its first object.
            map.put("Test.first_url", new String[]{"resources", "url"});
            map.put("Test.count", new String[]{"count"});
            map.put("Test.upper", new String[]{"title"});
            // The second argument, "?", is what valueFor returns when transform throws, as the
            // last assertion shows.
            setTransformation("Test.upper", new ResponseDataMapper.ValueTransformation<String, String>("", "?") {
                @Override
                public String transform(String value) {
                    // Throws on an empty title so the failure fallback can be exercised.
                    if (value.isEmpty()) {
                        throw new IllegalArgumentException("empty");
                    }
                    return value.toUpperCase();
                }
            });
        }
    }

    @Test
    public void mapperReadsPathsAndFallsBackToDefaults() throws Exception {
        ResponseDataMapper mapper = new Mapper();
        JSONObject json = new JSONObject("{\"title\": \"abc\", \"count\": \"42\","
                + " \"resources\": [{\"url\": \"u1\"}, {\"url\": \"u2\"}]}");

        assertEquals("abc", mapper.valueFor(null, json, "Test.title", ""));
        // a step through an array takes its first object
        assertEquals("u1", mapper.valueFor(null, json, "Test.first_url", ""));
        // the value is read with the default's type
        assertEquals(Integer.valueOf(42), mapper.valueFor(null, json, "Test.count", -1));
        assertEquals("ABC", mapper.valueFor(null, json, "Test.upper", ""));
        // unknown key, missing value and JSON null give the caller's default
        assertEquals("d", mapper.valueFor(null, json, "Test.none", "d"));
        assertEquals("d", mapper.valueFor(null, new JSONObject(), "Test.title", "d"));
        assertEquals("d", mapper.valueFor(null, new JSONObject("{\"title\": null}"), "Test.title", "d"));
        // A JSON null counts as absent for has, just as it gives the default for valueFor.
        assertFalse(mapper.has(null, new JSONObject("{\"title\": null}"), "Test.title"));
        // a failing transformation gives the transformation's default
        assertEquals("?", mapper.valueFor(null, new JSONObject("{\"title\": \"\"}"), "Test.upper", ""));
    }
}
