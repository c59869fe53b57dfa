/*
 * Runs on a background thread to work out whether the content at a URI is parentally restricted,
 * and reports the result to the shared CastManager. The item is looked up through the back-office
 * data manager or through memorized recordings, depending on the source type; for a TV channel,
 * the program airing now is judged from the EPG. The content flag is stored only if this URI is
 * still the last one checked, and the device status is posted to the main looper, where that check
 * is repeated. Finally the thread clears itself from CastManager.
 */
package com.vallenex.android.itvfusion.devices.shared.cast;

import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingsUtils;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.ItvLog;

public class ParentalCheckThread extends Thread {

    private static final String TAG = "ParentalCheckThread";

    public ParentalControlManager parentalControlManager;
    String uri = null;
    private final ExternalSourceType sourceType;
    private boolean isParentalRestricted;
    private CastManager castManager;

    public ParentalCheckThread(String uri, ExternalSourceType sourceType) {
        this.uri = uri;
        this.sourceType = sourceType;
    }

    @Override
    public void run() {
        try {
            castManager = CastManager.getInstance();
            ItvSession session = ItvSession.getInstance();
            parentalControlManager = session.getParental();

            CommonInfo commonInfo = null;
            // A null source type is handled the same as BACKOFFICE.
            if (sourceType == null || sourceType == ExternalSourceType.BACKOFFICE)
                commonInfo = AbsDataManager.get(uri, session.getEdgeManager());
            else {
                RecordingsDataManager_v3 rm = session.getRecordings_v3();
                // Without a recordings manager, commonInfo stays null and the check ends in
                // MissingPlayback below.
                if (rm != null)
                    commonInfo = RecordingsUtils.getMemorizedObject(uri, sourceType.name(), rm);
            }
            if (commonInfo == null) {
                // Caught below and only logged, so no status is stored or posted for this URI.
                throw new MinervaActivity.MissingPlayback("Can't get playback for: " + uri);
            }

            if (commonInfo instanceof TvChannel) {
                ItvTvAssetObject currentProgram = session.getEpg().getCurrentProgram((TvChannel) commonInfo);
                // With no current program, the result rests only on whether unrated content is
                // allowed: if it is not allowed, the channel counts as restricted.
                if(currentProgram != null)
                    isParentalRestricted = currentProgram.getParentallyRestrictedUnit().getRatingData().isRestricted() ||
                            currentProgram.getParentallyRestrictedUnit().getAdult() == 1;
                else
                    isParentalRestricted = !parentalControlManager.isNotRatedAllowed();
            } else {
                // Restricted when either the rating data says so or the adult flag equals 1;
                // either one is enough.
                isParentalRestricted = commonInfo.getParentallyRestrictedUnit().getRatingData().isRestricted() ||
                        commonInfo.getParentallyRestrictedUnit().getAdult() == 1;
            }
            // Skips storing the flag when a newer cast has started its own check, so a slow lookup
            // cannot overwrite a newer result.
            if (castManager.isLastChecked(uri)) {
                castManager.setContentParentalRestricted(isParentalRestricted);
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // an item cast since this check began has a check of its own
                    if (!castManager.isLastChecked(uri)) {
                        return;
                    }
                    if (parentalControlManager.isLocked()) {
                        castManager.setDeviceParentalRestricted(isParentalRestricted);
                        // While parental control is locked, the device restriction follows the
                        // content result, so LOCKED is reported only for restricted content.
                        if (isParentalRestricted) {
                            castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.LOCKED);
                        } else {
                            castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.UNLOCKED);
                        }
                    } else {
                        // With parental control unlocked the device is not restricted and the
                        // status reported is UNLOCKED.
                        castManager.setDeviceParentalRestricted(false);
                        castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.UNLOCKED);
                    }
                }
            });

        } catch (Exception e) {
            ItvLog.d(TAG,e.toString());
        }
        // Sits outside the try, so it also runs after a caught exception and frees CastManager to
        // track the next check.
        castManager.clearParentalCheckThread();
    }

}
