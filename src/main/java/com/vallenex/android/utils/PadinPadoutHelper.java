package com.vallenex.android.utils;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvProgram;

import java.util.List;

/**
 * Just a helper class related to pad-in/pad-out logic, the intention is to reuse the
 * same calculations in different parts of the app, instead of duplicating them
 */
public class PadinPadoutHelper {

    /**
     * Padin always begins at zero on the global timeline, so the padin end is simply padinStartMs
     * plus padinDurationMs.
     */
    private long padinStartMs = 0;
    private long padinDurationMs;
    private long padoutStartMs;
    private long padoutDurationMs;
    private long maxDurationMs;

    public PadinPadoutHelper(final long padin, final long padout, final long max) {
        setValues(padin, padout, max);
    }

    public void setValues(final long padin, final long padout, final long max) {
        padinDurationMs = padin;
        padoutDurationMs = padout;
        maxDurationMs = max;
        calculatePadoutStart();
    }

    /**
     * Call when padin duration is known
     * @param padin in ms
     */
    public void setPadin(final long padin) {
        padinDurationMs = padin;
        calculatePadoutStart();
    }

    /**
     * Call when padout duration is known
     * @param padout in ms
     */
    public void setPadout(final long padout) {
        padoutDurationMs = padout;
        calculatePadoutStart();
    }

    /**
     * Call when max duration is known
     * @param max in ms
     */
    public void setMax(final long max) {
        maxDurationMs = max;
        calculatePadoutStart();
    }

    /**
     * padout start pointer is calculated from the known max and padout durations
     */
    private void calculatePadoutStart() {
        // Clamped at zero so a padout longer than the whole timeline never gives a negative start;
        // for example max 3600000 and padout 300000 put the padout start at 3300000.
        padoutStartMs = Math.max(0, maxDurationMs - padoutDurationMs);
    }

    public long getPadin() { return padinDurationMs; }
    public long getPadout() { return padoutDurationMs; }
    public long getMax() { return maxDurationMs; }

    /**
     * Calculates the actual current time in ms,
     * according to the known padin / padout logic
     * @param globalTime in ms counted from the start of padin to the end of padout
     * @return in programs leftTime is calculated from the program start
     */
    public long getCurrentTime(final long globalTime) {
        long currentTime = globalTime;
        //if padin or padout exist and those are valid
        if ((padinDurationMs > 0 || padoutDurationMs > 0) && padinDurationMs + padoutDurationMs < maxDurationMs) {
            final long padinEndMs = padinStartMs + padinDurationMs;
            if (globalTime < padinEndMs) {
                // Inside the padin this is a countdown to the program start; for example padin
                // 60000 at globalTime 15000 gives 45000, which pairs with the "-" sign.
                currentTime = padinEndMs - globalTime;
            } else if (globalTime >= padinEndMs && globalTime <= padoutStartMs) {
                // Inside the program the time counts up from the padin end; for example padin
                // 60000 at globalTime 90000 gives 30000.
                currentTime = globalTime - padinEndMs;
            } else if (globalTime > padoutStartMs) {
                // Inside the padout the time counts up again from the padout start, and pairs with
                // the "+" sign.
                currentTime = globalTime - padoutStartMs;
            }
        }
        return currentTime;
    }

    /**
     * Calculates the plus/minus sign which needs to be diplayed
     * near program time for clarification, to exclude padin / padout in the actual program time
     * @param globalTime in ms counted from the start of padin to the end of padout
     * @return a sign, maybe empty depending on the time
     */
    public String getCurrentTimeSign(final long globalTime) {
        //if padin or padout exist and those are valid
        if ((padinDurationMs > 0 || padoutDurationMs > 0) && padinDurationMs + padoutDurationMs < maxDurationMs) {
            final long padinEndMs = padinStartMs + padinDurationMs;
            // The minus sign stops one second before the padin end, so the final second of the
            // countdown, which may show as 00:00, has no sign.
            if (globalTime <= padinEndMs - 1000) {
                return "-";
            } else if (globalTime > padoutStartMs) {
                return "+";
            }
        }
        return "";
    }

    /**
     * @return the program time without padins and padouts applied
     */
    public long getProgramDuration() {
        long duration = maxDurationMs;
        if ((padinDurationMs > 0 || padoutDurationMs > 0) && padinDurationMs + padoutDurationMs < maxDurationMs) {
            // For example max 3600000, padin 60000 and padout 300000 leave a program duration of
            // 3240000.
            duration = maxDurationMs - padinDurationMs - padoutDurationMs;
        }
        return duration;
    }

