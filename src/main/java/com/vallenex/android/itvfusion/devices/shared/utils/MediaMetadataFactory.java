/*
 * Builds Google Cast MediaMetadata for an asset. from() first creates metadata holding the asset's
 * uri under the custom key "uri" and one WebImage per entry in RESOLUTIONS. It then passes that
 * metadata to enrich(), which sets title and subtitle differently for channels, series episodes
 * and other video details. enrich() can also be used alone on existing metadata, and it adds
 * images only if none are present yet. Thumbnail URLs come from the session's edge manager, which
 * is queried once per resolution using a per-resolution list of image usages in priority order.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.net.Uri;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;

public class MediaMetadataFactory {
    private static final String TAG = MediaMetadataFactory.class.getSimpleName();

    // width, height pairs
    private static final int[][] RESOLUTIONS = {
            {252, 252},
            {1280, 720},
            {720, 1280},
    };

    /**
     * The asset must be non-null, because newMetadata dereferences it before enrich's null guard
     * is reached.
     */
    public static MediaMetadata from(CommonInfo asset) {
        return enrich(newMetadata(asset), asset);
    }

    /**
     * Reads back the title and subtitle that the set overloads stored.
     */
    public static Pair<String, String> asPair(MediaMetadata metadata) {
        String title = metadata.getString(MediaMetadata.KEY_TITLE);
        String subtitle = metadata.getString(MediaMetadata.KEY_SUBTITLE);
        return new Pair<>(title, subtitle);
    }

    /**
     * The order of the checks matters: a channel wins first, then a series episode, then plain
     * video details, so an episodic VideoDetails asset gets the series title rather than its own.
     * If nothing matches, or commonInfo is null, the title and subtitle are left untouched.
     */
    public static MediaMetadata enrich(MediaMetadata metadata, CommonInfo commonInfo) {
        if (commonInfo instanceof TvChannel)
            set(metadata, (TvChannel) commonInfo);
        else if (isEpisodic(commonInfo))
            set(metadata, (Episodic) commonInfo);
        else if (commonInfo instanceof VideoDetails)
            set(metadata, (VideoDetails) commonInfo);

        // Images are added only to metadata that has none, so calling enrich on the output of
        // from() does not add them twice; it retries only when the first pass added nothing, for
        // example because no edge manager existed.
        if (metadata.getImages().isEmpty() && commonInfo != null)
            set(metadata, commonInfo);

        return metadata;
    }

    /**
     * Implementing Episodic alone is not enough. A VOD object also needs a non-empty series uri,
     * and a TvAsset needs a series schedule type. Any other Episodic returns false and falls
     * through to the VideoDetails branch.
     */
    private static boolean isEpisodic(Object o) {
        if (!(o instanceof Episodic)) return false;

        if (o instanceof ItvVodAssetObject)
            return !TextUtils.isEmpty(((ItvVodAssetObject) o).getSeriesUri());
        else if (o instanceof TvAsset)
            return ((TvAsset) o).getScheduleType().isSeries();

        return false;
    }

    private static MediaMetadata newMetadata(CommonInfo commonInfo) {
        MediaMetadata newMetadata = new MediaMetadata();
        set(newMetadata, commonInfo);
        return newMetadata;
    }

    /**
     * Picks one image per resolution row: the first usage the asset has as a direct image. For
     * example, the DEFAULT row for 1280x720 tries S_DESC, DETAILS, BROWSE; if only DETAILS is
     * direct, DETAILS is requested at 1280x720.
     */
    private static MediaMetadata set(MediaMetadata metadata, CommonInfo commonInfo) {
        metadata.putString("uri", commonInfo.getUri());

        ImageUsage[][] priorities = Image.imagesFor(commonInfo);
        if (priorities != null) {
            for (int i = 0; i < priorities.length; i++) {
                int w = RESOLUTIONS[i][0], h = RESOLUTIONS[i][1];

                // Try to see if a direct image exists
                ImageUsage useImage = null;
                for (ImageUsage img : priorities[i]) {
                    if (commonInfo.hasImage(img) && commonInfo.getImage(img).direct) {
                        useImage = img;
                        break;
                    }
                }

                // With no direct match, the row's first usage is requested even if the asset does
                // not have that image.
                if (useImage == null) {
                    useImage = priorities[i][0];
                }

                // Without an edge manager no image is added for this row, and the metadata keeps
                // only the uri.
                ItvEdgeManager edgeManager = ItvSession.getInstance().getEdgeManager();
                if (edgeManager != null) {
                    String url = edgeManager.getThumbnail(commonInfo, useImage, w, h, 0, 0);
                    // A missing thumbnail URL becomes an empty string, so an image is still added
                    // for every resolution when the edge manager exists.
                    if (url == null) {
                        url = "";
                    }
                    ItvLog.d(TAG, url);
                    metadata.addImage(new WebImage(Uri.parse(url), w, h));
                }
            }
        }

        return metadata;
    }

    /**
     * Channels show their title, or the no-data text if it is empty, with the channel number as
     * the subtitle.
     */
    private static MediaMetadata set(MediaMetadata metadata, TvChannel tvChannel) {
        metadata.putString(MediaMetadata.KEY_TITLE, getTitle(tvChannel.getTitle()));
        metadata.putString(MediaMetadata.KEY_SUBTITLE, tvChannel.getChannelNumber());
        return metadata;
    }

    /**
     * The title is the series title for a VodAsset and the asset's own title otherwise. The
     * subtitle is the season and episode text from DetailedInfoProvider.
     */
    private static MediaMetadata set(MediaMetadata metadata, Episodic episodic) {
        VideoDetails videoDetails = (VideoDetails) episodic;
        String title = videoDetails instanceof VodAsset ? ((VodAsset) videoDetails).getSeriesTitle() : videoDetails.getTitle();
        String subtitle = DetailedInfoProvider.getSeasonEpisodeFullTitle(App.getInstance(), (CommonInfo)episodic);
        metadata.putString(MediaMetadata.KEY_TITLE, getTitle(title));
        metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        return metadata;
    }

    /**
     * A TvAsset gets the subtitle "<channel number> <separator> <channel title>", or an empty
     * string when it has no channel. Any other video gets at most two genres from the session's
     * info provider.
     */
    private static MediaMetadata set(MediaMetadata metadata, VideoDetails videoDetails) {
        ItvSession session = ItvSession.getInstance();
        DetailedInfoProvider detailedInfoProvider = session.getSessionData().getInfoProvider();

        metadata.putString(MediaMetadata.KEY_TITLE, getTitle(videoDetails.getTitle()));
        String subtitle;
        if (videoDetails instanceof TvAsset) {
            TvAsset tvAsset = ((TvAsset) videoDetails);
            if(tvAsset.getChannel() != null){
                subtitle = tvAsset.getChannel().getChannelNumber() + " " + session.getContext().getString(R.string.episode_number_title_separator) + " " + tvAsset.getChannel().getTitle();
            }
            else{
                subtitle = "";
            }
        } else {
            subtitle = detailedInfoProvider.getGenres(videoDetails, 2); //Maximum Genres number to use will be 2
        }
        metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        
        return metadata;
    }


    /**
     * Replaces a null or empty title with the localized no-data string, so KEY_TITLE is never left
     * empty.
     */
    private static String getTitle(String title) {
        if (TextUtils.isEmpty(title))
            title = ItvSession.getInstance().getContext().getString(R.string.no_data_available);
        return title;
    }

    /**
     * Each constant holds three usage rows, one per entry in RESOLUTIONS, and each row lists
     * usages in priority order. Channels use the channel logo at every size.
     */
    enum Image {
        TV_CHANNEL(new ImageUsage[]{ImageUsage.CH_LOGO}, new ImageUsage[]{ImageUsage.CH_LOGO}, new ImageUsage[]{ImageUsage.CH_LOGO}),
        DEFAULT(new ImageUsage[]{ImageUsage.BROWSE, ImageUsage.DETAILS, ImageUsage.S_DESC}, new ImageUsage[]{ImageUsage.S_DESC, ImageUsage.DETAILS, ImageUsage.BROWSE},
                new ImageUsage[]{ImageUsage.DETAILS, ImageUsage.BROWSE, ImageUsage.S_DESC});

        private final ImageUsage[][] usage;

        Image(ImageUsage[]... usage) {
            this.usage = usage;
        }

        /**
         * The choice is made by object type, not by instanceof. Both constants hold non-null
         * tables, so set() always gets a table from here.
         */
        public static ImageUsage[][] imagesFor(CommonInfo commonInfo) {
            if (commonInfo.getType() == ItvObjectType.TV_CHANNEL)
                return TV_CHANNEL.usage;

            return DEFAULT.usage;
        }
    }
}
