/*
 * Playback helpers for the app: display size, toasts, dp conversion and time formatting; resolving
 * the playable resource, URL, encryption flag and MIME type for an item in a given PlayMode; and
 * building titles and subtitles for list and detail UI. Many string and progress helpers read the
 * session data from ItvSession at call time and delegate to its info provider, returning an empty
 * string or zero when no session data is present. The isNew* methods let a player decide whether a
 * request needs a fresh playback or can continue the current one, by comparing the item or URL
 * first and then the play mode and position.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.TimedUnit;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.playback.Track;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class is used for helper methods
 * (e.g. calculating dp <-> px conversions,
 * getting screen sizes, etc.)
 */

public class PlaybackUtils {
    /**
     * Prefix joined directly to a recording or playable id by generaExternalDeviceUrl, with no
     * separator in between.
     */
    public static final String NETWORK_DVR = "[Network DVR]";
    private static final String TAG = PlaybackUtils.class.getSimpleName();

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private PlaybackUtils() {

    }

    /**
     * The size comes from the default display of the WindowManager and is in pixels, filled into a
     * new Point by Display.getSize.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, int id) {
        showToast(context, context.getString(id));
    }

    /**
     * Scales by the screen density and rounds to the nearest pixel, e.g. 10 dp at density 2.75
     * gives 27.5, which Math.round turns into 28.
     */
    public static int convertDpToPixel(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    /**
     * Splits the value into hours, minutes and seconds and drops leftover milliseconds. For
     * example, 3725000 gives 1 h, then 125000 left, 2 min, then 5000 left, 5 s, so "1:02:05".
     * Without full hours the hour part is omitted: 65000 gives "01:05". Hours are never
     * zero-padded.
     */
    public static String formatMillis(int millis) {
        int hour = (millis / 3600000);
        millis = millis % 3600000;

        int minutes = millis / 60000;
        millis = millis % 60000;

        int sec = millis / 1000;

        String text = "";

        if (hour > 0) {
            text = hour + ":";
        }

        if (minutes >= 0) {
            // Minutes and seconds below 10 get a leading zero, so both segments are two digits
            // wide.
            if (minutes > 9) {
                text += minutes + ":";
            } else {
                text += "0" + minutes + ":";
            }
        }

        if (sec > 9) {
            text += sec;
        } else {
            text += "0" + sec;
        }

        return text;
    }

    /**
     * Returns the most important work with playableUnit - return the playableResource, to be noted, that VodSeries will return, just defaultPlayableResource, not the playback one...
     * @param playable required!
     * @return source
     */
    public static PlayableResource getPlaybackResource(final CommonInfo playable) {
        // LIVE is the default, so a program that is on air right now resolves to its channel's
        // resource.
        return getPlaybackResource(playable, PlayMode.LIVE);
    }

    /**
     * Returns the most important work with playableUnit - return the playableResource, to be noted, that VodSeries will return, just defaultPlayableResource, not the playback one...
     * @param playable required!
     * @return source
     */
    public static PlayableResource getPlaybackResource(final CommonInfo playable, final PlayMode mode) {
        // Any PlayableUnit starts as its own source. A TvProgram that is on air in LIVE mode is
        // replaced by its channel, so live playback uses the channel stream, while other modes
        // keep the program's own resource. An item that is neither yields null.
        PlayableUnit playableUnit = null;
        if (playable instanceof PlayableUnit) {
            playableUnit = (PlayableUnit) playable;
        }
        if (playable instanceof TvProgram) {
            final TvProgram program = (TvProgram) playable;
            if (program.isCurrentlyRunning() && mode == PlayMode.LIVE) {
                playableUnit = program.getChannel();
            }
        }
        if (playableUnit != null) {
            return playableUnit.getDefaultPlayableResource();
        }
        return null;
    }

    public static String getPlaybackUrl(final CommonInfo commonInfo) {
        return getPlaybackUrl(commonInfo, PlayMode.LIVE);
    }

    public static String getPlaybackUrl(final CommonInfo commonInfo, final PlayMode mode) {
        final PlayableResource source = getPlaybackResource(commonInfo, mode);
        // A missing resource gives an empty string, not null.
        final String url = source != null ? source.getPlaybackUrl() : "";
        // commonInfo is dereferenced for logging, so it must not be null here, unlike in
        // isEncrypted, which checks it.
        ItvLog.d(TAG, commonInfo.toString() + " playback url: " + url);
        return url;
    }

    public static boolean isEncrypted(final CommonInfo commonInfo, final PlayMode mode) {
        final PlayableResource source = getPlaybackResource(commonInfo, mode);
        // Without a resolvable resource the item counts as not encrypted.
        final boolean isEncrypted = source != null && source.isEncrypted();
        if (commonInfo != null) {
            ItvLog.d(TAG, commonInfo.toString() + " playback isEncrypted: " + isEncrypted);
        }
        return isEncrypted;
    }

    /**
     * @param videoDetails video
     * @return valid year
     */
    public static String getYear(final CommonInfo videoDetails) {
        // The checks run in order, so an object that is both VideoDetails and TvProgram takes its
        // year from VideoDetails.
        if (videoDetails instanceof VideoDetails) {
            return ((VideoDetails) videoDetails).getYear();
        } else if (videoDetails instanceof TvProgram) {
            return ((TvProgram) videoDetails).getYear();
        } else if (videoDetails instanceof ItvVodSeriesObject) {
            return ((ItvVodSeriesObject) videoDetails).getReleasedYear();
        }
        return "";
    }

    public static String addYearToTitle(final String title, final String year) {
        // Formatting with Locale.ROOT keeps the output independent of the device locale, e.g.
        // "Title" and "2019" give "Title  (2019)" with two spaces; an empty or null year leaves
        // the title unchanged.
        return TextUtils.isEmpty(year) ? title : String.format(Locale.ROOT, "%s  (%s)", title, year);
    }

    public static String getMimeType(final CommonInfo playable) {
        if (playable instanceof Playable) {
            Playable item = (Playable) playable;
            final PlayableResource defaultResource = item.getDefaultPlayableResource();
            if (defaultResource != null) {
                return defaultResource.getPlayableProtocol().getMimeType();
            }
        }
        // Items that are not Playable, or have no default resource, fall back to the HLS MIME
        // type.
        return PlayableResource.Protocol.HLS.getMimeType(); //just to keep it
    }

    public static int getYearNumber(final CommonInfo videoDetails) {
        try {
            // A year that is empty, null or not numeric makes parseInt throw
            // NumberFormatException, which turns into 0.
            return Integer.parseInt(getYear(videoDetails));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * returns duration in milliseconds
     * @param videoDetails object
     * @return duration in milliseconds
     */
    public static long getDuration(final CommonInfo videoDetails) {
        // The values read from the item are treated as seconds and converted to milliseconds, e.g.
        // 5400 becomes 5,400,000; items of none of the three types give 0.
        long result = 0;
        if (videoDetails instanceof VideoDetails) {
            result = ((VideoDetails) videoDetails).getDuration();
        } else if (videoDetails instanceof Playable) {
            result = ((Playable) videoDetails).getDuration();
        } else if (videoDetails instanceof TvProgram) {
            result = ((TvProgram) videoDetails).getDuration();
        }
        return TimeUnit.SECONDS.toMillis(result);
    }

    public static EpisodeItem getCurrentlyRunningEpisode(final TvSeason season, final long timeMillis) {
        // Linear scan that returns the first episode whose window holds the time. Start is
        // inclusive and end exclusive, so at the instant one episode ends and the next starts, the
        // next one is chosen. Returns null when no episode matches.
        for (EpisodeItem aSeason : season.getEpisodes()) {
            final MultipleAvailableSources.MainSource mainSource = aSeason.getMainSource();
            if (timeMillis >= mainSource.getStartDateTime() && timeMillis < mainSource.getEndDateTime()) {
                return aSeason;
            }
        }
        return null;
    }

    public static boolean isLive(final CommonInfo itvObject) {
        // A channel always counts as live; a program only while it is on air; a season only when
        // one of its episodes covers the current clock time.
        return itvObject instanceof TvChannel
                || itvObject instanceof TvProgram && ((TvProgram) itvObject).isCurrentlyRunning()
                || itvObject instanceof TvSeason && PlaybackUtils.getCurrentlyRunningEpisode((TvSeason) itvObject, System.currentTimeMillis()) != null;
    }

    public static CommonInfo getSeries(final CommonInfo itvObject) {
        // A VOD asset that belongs to a series is replaced by that series; any other item, or an
        // asset with no series, is returned unchanged.
        CommonInfo item = itvObject;
        if (itvObject instanceof ItvVodAssetObject && ((ItvVodAssetObject) itvObject).getSeries() != null) {
            item = ((ItvVodAssetObject) itvObject).getSeries();
        }
        return item;
    }

    public static String getSearchTitle(final CommonInfo program) {
        final CommonInfo item = getSeries(program);
        String title = null;
        if (item instanceof TvChannel) {
            //the title holds both the channel number and the channel name
            final TvChannel channel = (TvChannel) item;
            title = String.format(Locale.getDefault(), "%s | %s", channel.getChannelNumber(), item.getTitle());
        } else if (item instanceof RecAsset) {
            title = ((RecAsset) item).getEpisodeTitle();
        }
        // Falls back to the item's own title when the channel or recording title is empty, or for
        // any other type. For an episode asset this is the series title, from getSeries.
        return TextUtils.isEmpty(title) ? item.getTitle() : title;
    }

    public static String getSubtitle(final CommonInfo program) {
        final CommonInfo item = getSeries(program);
        String subTitle = null;

        // The application instance serves as the Context for string resources, so this works
        // without an Activity.
        final Context context = ItvFusionApp.getInstance();

        // Schedules, season recordings, single recordings and season items return at once.
        // Episodic items only seed the subtitle, which the later steps may override or fill in.
        if (item instanceof ScheduleBrowse) {
            if (item.getType() != ItvObjectType.SERIES_SCHEDULE) {
                return context.getString(R.string.starts_in) + " " + getStartTime((ScheduleBrowse) item);
            } else {
                return "";
            }
        } else if (item instanceof SeasonRecording) {
            return "";
        } else if (item instanceof SingleRecording) {
            return context.getString(R.string.recorded_on_date, PlaybackUtils.getStartTime((SingleRecording) item));
        } else if (item instanceof ItvTvSeasonItemObject) { //use it as EPG
            int seasonNumber = ((ItvTvSeasonItemObject) item).getNumber();
            if (seasonNumber > 0) {
                return context.getString(R.string.season_name, seasonNumber);
            } else {
                return context.getString(R.string.season);
            }
        } else if (item instanceof Episodic) {
            subTitle = ((Episodic) item).getSeasonEpisodeString(context);
        }

        // A non-empty year replaces the season and episode string. Genre, timing and schedule are
        // then tried in that order, and each one applies only while the subtitle is still empty.
        String year = PlaybackUtils.getYear(item);
        if (!TextUtils.isEmpty(year)) {
            subTitle = year;
        }
        if (TextUtils.isEmpty(subTitle) && item instanceof Genre) {
            subTitle = ((Genre) item).getGenre();
        }
        if (TextUtils.isEmpty(subTitle) && item instanceof TimedUnit) {//recordings are also TimedUnits
            subTitle = PlaybackUtils.getTimingValue((TimedUnit) item);
        }

        // For schedule carriers the subtitle is the current program title, followed by a space and
        // its season and episode string when that is not empty.
        if (TextUtils.isEmpty(subTitle) && item instanceof ChannelScheduleCarrier) {
            final TvProgram tvProgram = ((ChannelScheduleCarrier) item).getSchedule();
            if (tvProgram != null) {
                subTitle = tvProgram.getTitle();
                if (tvProgram instanceof Episodic) {
                    final String scheduleSeasonEpisode = ((Episodic) tvProgram).getSeasonEpisodeString(context);
                    if (!TextUtils.isEmpty(scheduleSeasonEpisode)) {
                        subTitle += " " + scheduleSeasonEpisode;
                    }
                }
            }
        }

        // May return null when the item matches none of the branches or fallbacks.
        return subTitle;
    }

    /**
     * Each session-backed helper below reads the session data at call time and returns an empty
     * string or 0 when none is present, so they can run before a session exists.
     */
    private static String getTimingValue(final TimedUnit unit) {
        final SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        if (sessionData != null) {
            return sessionData.getInfoProvider().getProgramTimingValue(unit);
        }
        return "";
    }

    private static String getStartTime(final TimedUnit unit) {
        final SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        if (sessionData != null) {
            return sessionData.getInfoProvider().getProgramStartTime(unit);
        }
        return "";
    }

    public static String getTimingString(final CommonInfo item) {
        final SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        if (sessionData != null) {
            return sessionData.getInfoProvider().getTimingString10(item);
        }
        return "";
    }

    public static String getTimingValue(final CommonInfo item, final Long nowMillis) {
        final SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        if (sessionData != null) {
            return sessionData.getInfoProvider().getTimingValue10(item, nowMillis);
        }
        return "";
    }

    public static String getTimeLeft(final CommonInfo program) {
        final SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        if (sessionData != null) {
            // The argument is cast to TvProgram, so callers must pass a TvProgram or null; any
            // other type throws ClassCastException.
            return sessionData.getInfoProvider().getTimeLeft((TvProgram) program);
        }
        return "";
    }

    public static int getMaxProgressValue(final CommonInfo program) {
        final SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        if (sessionData != null) {
            return sessionData.getInfoProvider().getMaxProgressValue(program);
        }
        return 0;
    }

    public static int getCurrentProgressValue(final CommonInfo program, final Long nowMillis) {
        final SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        if (sessionData != null) {
            return sessionData.getInfoProvider().getCurrentProgressValueM10(program, nowMillis);
        }
        return 0;
    }

    public static boolean isRecordingInProgress(final CommonInfo item, final long nowMillis) {
        if (item instanceof RecAsset) {
            final RecAsset recAsset = (RecAsset) item;
            // Both bounds are strict: exactly at the start or the end time the recording is not in
            // progress.
            if (recAsset.getStartDateTime() < nowMillis && recAsset.getEndDateTime() > nowMillis) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param rec recording
     * @param nowMillis current time
     * @return progress in seconds
     */
    public static int getActiveRecordingProgressValue(final RecAsset rec, final long nowMillis) {
        // Elapsed whole seconds since the recording started, truncated, e.g. 90,500 ms after the
        // start gives 90.
        return (int) ((nowMillis - rec.getStartDateTime()) / 1000);
    }

    public static int getPosition(final CommonInfo playable) {
        int position = 0;
        if (playable instanceof Playable) {
            Playable recording = (Playable) playable;
            // The saved position is used only when it is below the duration; a resume point at or
            // beyond the end starts playback from 0.
            final int startPoint = recording.getPosition();
            if (startPoint < recording.getDuration()) {
                position = startPoint;
            }
        }
        return position;
    }

    public static boolean hasRestartTv(final CommonInfo playable) {
        // True only for a program that is on air right now, is not a single recording and has
        // restart enabled.
        return playable instanceof TvProgram && !(playable instanceof SingleRecording)
                && (((TvProgram) playable).isCurrentlyRunning() && ((TvProgram) playable).isRestartEnabled());
    }

    /**
     * Same rule as hasRestartTv, but based on the network pause-live-TV flag.
     */
    public static boolean hasNetworkPauseLiveTv(final CommonInfo playable) {
        return playable instanceof TvProgram && !(playable instanceof SingleRecording)
                && (((TvProgram) playable).isCurrentlyRunning() && ((TvProgram) playable).isNetworkPauseLtvEnabled());
    }

    public static void renameTracksIfRequired(final Map<String, Track> mapLanguageCode, final Track[] tracks) {
        for (Track track : tracks) {
            // Tracks are matched on the primary language subtag, e.g. "en-US" gives "en". A
            // matched track copies the stored name and priority; an unmatched one gets priority
            // -1. A language code without a dash is used whole.
            final String key = track.getLangCode().split("-")[0];
            if (mapLanguageCode.containsKey(key)) {
                final Track restoredTrack = mapLanguageCode.get(key);
                track.setName(restoredTrack.getName());
                track.setPriority(restoredTrack.getPriority());
            } else {
                track.setPriority((byte) -1);
            }
        }
    }

    public static String getTitleAndYear(final CommonInfo item) {
        final SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        if (sessionData != null) {
            return sessionData.getInfoProvider().getTitleAndYear(item);
        }
        return "";
    }

    public static String getTitle(final CommonInfo item) {
        final SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        if (sessionData != null) {
            return sessionData.getInfoProvider().getTitle(item);
        }
        return "";
    }

    public static String getTitleVod(final CommonInfo item) {
        final SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        if (sessionData != null) {
            return sessionData.getInfoProvider().getTitleVod(item);
        }
        return "";
    }

    public static String getRegularStripeSubtitle(final CommonInfo item, final boolean useIcons) {
        final SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        if (sessionData != null) {
            return sessionData.getInfoProvider().getSubtitle(item, useIcons);
        }
        return "";
    }

    /**
     * A mode change always counts as new. In the same mode, RECORDING, RESTART_TV and NPLT count
     * as new whenever the position is non-negative. CUTV counts as new only at position 0 or
     * exactly at the duration, e.g. 30000 of 60000 gives false and 60000 gives true. Other modes,
     * such as LIVE, give false.
     */
    private static boolean isNewMode(final PlayMode currentMode,
                                     final long currentPos,
                                     final long currentDuration,
                                     final PlayMode newPlayMode) {
        return currentMode != newPlayMode
                || (currentMode == PlayMode.RECORDING
                && currentPos >= 0)
                || (currentMode == PlayMode.RESTART_TV
                && currentPos >= 0)
                || (currentMode == PlayMode.NPLT
                && currentPos >= 0)
                || (currentMode == PlayMode.CUTV
                && (currentPos >= 0
                && (currentPos == 0
                || currentPos == currentDuration)));
    }

    public static boolean isNewPlaybackUrl(final String currentItvObject,
                                           final PlayMode currentMode,
                                           final long currentPos,
                                           final long currentDuration,
                                           final String playbackUrl,
                                           final PlayMode newPlayMode) {
        // A null new URL while a current one exists counts as new, as does any URL that differs
        // from the current one. When both are null or equal, the decision falls to isNewMode.
        return playbackUrl == null && currentItvObject != null
                || playbackUrl != null && !playbackUrl.equals(currentItvObject)
                || isNewMode(currentMode, currentPos, currentDuration, newPlayMode);
    }

    public static boolean isNewPlayback(final CommonInfo currentItvObject,
                                        final PlayMode currentPlayMode,
                                        final int currentPositionSeconds,
                                        final int currentDurationSeconds,
                                        final CommonInfo newItvObject,
                                        final PlayMode newPlayMode) {
        // The item comparison uses equals. The seconds are converted to milliseconds before
        // isNewMode, e.g. 60 becomes 60000, so the CUTV end-of-content check compares position and
        // duration in one unit.
        return newItvObject == null && currentItvObject != null
                || newItvObject != null && !newItvObject.equals(currentItvObject)
                || isNewMode(currentPlayMode, TimeUnit.SECONDS.toMillis(currentPositionSeconds),
                TimeUnit.SECONDS.toMillis(currentDurationSeconds), newPlayMode);
    }

    public static String generaExternalDeviceUrl(final CommonInfo itvObject) {
        // Items from a non-backoffice source get the DVR prefix plus an id: TvRecording is checked
        // first and uses getId, other playable objects use getPlayableId. Everything else returns
        // the item's URI.
        if (itvObject.getExternalSourceType() != ExternalSourceType.BACKOFFICE) {
            if (itvObject instanceof TvRecording) {
                return NETWORK_DVR + ((TvRecording) itvObject).getId();
            } else if (itvObject instanceof ItvPlayableObject) {
                return NETWORK_DVR + ((ItvPlayableObject) itvObject).getPlayableId();
            }
        }
        return itvObject.getUri();
    }

    public static boolean isOngoingRecording(final CommonInfo playable) {
        // Only recording assets can be ongoing, and only while they report running.
        return playable instanceof RecAsset && ((RecAsset) playable).isCurrentlyRunning();
    }
}