    /**
     * clever method to handle main use case, when esting position before playerAPI query
     * @param itvObject could be Playable or anything else
     * @return either clever progress or from position if Playable object provided
     */
    public static int getPositionForProgress(final CommonInfo itvObject, final int currentProgress) {
        // Only a Playable carries a stored position; any other object keeps the current progress.
        if (itvObject instanceof Playable) { //seek to a new location, and update the progress
            final int position = ((Playable) itvObject).getPosition();
            return getPositionForProgress(itvObject, position, currentProgress);
        }
        return currentProgress;
    }

    public static int getPositionForProgress(final CommonInfo itvObject, final int recentPosition, final int currentProgress) {
        if (itvObject instanceof Playable) {
            final Playable playable = (Playable) itvObject;
            return getPositionForProgress(itvObject, recentPosition, playable.getDuration(), currentProgress);
        }
        return currentProgress; //not clever enough yet
    }

    /**
     * proxy method, where recentProgress is limited to timeline
     * @param itvObject itv object
     * @param recentProgress in seconds
     * @param duration in seconds
     * @param currentProgress in seconds to inline within timeline
     * @return Calculated progress in seconds without padins and padouts included, which can be used to modify players time
     */
    public static int getPositionForProgress(final CommonInfo itvObject, final int recentProgress, final int duration, final int currentProgress) {
        // A program that is running now is not padded this way, so its progress is returned as is.
        if (itvObject instanceof TvProgram && ((TvProgram) itvObject).isCurrentlyRunning()) {
            return currentProgress;
        } else if (itvObject instanceof Playable) {
            final Playable playable = (Playable) itvObject;
            final int padin = playable.getPadin();
            final int padout = playable.getPadout();
            // The Playable's own pads are used when either is non-zero; when both are zero the
            // episode's first resource is tried next.
            if (padin != 0 || padout != 0) {
                return getPositionForProgress(recentProgress, duration, padin, padout);
            }
        }
        //episodes may carry padin/padout on their first playable resource instead
        if (itvObject instanceof EpisodeItem) {
            // This assumes getMainSource never returns null for an EpisodeItem.
            final List<PlayableResource> playableResources = ((EpisodeItem) itvObject).getMainSource().getPlayableResources();
            if (playableResources != null && !playableResources.isEmpty()) {
                final PlayableResource resource = playableResources.get(0);
                if (resource != null) {
                    final int padin = resource.getPadin();
                    final int padout = resource.getPadout();
                    if (padin != 0 || padout != 0) {
                        return getPositionForProgress(recentProgress, duration, padin, padout);
                    }
                }
            }
        }
        return currentProgress;
    }

    /**
     * progress limitation logic
     * @param recentProgress in seconds
     * @param duration in seconds
     * @param padin in seconds
     * @param padout in seconds
     * @return Calculated progress in seconds without padins and padouts included, which can be used to modify players time
     */
    public static int getPositionForProgress(final int recentProgress, final int duration, final int padin, final int padout) {
        // Any position inside the padin maps to the program start, and any position at or past
        // duration plus padin maps to the program end.
        if (padin > 0 && recentProgress <= padin) {
            return 0;
        } else if (padout > 0 && recentProgress >= duration + padin) {
            return duration;
        }
        // In between, the padin is removed from the position; for example padin 60 and position
        // 100 give 40 before rounding.
        return DetailedInfoProvider.roundProgressDuration(recentProgress - padin);
    }

    /**
     * When no start time is requested, playback starts at the end of the padin
     * @param itvObject VOD, program or Recording
     * @param startTime requested startTime
     * @return correct startTime
     */
    public static int getPlaybackStartPosition(final CommonInfo itvObject, final PlayableResource recentResource, final int startTime) {
        // A requested start of zero means none was requested, so playback skips the padin of the
        // resource.
        if (itvObject instanceof Playable && recentResource != null && startTime == 0) {
            return recentResource.getPadin();
        }
        return startTime;
    }

    /**
     * A null resource starts at zero.
     */
    public static int getDefaultStartTime(final PlayableResource resource) {
        if (resource != null) {
            return resource.getPadin();
        }
        return 0;
    }
}
