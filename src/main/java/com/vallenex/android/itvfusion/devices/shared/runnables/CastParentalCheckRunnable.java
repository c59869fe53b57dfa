/*
 * Looks up the item being cast from its media URI, decides whether parental control restricts it,
 * and hands the result to a CastManagerDataListener on the UI thread. Backoffice items come from
 * AbsDataManager and every other source from the memorized recordings. The restriction travels as
 * a pair of an expiry time in milliseconds and a flag, plus a separate restricted flag. These go
 * to the listener together with the session's device id and the cast session.
 */
package com.vallenex.android.itvfusion.devices.shared.runnables;

import android.content.Context;
import android.net.TrafficStats;

import androidx.core.util.Pair;

import com.google.android.gms.cast.framework.CastSession;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingsUtils;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.ItvLog;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CastParentalCheckRunnable implements Runnable {

    private final static String TAG = CastParentalCheckRunnable.class.getSimpleName();
    private final Context mContext;
    private final CastManagerDataListener mListener;
    private final String mMediaUri;
    private final ExternalSourceType externalSourceType;
    private final CastSession castSession;


    public CastParentalCheckRunnable(Context context, ExternalSourceType externalSourceType, String mediaUri, CastManagerDataListener listener, CastSession castSession) {
        // Only the application context is kept, so a runnable handed an Activity does not keep it
        // alive while it runs on a worker thread.
        this.mContext = context.getApplicationContext();
        this.externalSourceType = externalSourceType;
        this.mListener = listener;
        this.mMediaUri = mediaUri;
        this.castSession = castSession;
    }

    @Override
    public void run() {
        try {
            // Tags this thread's socket traffic so TrafficStats can attribute the lookups below to
            // it.
            TrafficStats.setThreadStatsTag(1);
            ItvSession session = ItvSession.getInstance();
            EpgDataManager epgDataManager = session.getEpg();

            RecordingsDataManager_v3 recordingsDataManager_v3 = session.getRecordings_v3();

            final long now = new Date().getTime();
            CommonInfo tempInfo;

            if (this.externalSourceType == ExternalSourceType.BACKOFFICE) {
                tempInfo = AbsDataManager.get(mMediaUri, session.getEdgeManager());
            } else { // network_pvr, local_pvr
                // When there is no recordings manager the method returns before the listener is
                // ever called.
                if (recordingsDataManager_v3 == null) {
                    // recordings are not available, nothing to check
                    return;
                }
                tempInfo = RecordingsUtils.getMemorizedObject(mMediaUri, externalSourceType.name(), recordingsDataManager_v3);
            }

            boolean isParentalControl = session.getParental() != null && session.getParental().isLocked();

            // The resource is in hours, so a value of 2 gives 7,200,000 ms, and errorTime becomes
            // now plus 7,200,000.
            long time = TimeUnit.HOURS.toMillis(mContext.getResources().getInteger(R.integer.cast_session_timeout_when_restricted_hours));
            long errorTime = now + time;

            Boolean isAdult = false;
            // This default (expiry errorTime, not restricted) is what the listener gets whenever
            // parental control is not locked.
            Pair<Long, Boolean> parReturn = new Pair<>(errorTime, isAdult);

            if (isParentalControl) {
                if (tempInfo.getType() == ItvObjectType.TV_CHANNEL) {
                    if (tempInfo.getAdult() == 1) { //we're checking this is if channel is set for adult
                        isAdult = true;
                        parReturn = new Pair<>(errorTime, isAdult);
                    } else if (epgDataManager != null) { //if not adult then we got time
                        // For a non-adult channel the pair comes entirely from the EPG, and its
                        // flag is passed on as it is. The separate restricted flag turns true only
                        // when the returned time is positive and already earlier than the current
                        // clock.
                        parReturn = epgDataManager.getParentalRestrictedUntil(time, (TvChannel) tempInfo);

                        if (parReturn.first > 0 && parReturn.first < System.currentTimeMillis()) {
                            isAdult = true;
                        }
                    }
                } else {
                    isAdult = tempInfo.isRestricted();
                    // For anything other than a TV channel the expiry is -1 and both flags carry
                    // the item's own restriction.
                    parReturn = new Pair<>(-1L, isAdult);
                }
            }

            final CommonInfo commonInfo = tempInfo;
            final Pair<Long, Boolean> finalPair = parReturn;
            final boolean isCurrentItemRestricted = isAdult;

            // The values are copied into finals so the anonymous Runnable can capture them, and
            // the listener is invoked on the UI thread.
            ItvSession.getInstance().postOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mListener.receivedData(commonInfo, finalPair.second, finalPair.first, isCurrentItemRestricted, session.getSessionData().getDeviceId(), castSession);
                }
            });
        } catch (Exception e) {
            // Any exception, such as a failed lookup, is only logged, and the listener is not
            // called.
            ItvLog.e(TAG, e.toString());
        }
    }
}
