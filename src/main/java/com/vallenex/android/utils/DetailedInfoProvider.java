/*
 * Builds the display strings and small decisions that detail screens need from content objects
 * such as recordings, programs, VOD assets, bundles and episodes. The strings include titles with
 * restriction masking, timing labels and values, durations, genres, cast, season and episode
 * codes, subtitles, progress positions and playability messages. Each public method picks its
 * branch by instanceof checks on the argument. Label methods such as getTimingString are meant to
 * pair with value methods such as getTimingValue, and getTiming joins the two with the same
 * relativeDay flag. All date text goes through one shared inner Formatter, and duration text goes
 * through formatDuration. Playability checks depend on the device stored by setCompanionDevice:
 * while none is set, every Playable counts as platform-denied.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TimedUnit;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DetailedInfoProvider {

    private static final String TAG = DetailedInfoProvider.class.getSimpleName();
    /**
     * Used for every localized string lookup, and for the 24-hour clock setting read by the
     * Formatter.
     */
    private final Context context;
    /**
     * Consulted for whether playback is available at all, and handed to UIUtils for rent price
     * text.
     */
    private final SessionDataManager sessionDataManager;
    /**
     * Stays null until setCompanionDevice is called. A null device makes isPlaybackPlatformDenied
     * return true and makes isCompanionDeviceCapableOfPlaying return false.
     */
    private ItvScreenDevice renderingDevice;

    /**
     * Shared by all formatting in this instance; its date formatter is re-pointed on each call
     * rather than created per call.
     */
    private final Formatter mFormatter;
    /**
     * Localized placeholder, read once at construction, that replaces titles of restricted items.
     */
    private final String restricted;

    public DetailedInfoProvider(Context context, SessionDataManager sessionDataManager) {
        this.context = context;
        this.sessionDataManager = sessionDataManager;
        mFormatter = new Formatter();
        this.restricted = context.getString(R.string.restricted);
    }

    public String getTitle(CommonInfo details){
        return details.isRestricted() ? restricted : details.getTitle();
    }

    /**
     * Prefers the series title of a VodAsset when it is non-empty and otherwise falls back to the
     * item's own title. Unlike getTitle, it does not look at isRestricted.
     */
    public String getTitleVod(CommonInfo details) {
        String seriesTitle = null;
        if (details instanceof VodAsset) {
            seriesTitle = ((VodAsset)details).getSeriesTitle();
        }
        return (TextUtils.isEmpty(seriesTitle) ? details.getTitle() : seriesTitle);
    }

    /**
     * With relativeDay false, a past program always gets the aired_on label, which matches the
     * absolute date that getTimingValue produces in the same mode.
     */
    public String getTimingString(CommonInfo details) {
        return getTimingString(details, false);
    }

    /**
     * When relativeDay is set, labels are chosen to go with a relative day such as today or
     * tomorrow. Otherwise they go with an absolute date.
     */
    public String getTimingString(CommonInfo details, boolean relativeDay) {
        // Stays empty for unmatched types, for a purchased VOD asset with no due date, and for
        // recordings that getRecordingStatus gives no label.
        String timingString = "";

        if (details instanceof TvRecording) {
            TvRecording recording = (TvRecording) details;
            // A recording needs both a running flag and ONGOING status to count as in progress. A
            // running recording with any other status falls through to the status labels.
            if (recording.isCurrentlyRunning() && recording.getStatus().equals(ScheduleStatus.ONGOING)) {
                timingString = context.getString(R.string.time_remaining);
            } else {
                timingString = getRecordingStatus(details, relativeDay);
            }
        } else if (details instanceof TvProgram) {
            TvProgram program = (TvProgram) details;

            long nowUTC = System.currentTimeMillis();

            // Three cases are checked against the device clock in order. An already ended program
            // gets aired, one that has started gets time remaining, and anything else gets starts
            // in. Example: start 20:00, end 21:00, now 20:30 means the end is not before now but
            // the start is, so time_remaining is chosen.
            if (program.getEndDateTime() < nowUTC) {
                // The "aired" label is paired with a relative day, and "aired on" with an absolute
                // date. The label has to match what the timing value formats for the same
                // relativeDay flag.
                String day = relativeDay ? getRelativeDay(context, program.getStartDateTime()) : null;
                if (TextUtils.isEmpty(day))
                    timingString = context.getString(R.string.aired_on);
                else
                    timingString = context.getString(R.string.aired);
            } else if (program.getStartDateTime() < nowUTC) {
                timingString = context.getString(R.string.time_remaining);
            } else {
                timingString = context.getString(R.string.starts_in);
            }
        } else if (details instanceof VodAsset) {
            // The cast assumes any VodAsset reaching here also implements Purchasable; otherwise
            // Java throws ClassCastException.
            Purchasable purchasable = (Purchasable) details;
            if (!purchasable.isPurchased()) {
                timingString = context.getString(R.string.rent_for);
            } else {
                // A due date of zero or less means no expiry, so a purchased asset then gets no
                // label.
                if (purchasable.getDueDate() > 0) {
                    timingString = context.getString(R.string.expires_in);
                }
            }
        }

        return timingString;
    }

    /**
     * Variant of getTimingString that chooses an "at" label when the start is on the current day
     * (time only) and an "on" label otherwise (date shown). It pairs with getTimingValue10, which
     * formats the value the same way.
     */
    public String getTimingString10(CommonInfo details) {
        String timingString = "";
        long nowUTC = System.currentTimeMillis();

        if (details instanceof TvRecording) {
            TvRecording recording = (TvRecording) details;
            // Any of the three failure statuses is checked first, so a failed recording shows a
            // failure label even if it is flagged as running.
            if ((recording.getStatus() == ScheduleStatus.ASSET_DONE_FAILED)
                    || (recording.getStatus() == ScheduleStatus.ASSET_FAILED)
                    || (recording.getStatus() == ScheduleStatus.ASSET_UNKNOWN)) {
                timingString = isCurrentDay(recording.getStartDateTime()) ?
                        context.getString(R.string.recording_failed_at_info) :
                        context.getString(R.string.recording_failed_on_info);
            } else if (recording.isCurrentlyRunning() && recording.getStatus().equals(ScheduleStatus.ONGOING)) {
                timingString = isCurrentDay(recording.getStartDateTime()) ?
                        context.getString(R.string.recording_at_info) :
                        context.getString(R.string.recording_on_info);
            } else if (nowUTC < recording.getStartDateTime()) {
                timingString = isCurrentDay(recording.getStartDateTime()) ?
                        context.getString(R.string.scheduled_at_info) :
                        context.getString(R.string.scheduled_on_info);
            } else {
                timingString = isCurrentDay(recording.getStartDateTime()) ?
                        context.getString(R.string.recorded_at_info) :
                        context.getString(R.string.recorded_on_info);
            }
        } else if (details instanceof TvProgram) {
            TvProgram program = (TvProgram) details;

            // A program that is on air matches neither branch and gets an empty label, because
            // getTimingValue10 shows its start–end range on its own.
            if (program.getEndDateTime() < nowUTC) {
                timingString = isCurrentDay(program.getStartDateTime()) ?
                            context.getString(R.string.aired_at) :
                            context.getString(R.string.aired_on);
            } else if (nowUTC < program.getStartDateTime()) {
                timingString = isCurrentDay(program.getStartDateTime()) ?
                        context.getString(R.string.starts_at) :
                        context.getString(R.string.starts_on);
            }
        } else if (details instanceof VodAsset) {
            Purchasable purchasable = (Purchasable) details;
            if (!purchasable.isPurchased()) {
                timingString = context.getString(R.string.rent_for);
            } else {
                if (purchasable.getDueDate() > 0) {
                    timingString = context.getString(R.string.expires_in);
                }
            }
        }

        return timingString;
    }

    /**
     * Two instants count as the same day when they format to identical text under datePattern. The
     * test is therefore exactly as precise as the fields that pattern contains.
     */
    private boolean isCurrentDay(long timeInMillis) {
        return mFormatter.formatStartTime(timeInMillis, mFormatter.datePattern)
                .equals(mFormatter.formatStartTime(System.currentTimeMillis(), mFormatter.datePattern));
    }

    public String getTimingValue(CommonInfo details, Long serverUtcBackOffice) {
        return getTimingValue(details, serverUtcBackOffice, false);
    }

    /**
     * serverUtcBackOffice is used only for the remaining time of an ongoing recording, where it is
     * unboxed, so it must be non-null in that case. Every other branch relies on the device clock
     * through the methods it calls.
     */
    public String getTimingValue(CommonInfo details, Long serverUtcBackOffice, boolean relativeDay) {
        String timingString = "";
        if (details instanceof TvRecording) {
            TvRecording recording = ((TvRecording) details);

            if (recording.isCurrentlyRunning() && recording.getStatus().equals(ScheduleStatus.ONGOING)) {
                // Clamped at zero so an overrunning recording does not produce a negative time.
                // With maxUnit MINUTE and singleUnit true, everything is shown in minutes and zero
                // still prints. Example: end 5,400,000 ms after server time gives 5400 s, which is
                // 90 minutes, so the text is the separator, "90" with the minute suffix, then
                // "left".
                long remainingDurationMs = Math.max(recording.getEndDateTime() - serverUtcBackOffice, 0);
                timingString = context.getString(R.string.episode_number_title_separator) + " "+
                               formatDuration(context, (int)(remainingDurationMs / 1000), MINUTE, true) +" "+ context.getString(R.string.left);
            } else {
                // Reads the current year before moving the calendar to the recording start.
                // Switches to the pattern with a year only when the two years differ, so the year
                // appears only for recordings from another year.
                String pattern = mFormatter.getDateTimePattern();
                long timeInMillis = recording.getStartDateTime() ;
                Calendar pastCalendar = Calendar.getInstance();
                int currentYear = pastCalendar.get(Calendar.YEAR);
                pastCalendar.setTimeInMillis(timeInMillis);
                if( currentYear != pastCalendar.get(Calendar.YEAR)) {
                    pattern = mFormatter.getDateYearTimePattern();
                }
                String day = relativeDay ? getRelativeDay(context, recording.getStartDateTime()) : null;
                // In relativeDay mode, a start within yesterday, today or tomorrow is shown as a
                // relative label plus start and end times. Otherwise the full date and time of the
                // start is followed by the end time.
                timingString = TextUtils.isEmpty(day) ?
                        mFormatter.formatStartTime(recording.getStartDateTime(), pattern) + " - "
                                + mFormatter.formatStartTime(recording.getEndDateTime(), mFormatter.getTimePattern()) :
                        day + ", " + mFormatter.formatStartTime(recording.getStartDateTime(), mFormatter.getTimePattern())
                                + " - " + mFormatter.formatStartTime(recording.getEndDateTime(), mFormatter.getTimePattern());
            }

        } else if (details instanceof TvProgram) {
            // Passing position -1 with LIVE means the RESTART_TV branch is never taken from here.
            timingString = getTimingValueString(((TvProgram) details), -1, PlayMode.LIVE, relativeDay);

        } else if (details instanceof VodAsset) {
            // Passes the empty default in, so the empty string comes back when the asset needs no
            // timing.
            timingString = getVodAssetTiming(details, timingString);
        }
        return timingString;
    }

    /**
     * Pairs with getTimingString10. A value on the current day is a bare time, and any other day
     * is the date, the localized "at", then the time.
     */
    public String getTimingValue10(CommonInfo details, Long serverUtcBackOffice) {
        String timingString = "";

        if (details instanceof TvRecording) {
            TvRecording recording = ((TvRecording) details);
            // Example: a recording that started yesterday shows the date under datePattern, then
            // "at", then its start time. One that started today shows only the start time.
            timingString = isCurrentDay(recording.getStartDateTime()) ?
                    mFormatter.formatStartTime(recording.getStartDateTime(), mFormatter.getTimePattern()) :
                    mFormatter.formatStartTime(recording.getStartDateTime(), mFormatter.datePattern) + " " +
                            context.getString(R.string.at) + " " +
                            mFormatter.formatStartTime(recording.getStartDateTime(), mFormatter.getTimePattern());
        } else if (details instanceof TvProgram) {
            TvProgram program = (TvProgram) details;

            long nowUTC = System.currentTimeMillis();
            // Both bounds are inclusive, so a program whose end equals now still shows as a
            // start–end range.
            if (program.getEndDateTime() >= nowUTC && nowUTC >= program.getStartDateTime()) {
                timingString = mFormatter.formatStartTime(program.getStartDateTime(), mFormatter.getTimePattern()) + " - "
                        + mFormatter.formatStartTime(program.getEndDateTime(), mFormatter.getTimePattern());
            } else {
                timingString = isCurrentDay(program.getStartDateTime()) ?
                        mFormatter.formatStartTime(program.getStartDateTime(), mFormatter.getTimePattern()) :
                        mFormatter.formatStartTime(program.getStartDateTime(), mFormatter.datePattern) + " " +
                                context.getString(R.string.at) + " " +
                                mFormatter.formatStartTime(program.getStartDateTime(), mFormatter.getTimePattern());
            }
        } else if (details instanceof VodAsset) {
            timingString = getVodAssetTiming(details, timingString);
        }
        return timingString;
    }

    /**
     * Returns null once the end is not after now, so addItemToSubtitle drops the timing part for
     * programs that are over. A start on another day gets a weekday-and-date prefix plus "at"
     * before the time.
     */
    private String getSuperheroStripeProgramTiming(TvProgram program) {
        long page2NowInMillis = System.currentTimeMillis();
        long programEndTime = program.getEndDateTime();
        long programStartTime = program.getStartDateTime();
        String channelEndString = null;

        if (programEndTime > page2NowInMillis) {
            String time = "";
            String date = "";
            if (!isCurrentDay(programStartTime)) {
                date = mFormatter.formatStartDateTime(programStartTime, mFormatter.dateWithMonthMediumNamePattern) + " " +
                        context.getString(R.string.at) + " ";
            }
            time = mFormatter.formatStartDateTime(programStartTime, mFormatter.getTimePattern());
            channelEndString = date + time;
        }
        return channelEndString;
    }

    /**
     * A purchased, non-free asset with a due date shows the time until it is due, in all units. An
     * unpurchased asset shows rent price and duration from UIUtils. Any other purchased asset
     * returns the incoming string unchanged. Example: due 183,600 s from now becomes 2 days and 3
     * hours, shown as the day figure and suffix followed by the hour figure and suffix.
     */
    private String getVodAssetTiming(CommonInfo details, String timingString) {
        Purchasable purchasable = (Purchasable) details;
        if (purchasable.isPurchased()) {
            if (!purchasable.isFree() && purchasable.getDueDate() > 0) {
                timingString = formatDuration((int)((purchasable.getDueDate() - System.currentTimeMillis()) / 1000L));
            }
        } else {
            timingString = formatRentPriceDuration(purchasable, true);
        }
        return timingString;
    }

    /**
     * A maxUnit of DAY - 1 equals HOUR, so hours are the largest unit and are never folded into
     * days. Example: 30 hours left is 108,000 s, giving "30" with the hour suffix and no minutes
     * part.
     */
    public String getTimeLeft(TvProgram program){
        long nowUTC = System.currentTimeMillis();
        long timeLeft = (program.getEndDateTime() - nowUTC)/1000L;
        return formatDuration((int)timeLeft, DAY - 1);
    }

    private String getTimeLeftWithLabel(TvProgram program) {
        return getTimeLeft(program) + " " + context.getString(R.string.left);
    }

    /**
     * In RESTART_TV mode, position is seconds already watched, and both it and the program
     * duration are treated as seconds by formatDuration. Example: duration 3600 and position 600
     * give 3000 s, so the text is "50" with the minute suffix, then "left".
     */
    public String getTimingValueString(TvProgram program, int position, PlayMode mode, boolean relativeDay) {
        String timingString = "";

        if (mode == PlayMode.RESTART_TV) {
            timingString = formatDuration(program.getDuration()-position, MINUTE)+" "+context.getString(R.string.left);
        } else {
            long nowUTC = System.currentTimeMillis();
            String day = relativeDay ? getRelativeDay(context, program.getStartDateTime()) : null;

            // An ended program shows its start and end, a running one shows whole minutes left,
            // and a future one shows the time to start in all units. Example: a start 95,400 s
            // away gives 1 day and 2 hours, and the minutes are dropped because days are present.
            if (program.getEndDateTime() < nowUTC) {
                timingString = TextUtils.isEmpty(day) ?
                        mFormatter.formatStartTime(program.getStartDateTime(), mFormatter.getDateTimePattern()) + " - "
                                + mFormatter.formatStartTime(program.getEndDateTime(), mFormatter.getTimePattern()) :
                        day + ", " + mFormatter.formatStartTime(program.getStartDateTime(), mFormatter.getTimePattern())
                                + " - " + mFormatter.formatStartTime(program.getEndDateTime(), mFormatter.getTimePattern());
            } else if (program.getStartDateTime() < nowUTC) {
                long timeLeft = (program.getEndDateTime() - nowUTC)/1000L;
                timingString = formatDuration((int)timeLeft, MINUTE)+" "+context.getString(R.string.left);
            } else {
                long timeToStart = (program.getStartDateTime() - nowUTC)/1000L;
                timingString = formatDuration((int)timeToStart);
            }
        }

        return timingString;
    }

    public String getProgramTimingValue(TimedUnit timedUnit) {
        return getProgramTimingValue(timedUnit, false);
    }

    /**
     * The start part comes from getProgramStartTime, so it follows the same relative-day rule; the
     * end is always a bare time.
     */
    public String getProgramTimingValue(TimedUnit timedUnit, boolean relativeDay) {
        return getProgramStartTime(timedUnit, relativeDay)
                + " - " + mFormatter.formatStartTime(timedUnit.getEndDateTime(), mFormatter.getTimePattern());
    }

    public String getProgramStartTime(TimedUnit timedUnit) {
        return getProgramStartTime(timedUnit, false);
    }

    /**
     * The relative label (yesterday, today or tomorrow) is used only when relativeDay is set and
     * the start falls within that window. Otherwise the full date-and-time pattern is used.
     */
    public String getProgramStartTime(TimedUnit timedUnit, boolean relativeDay) {
        String day = relativeDay ? getRelativeDay(context, timedUnit.getStartDateTime()) : null;
        return !TextUtils.isEmpty(day)?
                day + ", " + mFormatter.formatStartTime(timedUnit.getStartDateTime(), mFormatter.getTimePattern()) :
                mFormatter.formatStartTime(timedUnit.getStartDateTime(), mFormatter.getDateTimePattern());

    }

    /**
     * Unlike the overloads that take a TimedUnit, this one always tries the relative label first.
     */
    public String getProgramStartTime(long startDateTime) {
        String day = getRelativeDay(context, startDateTime);
        return !TextUtils.isEmpty(day) ?
                day + ", " + mFormatter.formatStartTime(startDateTime, mFormatter.getTimePattern()) :
                mFormatter.formatStartTime(startDateTime, mFormatter.getDateTimePattern());
    }

    /**
     * Returns the yesterday, today or tomorrow string for a timestamp, or an empty string outside
     * those three days. It uses the passed context for the strings, not the field.
     */
    public String getRelativeDay(final Context context, final long timestamp) {
        String relativeLabel = "";
        // One day in milliseconds, 86,400,000. All day boundaries are derived by stepping whole
        // 24-hour spans from the next local midnight.
        long DAY_START_OFFSET = TimeUnit.DAYS.toMillis(1);
        String today = context.getResources().getString(R.string.today);
        String yesterday = context.getResources().getString(R.string.yesterday);
        String tomorrow = context.getResources().getString(R.string.tomorrow);
        Calendar generationTimeNYTime = new GregorianCalendar();
        generationTimeNYTime.set(Calendar.MILLISECOND, 0);
        generationTimeNYTime.set(Calendar.SECOND, 0);
        generationTimeNYTime.set(Calendar.MINUTE, 0);
        // Setting HOUR_OF_DAY to 24 rolls the lenient calendar to the next midnight.
        generationTimeNYTime.set(Calendar.HOUR_OF_DAY, 24);
        // Example: at 15:00, tomorrowStart is the coming 00:00. A timestamp at 10:00 on the
        // previous day is at or after yesterdayStart and before todayStart, so it gets the
        // yesterday label.
        long tomorrowStart = generationTimeNYTime.getTimeInMillis();
        long dayAfterTomorrowStart = tomorrowStart+DAY_START_OFFSET;
        long todayStart = tomorrowStart-DAY_START_OFFSET;
        long yesterdayStart = todayStart -DAY_START_OFFSET;
        // Each label matches the calendar day its timestamp falls on.
        if (timestamp < yesterdayStart) {
            relativeLabel = "";
        } else if (timestamp < todayStart) {
            relativeLabel = yesterday;
        } else if (timestamp < tomorrowStart) {
            relativeLabel = today;
        } else if (timestamp < dayAfterTomorrowStart) {
            relativeLabel = tomorrow;
        } else {
            relativeLabel = "";
        }
        return relativeLabel;
    }


    /**
     * Returns null for anything that is not a TvRecording.
     */
    private TvRecording getRecording(CommonInfo details){
        TvRecording recording = null;
        if (details instanceof TvRecording) {
            recording = ((TvRecording)details);
        }
        return recording;
    }
    /**
     * Only a SingleRecording gets a label: recorded or recorded_on once it has ended, and
     * recording until then. Any other recording type gets an empty string.
     */
    private String getRecordingStatus(CommonInfo details, boolean relativeDay) {

        String recordingStatus = "";
        TvRecording recording = getRecording(details);
        if (recording instanceof SingleRecording) {
            long nowUTC = System.currentTimeMillis();
            if (recording.getEndDateTime() < nowUTC) {
                // The relative day is looked up only to choose the label form, so that it agrees
                // with the day or date that getTimingValue shows.
                String day = relativeDay ? getRelativeDay(context, recording.getStartDateTime()) : null;
                if (TextUtils.isEmpty(day))
                    recordingStatus = context.getString(R.string.recorded_on);
                else
                    recordingStatus = context.getString(R.string.recorded);
            } else {
                recordingStatus = context.getString(R.string.recording);
            }
        }
        return recordingStatus;
    }

    /**
     * A restricted item gets an empty description. For a VodBundle with contents, a blank line is
     * appended, then each contained title on its own line, each masked separately if restricted.
     */
    public String getDescription(CommonInfo details) {
        if (details.isRestricted()) return "";

        String description = details.getDescription();
        String containedTitles = "";

        if (details instanceof VodBundle){
            List<CommonInfo> contents = ((VodBundle)details).getContents();
            if (contents!=null && !contents.isEmpty()) {
                // The first separator adds a line break after the description; each title then
                // adds another one before itself, which leaves one empty line between the
                // description and the list.
                containedTitles = containedTitles + System.getProperty("line.separator");
                for (int i=0 ; i < contents.size(); i++) {
                    CommonInfo content = contents.get(i);
                    String title = content.isRestricted() ? restricted : content.getTitle();
                    containedTitles = containedTitles + System.getProperty("line.separator") + title;
                }
            }
        }

        return description + containedTitles;
    }

    /**
     * maxUnit levels for formatDuration. They are ordered so that a >= comparison allows a unit
     * and every smaller one, and Integer.MAX_VALUE allows all of them.
     */
    public static final int MINUTE = 0x0;
    public static final int HOUR = 0x1;
    private static final int DAY = 0x2;

    /**
     * Seconds per day, hour and minute, used to split a duration in seconds.
     */
    private static final int DAY_DURATION = 86400;
    private static final int HR_DURATION = 3600;
    private static final int MIN_DURATION = 60;
    /**
     * Allows days, hours and minutes.
     */
    public String formatDuration(int durationInSeconds) {
        return formatDuration(durationInSeconds, Integer.MAX_VALUE);
    }

    public String formatDuration(int durationInSeconds, int maxUnit) {
        return formatDuration(context, durationInSeconds, maxUnit);
    }

    public static String formatDuration(Context context, int durationInSeconds, int maxUnit) {
        return formatDuration(context, durationInSeconds, maxUnit, false);
    }

    /**
     * Turns seconds into at most two adjacent units: days with hours, hours with minutes, or
     * minutes alone. Seconds are truncated. Zero gives an empty string unless singleUnit is set.
     * Example: 90,061 s with all units gives 1 day and 1 hour; with HOUR as the maximum it gives
     * 25 hours and 1 minute; with MINUTE it gives 1501 minutes.
     */
    public static String formatDuration(Context context, int durationInSeconds, int maxUnit, boolean singleUnit) {
        StringBuilder stringBuilder = new StringBuilder();

        if (durationInSeconds == 0 && !singleUnit) {
            return "";
        }

        // Rounds 1–59 s up to 60, so short positive durations show as one minute instead of zero
        // minutes.
        durationInSeconds = roundProgressDuration(durationInSeconds);
        int days, hours = 0;
        int remainder;

        // When days are not allowed, they stay in the remainder and are counted as hours or
        // minutes further down.
        if (maxUnit >= DAY) {
            days = durationInSeconds / DAY_DURATION;
            remainder = durationInSeconds - days * DAY_DURATION;
        } else {
            days = 0;
            remainder = durationInSeconds;
        }

        if (maxUnit >= HOUR) {
            hours = remainder / HR_DURATION;
            remainder -= hours * HR_DURATION;
        }

        int minutes = remainder / MIN_DURATION;

        // When days are shown, the minutes are dropped even if they are nonzero.
        if (days > 0) {
            stringBuilder
                    .append(days)
                    .append(context.getString(R.string.day_short));
            if (hours > 0) {
                stringBuilder
                        .append(" ")
                        .append(hours)
                        .append(context.getString(R.string.hour_short));
            }

        } else if (hours > 0) {
            stringBuilder
                    .append(hours)
                    .append(context.getString(R.string.hour_short));
            if (minutes > 0) {
                stringBuilder
                        .append(" ")
                        .append(minutes)
                        .append(context.getString(R.string.minute_short));
            }

        } else {
            // Reached when there are no days or hours, including the zero-with-singleUnit case,
            // which prints "0" with the minute suffix.
            stringBuilder
                    .append(minutes)
                    .append(context.getString(R.string.minute_short));
        }

        return stringBuilder.toString();
    }

    public String formatRentPriceDuration(Purchasable asset, boolean includePrice) {
        return UIUtils.formatRentPriceDuration(asset, includePrice, context, sessionDataManager);
    }

    /**
     * Returns null when no message should be shown: when the session has no playback, for task
     * recordings, and for TV assets that have ended without catch-up. Otherwise a platform-denied
     * message takes precedence over the generic unplayable one.
     */
    public String getUnplayableMessage(CommonInfo details) {
        if (!sessionDataManager.hasPlayback())
            return null;
       // Because of the else-if, a recording is never put through the catch-up test below, even if
       // it is also a TvAsset.
       if (details instanceof TvRecording) {
           TvRecording recording = getRecording(details);
           if (recording != null && recording.isTask()) {
               return null;
           }
       } else if (details instanceof TvAsset) {
           TvAsset asset = (TvAsset)details;
           long now = System.currentTimeMillis();
           if (asset.getEndDateTime() < now && !asset.isCatchupEnabled(now)) {
               return null;
           }
       }

       // While no companion device is set, every Playable reaching this check gets the
       // platform-denied message.
       if (details instanceof Playable) {
           Playable playable = (Playable)details;
           if( isPlaybackPlatformDenied( playable ) ) {
               return context.getString( R.string.playback_platform_denied );
           }
       }

        return !details.isTechnicallyPlayable() ? context.getString(R.string.details_unplayable) : null;
    }

    /**
     * Types are checked in order, so a VideoDetails duration wins when an object implements
     * several of these types. Unknown types give 0. The rounding matches the one applied to
     * current positions, so a short item's bar ends at 60.
     */
    public int getMaxProgressValue(CommonInfo details) {
        int duration = 0;

        if (details instanceof VideoDetails)
            duration = ((VideoDetails)details).getDuration();
        else if (details instanceof TvProgram)
            duration = ((TvProgram)details).getDuration();
        else if(details instanceof EpisodeItem) {
            duration = ((EpisodeItem)details).getMainSource().getDuration();
        }
        return roundProgressDuration(duration);
    }

    /**
     * Accepts null, which returns all playability checks to the denied state.
     */
    public void setCompanionDevice(ItvScreenDevice device) {
        this.renderingDevice = device;
    }


    /**
     * Builds the dialog on the Context argument rather than the field, so it takes that context's
     * window and theme. The listener receives only the positive button; the negative button just
     * dismisses.
     */
    public void createBuyPromptDialog(DialogInterface.OnClickListener listener, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.purchase_prompt_message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .setTitle("")
                .create().show();
    }

    /**
     * Returns false when no device is set or the platform is denied. A set-top box is judged by
     * the edge API level alone, before the session's playback flag is checked. Other devices need
     * session playback, then: a cast resource when remote, a playback URL for a live program on
     * air, and otherwise technical playability.
     */
    public boolean isCompanionDeviceCapableOfPlaying(Playable playable, boolean remote) {

        boolean capable = false;

        if ((renderingDevice != null) && !isPlaybackPlatformDenied(playable)) {
            if (renderingDevice.getType() == ItvScreenType.STB) {
                // Example: at API level 3, a TvProgram is refused while any other playable type is
                // accepted; at level 4 or above, everything passing the denial check is accepted.
                capable = ItvEdgeManager.getApiLevel() >= 4;

                if (capable) return true;

                return !(playable instanceof TvProgram); // capable only of playing recordings
            }

            if (!sessionDataManager.hasPlayback()) return false;

            capable = true;

            if (remote) {
                capable = (PlayableImpl.getCastPlayableResource(playable) != null);

            } else if (playable instanceof TvProgram && ((TvProgram)playable).isCurrentlyRunning()) {
                PlayableResource resource = playable.getDefaultPlayableResource();
                capable = ((resource != null) && resource.hasPlaybackUrl());

            } else {
                capable = playable.isTechnicallyPlayable();
            }
        }

        return capable;
    }

    /**
     * Denied when there is no device, no playable, or when the playable denies the platform mapped
     * from the device's screen type.
     */
    public boolean isPlaybackPlatformDenied(Playable playable) {
        return ((renderingDevice == null) || (playable == null)
                || playable.isPlaybackDenied(PlayableUnit.DeniedPlatform.getByScreenType(renderingDevice.getType())));
    }

    /**
     * Each call builds a separate Formatter with its own date formatter and Date, independent of
     * the shared mFormatter.
     */
    public Formatter getNewFormatter() {
        return new Formatter();
    }

    /**
     * Cuts the genre text just before the comma that ends the maxGenres-th genre. Example:
     * "Drama/Comedy/Crime" becomes "Drama, Comedy, Crime"; with maxGenres 2 the second comma is at
     * index 13, which gives "Drama, Comedy". When there are fewer genres, the index is -1 and the
     * whole string is kept.
     */
    public String getGenres(Genre genre, int maxGenres) {
        String genres = getGenre(genre);
        int cutoff = ordinalIndexOf(genres, ",", maxGenres);
        return cutoff > 0 ? genres.substring(0, cutoff) : genres;
    }

    /**
     * Returns the index of the nth occurrence, or -1. An n of 0 or less still returns the first
     * occurrence, so maxGenres 0 behaves like 1.
     */
    private static int ordinalIndexOf(String str, String substr, int n) {
        int pos = str.indexOf(substr);
        while (--n > 0 && pos != -1) {
            pos = str.indexOf(substr, pos + 1);
        }
        return pos;
    }

    /**
     * replaceAll takes a regex, but "/" has no special meaning in one, so every slash becomes ",
     * ".
     */
    public String getGenre(Genre genre) {
        return genre.getGenre().replaceAll("/", ", ");
    }

    /**
     * A null genre or empty text gives an empty immutable list. Otherwise Arrays.asList returns a
     * fixed-size list, so callers cannot add to either result.
     */
    public List<String> getGenresList(Genre genre) {
        String genres = genre != null ? getGenre(genre) : null;
        if (!TextUtils.isEmpty(genres)) {
            // Splitting on ", " also splits any ", " that was already in the source text, not only
            // the separators getGenre inserted.
            return Arrays.asList(genres.split(", "));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The shortened result is a subList view over the list from getGenresList.
     */
    public List<String> getGenresList(Genre genre, int maxGenres) {
        List<String> genres = getGenresList(genre);
        return genres.size() <= maxGenres
                ? genres
                : genres.subList(0, maxGenres);
    }

    /**
     * A maxUnit of 1 is HOUR, so long items show hours and minutes, never days. Example: 7500 s
     * gives 2 hours and 5 minutes.
     */
    public String getDuration(VideoDetails details) {
        return formatDuration(details.getDuration(), 1);
    }

    /**
     * Returns null for unmatched types and for durations of zero or less, so callers can hide the
     * field. A VideoDetails is checked before Playable.
     */
    public String getDuration(CommonInfo details) {
        int duration = -1;
        if (details instanceof VideoDetails){
            duration = ((VideoDetails)details).getDuration();
        } else if (details instanceof Playable){
            duration = ((Playable)details).getDuration();
        } else if (details instanceof TvProgram){
            duration = ((TvProgram)details).getDuration();
        }
        return duration > 0 ? formatDuration(duration) : null;
    }

    /**
     * Both halves receive the same relativeDay flag so that the label form matches the value. An
     * empty label leaves a leading space.
     */
    public String getTiming(CommonInfo details, Long serverUtcBackOffice, boolean relativeDay) {
        return getTimingString(details, relativeDay) + " "+getTimingValue(details, serverUtcBackOffice, relativeDay);
    }

    /**
     * Builds a new list on each call: actors first, then hosts. Missing credits or missing lists
     * contribute nothing.
     */
    public List<ItvPersonObject> getCastList(VideoDetails details) {
        List<ItvPersonObject> cast = new ArrayList<>();
        if (details.getCreditsUnit() != null) {
            if (details.getCreditsUnit().getActorsList() != null) {
                cast.addAll(details.getCreditsUnit().getActorsList());
            }

            if (details.getCreditsUnit().getHostsList() != null) {
                cast.addAll(details.getCreditsUnit().getHostsList());
            }
        }
        return cast;
    }

    /**
     * The shortened result is a subList view over the freshly built list.
     */
    public List<ItvPersonObject> getCastList(VideoDetails details, int limit) {
        List<ItvPersonObject> cast = getCastList(details);
        return cast.size() <= limit
                ? cast
                : cast.subList(0, limit);
    }

    public List<ItvPersonObject> getDirectorsList(VideoDetails details) {
        List<ItvPersonObject> directors = new ArrayList<>();
        if (details.getCreditsUnit() != null) {
            if (details.getCreditsUnit().getDirectorsList() != null) {
                directors.addAll(details.getCreditsUnit().getDirectorsList());
            }
        }

        return directors;
    }

    public List<ItvPersonObject> getDirectorsList(VideoDetails details, int limit) {
        List<ItvPersonObject> directors = getDirectorsList(details);
        return directors.size() <= limit
                ? directors
                : directors.subList(0, limit);

    }

    /**
     * Any other type counts as not HD.
     */
    public boolean isHd(CommonInfo details) {
        boolean isHDAsset = false;
        if (details instanceof VideoDetails) {
            isHDAsset = ((VideoDetails)details).isHD();
        } else if (details instanceof TvProgram) {
            isHDAsset = ((TvProgram)details).isHD();
        }

        return isHDAsset;
    }

    /**
     * The title comes from the series title when one is present, is masked when restricted, and
     * gets the year from PlaybackUtils appended only when that year is non-empty.
     */
    public String getTitleAndYear(CommonInfo commonInfo) {
        String title = null;
        if (commonInfo instanceof VodAsset) {
            title = ((VodAsset)commonInfo).getSeriesTitle();
        }
        title = (TextUtils.isEmpty(title) ? commonInfo.getTitle() : title);
        title = getTitle(commonInfo.isRestricted(), title);

        String year = PlaybackUtils.getYear(commonInfo);
        return !TextUtils.isEmpty(year)? PlaybackUtils.addYearToTitle(title, year) : title;
    }

    /**
     * year must be non-null because it is trimmed. A blank year leaves just the possibly masked
     * title; otherwise the year follows in parentheses.
     */
    public String getTitleAndYear(String year, String title, boolean restricted) {
        if (!TextUtils.isEmpty(year.trim())) {
            return getTitle(restricted, title) + " ("+year+")";
        } else {
            return getTitle(restricted, title);
        }
    }

    private String getTitle(boolean restricted, String title) {
        return restricted ? this.restricted : title;
    }

    public String getSecondaryTitleM10(VideoDetails tvProgram) {
        String secondaryTitle = "";
        if (tvProgram instanceof Episodic) {
            secondaryTitle = ((Episodic)tvProgram).getEpisodeTitle();
        }
        return secondaryTitle;
    }

    public static String getSeasonEpisodeFullTitle(Context context, CommonInfo commonInfo) {
        return getSeasonEpisodeFullTitle(context, commonInfo, commonInfo.isRestricted());
    }

    /**
     * A VOD asset with no series URI is standalone and gets an empty string. The title is masked
     * only when an episode title exists, so a restricted episode without one still shows its
     * season and episode code.
     */
    public static String getSeasonEpisodeFullTitle(Context context, CommonInfo commonInfo, boolean isRestricted) {
        String myTitle = "";
        if ((commonInfo instanceof ItvVodAssetObject) && (TextUtils.isEmpty(((ItvVodAssetObject)commonInfo).getSeriesUri()))) {
            return myTitle;
        } else {
            if (commonInfo instanceof Episodic) {
                Episodic episodic = (Episodic) commonInfo;
                String title = isRestricted && !TextUtils.isEmpty(episodic.getEpisodeTitle())
                        ? context.getString(R.string.restricted)
                        : episodic.getEpisodeTitle();

                myTitle =  getSeasonEpisodeFullTitle(context, title,
                        episodic.getSeasonNumber(), episodic.getEpisodeNumber());
            }

            return myTitle;
        }
    }

    /**
     * The separator is added only when both the code and the title are present. Example: season 2,
     * episode 5 and a title give the season prefix with "02", the episode prefix with "05", the
     * separator, then the title.
     */
    public static String getSeasonEpisodeFullTitle(Context context, String title, int seasonNumber, int episodeNumber) {
        StringBuilder sb = new StringBuilder();
        String seasonsEpisodesInfo = getSeasonEpisodeString(context, seasonNumber, episodeNumber);

        if (!TextUtils.isEmpty(seasonsEpisodesInfo)) {
            sb.append(seasonsEpisodesInfo);
        }

        if (!TextUtils.isEmpty(seasonsEpisodesInfo) && !TextUtils.isEmpty(title)) {
            sb.append(" ").append(context.getString(R.string.episode_number_title_separator)).append(" ");
        }

        if (!TextUtils.isEmpty(title)) {
            sb.append(title);
        }

        return sb.toString();
    }

    /**
     * Returns null, not an empty string, for restricted items and non-episodic ones; callers test
     * the result with TextUtils.isEmpty.
     */
    public static String getSeasonEpisodeString(Context context, CommonInfo details) {
        if (details.isRestricted()) {
            return null;
        }

        if (details instanceof Episodic) {
            Episodic episodic = (Episodic) details;
            return getSeasonEpisodeString(context, episodic.getSeasonNumber(), episodic.getEpisodeNumber());
        }

        return null;
    }

    /**
     * A number of zero or less leaves its part out, and the space is added only when both parts
     * exist. Numbers are padded to at least two digits, so 3 becomes 03, while 123 prints in full.
     */
    public static String getSeasonEpisodeString(Context context, int seasonNumber, int episodeNumber) {
        StringBuilder sb = new StringBuilder();
        String season = "";
        String episode = "";

        if (seasonNumber > 0) {
            season = String.format(Locale.getDefault(), "%s%02d", context.getString(R.string.season_brief), seasonNumber);
        }
        if (episodeNumber > 0) {
            episode = String.format(Locale.getDefault(), "%s%02d", context.getString(R.string.episode_brief), episodeNumber);
        }

        sb.append(season);
        if (!TextUtils.isEmpty(season) && !TextUtils.isEmpty(episode)) {
            sb.append(" ");
        }
        sb.append(episode);

        return sb.toString();
    }

    private String getNumber(int number) {
        return String.format(Locale.ROOT, "%02d", number);
    }

    /**
     * Returns a position in seconds for progress bars. A watched item with position 0 reports the
     * full length. Otherwise the position is elapsed airtime for recordings, programs and episode
     * items that are on air, and a stored position or bookmark in other cases. serverUtcBackOffice
     * is unboxed in those branches, so it must be non-null there.
     */
    public int getCurrentProgressValueM10(CommonInfo details, Long serverUtcBackOffice) {

        int currentPosition = 0;
        if (details instanceof Playable && ((Playable)details).isWatched()
                && ((Playable)details).getPosition() == 0) {
            return getMaxProgressValue(details);
        }

        if (details instanceof VodAsset && details instanceof Playable) {
            currentPosition = ((Playable)details).getPosition();
        } else if (details instanceof TvRecording && details instanceof Playable) {
            // Both bounds are exclusive. Example: start at 10:00 with server time at 10:25 gives
            // 1500 s; once the server time reaches the end, the stored position is used instead.
            if (serverUtcBackOffice > ((TvRecording)details).getStartDateTime() && serverUtcBackOffice < ((TvRecording)details).getEndDateTime()) {
                currentPosition = (int) ((serverUtcBackOffice - ((TvRecording) details).getStartDateTime())/1000);
            } else {
                currentPosition = ((Playable)details).getPosition();
            }
        } else if (details instanceof TvProgram) {
            TvProgram program = (TvProgram)details;
            // This relies on the program's own running flag, but it measures the elapsed time
            // against the server time passed in.
            if (program.isCurrentlyRunning()) {
                currentPosition = (int) ((serverUtcBackOffice - program.getStartDateTime())/1000);
            } else if (details instanceof Playable) {
                currentPosition = ((Playable)details).getPosition();
            }
        } else if (details instanceof EpisodeItem) {
            MultipleAvailableSources.MainSource program = ((EpisodeItem)details).getMainSource();
            long startDateTime = program.getStartDateTime();
            // Duration is in seconds and is converted to milliseconds to find the end, since the
            // main source exposes no end time here.
            long durationInMilliseconds = program.getDuration() * 1000;
            long endDateTime =  startDateTime + durationInMilliseconds;

            boolean isCurrentlyRunning = (startDateTime < serverUtcBackOffice) && (serverUtcBackOffice < endDateTime);

            int bookmarkPosition = program.getBookmarkPosition();
            if (isCurrentlyRunning) {
                long progress = ((serverUtcBackOffice - startDateTime)/1000);
                currentPosition = (int) progress;
            } else if ( bookmarkPosition != 0 ) {
                currentPosition = bookmarkPosition;
            }
        }

        return roundProgressDuration(currentPosition);
    }

    /**
     * Uses the VideoDetails overload of getDuration, so the text after the separator is in hours
     * and minutes.
     */
    public String getDurationForTitle(VideoDetails details) {
        return " "+context.getString(R.string.episode_number_title_separator)+" "+ getDuration(details);
    }


    public String getTvEpisodeChannelTimeString(TvChannel channel, TvProgram tvEpisode) {
        return getTvEpisodeChannelTimeString(channel, tvEpisode, false);
    }

    /**
     * Starts with the channel call sign when a channel is given. A recording delegates to
     * getTiming, using the device time as server time. Otherwise an aired or starts label with a
     * day or date is added, then the start–end times, and while the program is on air the time
     * left follows.
     */
    public String getTvEpisodeChannelTimeString(TvChannel channel, TvProgram tvEpisode, boolean relativeDay) {
        long startDateTime = tvEpisode.getStartDateTime();
        long endDateTime = tvEpisode.getEndDateTime();

        StringBuilder sb = new StringBuilder();

        if (channel != null) {
            sb.append(channel.getCallSign()).append(" ")
                    .append(context.getString(R.string.episode_number_title_separator))
                    .append(" ");
        }

        long nowUTC = System.currentTimeMillis();

        if (tvEpisode instanceof TvRecording) {
            sb.append(getTiming(tvEpisode, nowUTC, relativeDay));
        } else {
            if (endDateTime < nowUTC) {
                String day = relativeDay ? getRelativeDay(context, tvEpisode.getStartDateTime()) : null;

                sb.append((TextUtils.isEmpty(day) ?
                        context.getString(R.string.aired_on) :
                        context.getString(R.string.aired))).append(" ")
                        .append(TextUtils.isEmpty(day) ? mFormatter.formatStartTime(startDateTime, mFormatter.datePattern) : day)
                        .append(" ").append(context.getString(R.string.episode_number_title_separator)).append(" ");

            } else if (startDateTime < nowUTC) {
                // On-air programs get no label prefix; their remaining time is appended after the
                // time range instead.
                sb.append("");
            } else {
                String day = relativeDay ? getRelativeDay(context, tvEpisode.getStartDateTime()) : null;

                sb.append((TextUtils.isEmpty(day) ?
                        context.getString(R.string.starts_on) :
                        context.getString(R.string.starts))).append(" ")
                        .append(TextUtils.isEmpty(day) ? mFormatter.formatStartTime(startDateTime, mFormatter.datePattern) : day)
                        .append(" ").append(context.getString(R.string.episode_number_title_separator)).append(" ");
            }

            sb.append(mFormatter.formatStartTime(startDateTime, mFormatter.getTimePattern()))
                    .append(" - ").append(mFormatter.formatStartTime(endDateTime, mFormatter.getTimePattern()));

            // Example: airing 20:00–21:00 at 20:20 gives the range, the separator, then 40 minutes
            // with the "left" label.
            if (startDateTime < nowUTC && nowUTC <  endDateTime) {
                sb.append(" ").append(context.getString(R.string.episode_number_title_separator)).append(" ");
                int seconds = (int)(endDateTime - nowUTC)/1000;
                sb.append(formatDuration(seconds, HOUR)).append(" ").append(context.getString(R.string.left));
            }

        }

        return sb.toString();


    }

    public String getFormattedTimingValue(TvProgram program) {
        return getFormattedTimingValue(program, false);
    }

    /**
     * A program on air shows only the time left; any other shows its start–end range under the
     * relativeDay rule.
     */
    public String getFormattedTimingValue(TvProgram program, boolean relativeDay) {
        return program.isCurrentlyRunning() ? getTimeLeftWithLabel(program) : getProgramTimingValue(program, relativeDay);
    }


    /**
     * An episodeIndex of -1 selects air-time display instead of an episode title. In that mode a
     * program shows its start time, an episode item shows its start time or its title when no
     * start is set, and any other type gives null. Example: episode number 4 with
     * replaceWithNumber gives "4. " followed by the title.
     */
    public String getLiveTvEpisodeTitle(CommonInfo episode, int episodeIndex, boolean replaceWithNumber) {
        if (episodeIndex != -1) {
            int episodeNumber = getEpisodeNumber(episode);

            if (replaceWithNumber) {
                return episodeNumber > 0 ? String.format(Locale.ROOT, "%d. %s", episodeNumber, getEpisodeTitle(episode))
                        : getEpisodeTitle(episode);
            } else {
                return getEpisodeTitle(episode);
            }

        } else if (episode instanceof TvProgram) {
            return getProgramStartTime(((TvProgram) episode).getStartDateTime());
        } else if (episode instanceof EpisodeItem) {
            long startDateTime = ((EpisodeItem)episode).getMainSource().getStartDateTime();
            if (startDateTime > 0) {
                return getProgramStartTime(startDateTime);
            } else {
                return getEpisodeTitle(episode);
            }
        }

        return null;
    }

    /**
     * Returns 0 when the type carries no episode number; getLiveTvEpisodeTitle then leaves out the
     * number prefix.
     */
    public int getEpisodeNumber(CommonInfo episode) {
        if (episode instanceof Episodic) {
            return ((Episodic)episode).getEpisodeNumber();
        } else if (episode instanceof EpisodeItem) {
            return ((EpisodeItem)episode).getNumber();
        }
        return 0;
    }

    /**
     * An episodic item falls back to its main title when its episode title is empty. Types other
     * than episodic items and episode items give null.
     */
    private String getEpisodeTitle(CommonInfo episode) {
        if (episode.isRestricted()) {
            return context.getString(R.string.restricted);
        } else if (episode instanceof Episodic) {
            return TextUtils.isEmpty( ((Episodic)episode).getEpisodeTitle() )
                    ? episode.getTitle()
                    : ((Episodic)episode).getEpisodeTitle();
        } else if (episode instanceof EpisodeItem) {
            return episode.getTitle();
        }
        return null;
    }

    /**
     * Joins the parts with the separator according to the concrete class, always limiting genres
     * to the first one. Season items add only a season code, because an episode number of -1 is
     * omitted. Series programs show episode or genre, then channel and timing; other programs show
     * channel, timing and duration. Empty parts are skipped, and unmatched types give an empty
     * string.
     */
    public String getSuperheroSubtitle(CommonInfo commonInfo) {
        StringBuilder myBuilder = new StringBuilder();
        String tempStr = "";

        String genres = commonInfo instanceof Genre ? getGenres((Genre)commonInfo, 1) : "";

        if (commonInfo instanceof ItvVodSeriesObject){
            tempStr = genres;
            addItemToSubtitle(myBuilder, tempStr);
        } else if (commonInfo instanceof ItvTvSeasonItemObject) {
            tempStr = genres;
            addItemToSubtitle(myBuilder, tempStr);
            tempStr = getSeasonEpisodeString(context, ((ItvTvSeasonItemObject)commonInfo).getNumber(), -1);
            addItemToSubtitle(myBuilder, tempStr);
        } else if (commonInfo instanceof ItvVodAssetObject) {
            // A VOD asset that belongs to a season shows its episode or genre; a standalone one
            // shows only its duration.
            if (!TextUtils.isEmpty(((ItvVodAssetObject) commonInfo).getSeasonUri())) {
                setEpisodeOrGenres(myBuilder, commonInfo, genres);
            } else {
                addItemToSubtitle(myBuilder, getDuration(commonInfo));
            }
        } else if (commonInfo instanceof ItvProgramObject) {
            String channelTitle = "";
            String programTimingDateTime = null;
            TvChannel channel = ((TvProgram)commonInfo).getChannel();

            if (channel != null) {
                channelTitle = channel.getCallSign();
            }
            programTimingDateTime = getSuperheroStripeProgramTiming((TvProgram) commonInfo);

            if (((ItvProgramObject) commonInfo).getScheduleType().isSeries()) {
                setEpisodeOrGenres(myBuilder, commonInfo, genres);
                addItemToSubtitle(myBuilder, channelTitle);
                addItemToSubtitle(myBuilder, programTimingDateTime);
            } else {
                addItemToSubtitle(myBuilder, channelTitle);
                addItemToSubtitle(myBuilder, programTimingDateTime);
                addItemToSubtitle(myBuilder, getDuration(commonInfo));
            }
        }

        return myBuilder.toString();
    }

    /**
     * Falls back to the genres only when no season or episode text can be built.
     */
    private void setEpisodeOrGenres(StringBuilder stringBuilder, CommonInfo commonInfo, String genres) {
        String tempStr;
        tempStr = getSeasonEpisodeFullTitle(context, commonInfo);
        if (!TextUtils.isEmpty(tempStr)){
            addItemToSubtitle(stringBuilder, tempStr);
        } else {
            addItemToSubtitle(stringBuilder, genres);
        }
    }

    /**
     * Empty or null text is skipped, and the separator goes only between items, never before the
     * first one.
     */
    private void addItemToSubtitle(StringBuilder builder, String text) {
        if (!TextUtils.isEmpty(text)) {
            if (builder.length() > 0) {
                String separatorString = context.getString(R.string.episode_number_title_separator);
                builder.append(" ").append(separatorString).append(" ");
            }
            builder.append(text);
        }
    }

    /**
     * Restricted items get an empty subtitle. A season recording shows its season name. VOD assets
     * skip season and episode text, so they can only get the genre fallback. Other items get
     * either the full episode title or just the code.
     */
    public String getSubtitle(CommonInfo details, boolean fullTitle) {
        if (details.isRestricted()) return "";

        String subtitle = "";
        if (details instanceof SeasonRecording) {
            subtitle = getSeasonString(((SeasonRecording) details).getSeasonNumber());
        } else if (!(details instanceof VodAsset)) {
            subtitle = fullTitle
                    ? getSeasonEpisodeFullTitle(context, details)
                    : getSeasonEpisodeString(context, details);
        }
        // falls back to the first genre when there is no season/episode info
        return TextUtils.isEmpty(subtitle) && details instanceof Genre ? getGenres((Genre) details, 1) : subtitle;
    }

    public String getMetadataText(CommonInfo details) {
        return details.isRestricted() ? "" : details.getDescription();
    }

    /**
     * The cast requires a TvProgram; otherwise Java throws ClassCastException. Elapsed seconds
     * since the start are measured on the device clock and rounded like other progress values.
     */
    public int getOngoingRecordingProgress(VideoDetails details) {
        long elapsed = (System.currentTimeMillis() - ((TvProgram) details).getStartDateTime()) / 1000L;
        return roundProgressDuration((int) elapsed);
    }

    /**
     * A season number of zero or less uses the generic season string; otherwise the number is
     * formatted into season_name.
     */
    private String getSeasonString(int seasonNumber) {
        return seasonNumber <= 0
                ? context.getString(R.string.season)
                : context.getString(R.string.season_name, seasonNumber);
    }

    public String getSeasonString(CommonInfo details) {
        return getSeasonString(details instanceof Episodic ? ((Episodic) details).getSeasonNumber() : 0);
    }

    /**
     * Same number rule as getSeasonString, but it uses the_season and the_season_name strings.
     */
    public String getSeasonStringLowerCase(CommonInfo details) {
        int seasonNumber = details instanceof Episodic ? ((Episodic) details).getSeasonNumber() : 0;
        return seasonNumber <= 0
                ? context.getString(R.string.the_season)
                : context.getString(R.string.the_season_name, seasonNumber);
    }

    /**
     * An inner class so that getTimePattern can read the outer context's 24-hour setting. One
     * SimpleDateFormat and one Date are reused across calls, and each call applies its own pattern
     * first, so no pattern carries over from an earlier call. Date patterns are fixed at
     * construction; the time pattern is read anew on each call.
     */
    public class Formatter {

        private final SimpleDateFormat mDateFormatter;
        private final Date mDateInstance;
        private final String dateYearPattern;
        public final String datePattern;
        final String dateWithMonthMediumNamePattern;
        public final String dayOfWeekDatePattern;

        /**
         * Private, so instances come only from the outer class. The weekday pattern prepends "E, "
         * to the locale's medium date pattern after UIUtils removes the year.
         */
        private Formatter() {
            this.mDateFormatter = UIUtils.createOtherYearDateFormat();
            this.dateYearPattern = UIUtils.getOtherYearDatePattern();
            this.datePattern = UIUtils.getCurrentYearDatePattern();
            SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            String removeYear = UIUtils.removeYear(dateFormat.toPattern());
            this.dateWithMonthMediumNamePattern = "E, " + removeYear;
            this.dayOfWeekDatePattern = "E " + datePattern;
            ItvLog.d(TAG, getDateTimePattern());
            mDateInstance = new Date();
        }

        public String formatStartDateTime(long startDateTime, String formatPattern) {
            return formatStartTime(startDateTime, formatPattern);
        }

        /**
         * applyPattern replaces the formatter's whole pattern before the shared Date is moved to
         * the new instant, so the output depends only on the arguments.
         */
        public String formatStartTime(long startTime, String formatPattern) {
            String timing ="";
            mDateFormatter.applyPattern(formatPattern);
            mDateInstance.setTime(startTime);
            timing = mDateFormatter.format(mDateInstance);

            return timing;
        }

        /**
         * The 24-hour setting forces "HH:mm"; otherwise the default locale's short time pattern is
         * used. The cast assumes that instance is a SimpleDateFormat.
         */
        private String getTimePattern() {
            return android.text.format.DateFormat.is24HourFormat(context) ?
                    "HH:mm" :
                    ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT)).toPattern();
        }

        private String getDateTimePattern() {
            return datePattern + ", " + getTimePattern();
        }

        public String getDateYearTimePattern() {
            return dateYearPattern + ", " + getTimePattern();
        }

        /**
         * Prefixes the weekday name to the combined date and time pattern.
         */
        public String getDayOfWeekDateTimePattern() {
            return "EEE " + getDateTimePattern();
        }
    }

    /**
     * Values from 1 to 59 become 60, and everything else is unchanged: 45 becomes 60, 61 stays 61,
     * and 0 and negative values pass through.
     */
    public static int roundProgressDuration(int value) {
        return (value < MIN_DURATION && value > 0) ? MIN_DURATION : value;
    }
}
