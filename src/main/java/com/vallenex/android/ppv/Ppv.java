/*
 * Pay-per-view logic built on a PpvData store. The constructor turns PPV on only when the session
 * data manager reports it enabled, and only then initializes PpvData. Static helpers rewrite menu
 * and channel JSON so that live TV and PPV channels point at PPV endpoints. The status checks
 * first use getPpvItem to resolve a channel to its current scheduled program. They then compare
 * the current time in milliseconds with the program's start and end times and with per-channel
 * durations in seconds taken from PpvData. Purchase and cancel calls go straight to PpvData and
 * return its promises.
 */
package com.vallenex.android.ppv;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ppv 
{
    private final static String TAG = "Ppv";

    private final SessionDataManager mSessionData;
    /**
     * Replaced by resync, after which this instance shares the other instance's PpvData object.
     */
    PpvData mPpvData;
    boolean is_ppv_enabled = false;

    /**
     * A null manager leaves PPV disabled, with an uninitialized PpvData.
     */
    public Ppv(SessionDataManager sdm)
    {
        ItvLog.d(TAG, "Invoking PPV module constructor\n");
        mPpvData = new PpvData();
        mSessionData = sdm;
        ItvLog.d(TAG, "New Login follow arrived\n");
        if ((sdm != null) && sdm.isPpvEnabled()) {
            mPpvData.initializePpvData();
            is_ppv_enabled = true;
        }
        ItvLog.d(TAG, "onLoginFollow: PPV Enabled Status :" +is_ppv_enabled );
    }

    /**
     * Changes only the first entry whose contentType matches "LIVE_TV" in any case, then stops. An
     * entry that throws JSONException, such as one with no contentType, is skipped and the loop
     * goes on. The same array is changed in place and returned, and sdm must not be null.
     */
    public static JSONArray addPpvConfig(SessionDataManager sdm, JSONArray menuArray)
    {
        if(sdm.isPpvEnabled())
        {
            int menuSize = menuArray.length();
            int i = 0;
            for( i = 0; i < menuSize; i++)
            {
                try
                {
                    JSONObject menuObj = menuArray.getJSONObject(i);
                    String contentType = menuObj.getString ("contentType");
                    if( contentType.compareToIgnoreCase("LIVE_TV") == 0)
                    {
                        menuObj.put ("children", "/api/content/list/live_ppv/2");
                        menuObj.put ("search", "/api/content/searchPPV/tv_schedule");
                        menuArray.put(i, menuObj);
                        break;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    return menuArray;
    }

    /**
     * Every entry with channelType "PPV" gets a children path built from its contentId. The try
     * surrounds the whole loop, so the first JSONException stops processing of the remaining
     * entries. A null array is returned as null without touching sdm.
     */
    public static JSONArray addPpvChannels(SessionDataManager sdm, JSONArray jsarr) {
        JSONObject tvObj;
        int tvChannelSize = 0;
        // Children list for live category
        if (jsarr != null) {
            if (sdm.isPpvEnabled()) {
                int i = 0;
                try {
                    tvChannelSize = jsarr.length();
                    String contentId;
                    for (i = 0; i < tvChannelSize; i++) {
                        JSONObject tvChObj = jsarr.getJSONObject(i);
                        if (tvChObj.getString("channelType").compareToIgnoreCase("PPV") == 0) {
                            contentId = tvChObj.getString("contentId");

                            // Fetches the same object as tvChObj.
                            tvObj = jsarr.getJSONObject(i);
                            tvObj.put("children", "/api/content/list/tv_channel_ppv/" + contentId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsarr;
    }

    public Promise<PpvPurchaseTxnStatus> purchaseSinglePpv(CommonInfo tvChannelInfo)
    {
        return mPpvData.purchasePpvSingleEvent(tvChannelInfo);
    }

    public Promise<Boolean> cancelSinglePpvPurchase(CommonInfo info)
    {
        return mPpvData.cancelPpvSingleEvent(info);
    }

    /**
     * Returns true only for a running, priced EpgProgram on a PPV channel while PPV is enabled and
     * the session does not ignore impulse checks. The current time must also be at or past start
     * plus the impulse duration, or that duration must be zero.
     */
    public boolean isPpvItemOutOfPurchaseWindow(CommonInfo tvChannelInfo)
    {
        boolean status = false;

        PpvItemStatus status_item = PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM;
        CommonInfo tvItemInfo = getPpvItem(tvChannelInfo);

        if( tvItemInfo instanceof  EpgProgram) {
            EpgProgram epgTvItemInfo = (EpgProgram) tvItemInfo;

            if (  epgTvItemInfo.isCurrentlyRunning() &&
                    (epgTvItemInfo.getChannelType() == TvChannelUnit.ChannelType.PPV) &&
                    is_ppv_enabled &&
                    (epgTvItemInfo.getPrice() > 0.0))
            {
                long dateTimeStamp = System.currentTimeMillis();

                int impulseDuration = getImpulseDuration(epgTvItemInfo.getChannelId());

                // The duration is in seconds and the start time in milliseconds. For example, a
                // start at 10:00:00 with a duration of 300 ends the window at 10:05:00, so a check
                // at 10:06 reports out of window.
                long impulseWindow = (epgTvItemInfo.getStartDateTime() + (impulseDuration * 1000));

                // The session may ask to skip the impulse window check
                if(!ItvSession.getInstance().isIgnorePPVImpulse() &&
                        ((dateTimeStamp >= impulseWindow) ||
                         (impulseDuration == 0) ) )
                {
                    status_item = PpvItemStatus.PPV_ITEM_OUT_OF_PURCHASE_WINDOW;
                }
            }
            else status_item = PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM;
        }

        if (status_item == PpvItemStatus.PPV_ITEM_OUT_OF_PURCHASE_WINDOW)
        {
            status = true;
        }
        return status;
    }

    /**
     * The checks run in this order: not a PPV program, then ended, then PPV disabled, then free,
     * then purchased, then free preview. An ended program returns NO_PURCHASE_ALLOWED even while
     * PPV is disabled.
     */
    public PpvItemStatus getPpvItemStatus(CommonInfo tvChannelInfo )
    {
        PpvItemStatus status = PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM;
        CommonInfo tvItemInfo = getPpvItem(tvChannelInfo);
        if( tvItemInfo instanceof  EpgProgram) {
            EpgProgram epgTvItemInfo = (EpgProgram) tvItemInfo;

            //Check whether PPV program is already over.
            if( epgTvItemInfo.getChannelType() == TvChannelUnit.ChannelType.PPV)
            {
                long epgEventEndDateTime = epgTvItemInfo.getEndDateTime();
                // Holds milliseconds from currentTimeMillis despite its name. A program is over
                // only when the current time is strictly past its end time.
                long dateTimeStampInSecs = System.currentTimeMillis();

                if( dateTimeStampInSecs > epgEventEndDateTime)
                {
                    //PPV Program over
                    status = PpvItemStatus.PPV_ITEM_NO_PURCHASE_ALLOWED;
                }
                else if(is_ppv_enabled)
                {
                    if( epgTvItemInfo.getPrice() > 0.0 )
                    {
                        Object bought_item = mPpvData.getPurchasedPpvItem(tvItemInfo);
                        status = (bought_item == null)?PpvItemStatus.PPV_ITEM_NEED_PURCHASE:PpvItemStatus.PPV_ITEM_PURCHASED;

                        if(status == PpvItemStatus.PPV_ITEM_NEED_PURCHASE)
                        {
                            if (epgTvItemInfo.isCurrentlyRunning()) {
                                // Check whether this Ppv item is still in its free preview
                                int previewDuration = getFreePreviewDuration(epgTvItemInfo.getChannelId());
                                long epgEventStartTimeStamp = epgTvItemInfo.getStartDateTime();
                                // Example: a start at 20:00:00 with a preview of 120 seconds ends
                                // the preview at 20:02:00. At 20:01:00, remainingTime is 60000 ms,
                                // so the result is IN_FREE_PREVIEW.
                                long previewDurationStamp = epgEventStartTimeStamp + (previewDuration * 1000);
                                long remainingTime = previewDurationStamp - dateTimeStampInSecs;
                                if (remainingTime > 0) {
                                    status = PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW;
                                }
                            }
                        }
                    }
                    else
                    {
                        // A PPV_Program item with zero price. Free watch
                        status = PpvItemStatus.PPV_ITEM_FREE_TO_WATCH;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Returns "" unless the item resolves to an EpgProgram, and the cast assumes that such a
     * program is also Purchasable.
     */
    public String getPpvItemPrice (CommonInfo tvChannelInfo)
    {
        String price = "";

        CommonInfo tvTtemInfo = getPpvItem(tvChannelInfo);
        if( tvTtemInfo instanceof  EpgProgram)
        {
            price = UIUtils.formatRentPriceDuration((Purchasable)tvTtemInfo, false, ItvSession.getInstance().getContext(), mSessionData);
        }
        return price;
    }

    /**
     * Returns 0 when PpvData has no info for the channel, and 0 means no preview.
     */
    public int getFreePreviewDuration( int channelId)
    {
        int previewDuration = 0;
        PpvData.ChannelInfo chInfo = mPpvData.getPpvAsqChannelInfo(channelId);
        if(chInfo != null)
        {
            previewDuration = chInfo.previewDuration;
        }
        return previewDuration;
    }

    /**
     * Returns 0 when PpvData has no info for the channel, and callers treat 0 as a purchase window
     * that is already closed.
     */
    public int getImpulseDuration( int channelId)
    {
        int impulseDuration = 0;

        PpvData.ChannelInfo chInfo = mPpvData.getPpvAsqChannelInfo(channelId);

        if(chInfo != null)
        {
            impulseDuration = chInfo.impBuyDuration;
        }
        return impulseDuration;
    }

    /**
     * getPpvItem returns its argument when no program is found, so a null argument fails here.
     */
    public boolean checkPpvProgramRestricted( CommonInfo tvChannelInfo)
    {
        boolean status = false;
        CommonInfo tvTtemInfo = getPpvItem(tvChannelInfo);
        if( tvTtemInfo.isRestricted()) status = true;
        return status;
    }

    public boolean isPpvEnabled()
    {
        return is_ppv_enabled;
    }

    /**
     * Expects a JSON object with "resyncData" holding "progType" and an integer "action". A
     * missing or wrong field falls into the catch. Only "PPV" returns the result of
     * resyncBoughtList, and every other path, including empty input and "PPB", resolves to false.
     */
    public Promise<Boolean> processPpvResyncCommand(final String resync_data)
    {
        return ItvSession.getInstance().makePromise("processPpvResyncCommandPpv", () ->
        {
            if (resync_data.isEmpty()) {
                Boolean ret_data_val = Boolean.valueOf(false);
                ItvLog.d(TAG, "PPV Live: MSCS PPV resync data is empty. No fetching ASQ:BoughList");
                return Promise.forValue(ret_data_val);
            }
            try {
                JSONObject jdata = new JSONObject(resync_data);
                JSONObject mData = jdata.getJSONObject("resyncData");
                String ProgramType = mData.getString("progType");
                if (ProgramType.compareToIgnoreCase("PPV") == 0) {
                    mData.getInt("action");
                    Boolean ret_status = mPpvData.resyncBoughtList();
                    ItvLog.i(TAG, "PPV Live: resyncBoughtList status is :" + ret_status.toString());
                    return Promise.forValue(ret_status);
                }
                if (ProgramType.compareToIgnoreCase("PPB") == 0) {
                    ItvLog.d(TAG, "PPV Live: MSCS Resync request for PPB");
                }
            } catch (JSONException ex) {
               ItvLog.d(TAG, "PPV Live: JSON exception for  MSCS Resync data processing");
            }
            ItvLog.d(TAG, "PPV Live: MSCS Resync failed. Returning false");
            return Promise.forValue(Boolean.valueOf(false));
        });
    }

    /**
     * Copies only the data reference and the enabled flag. The session data manager stays the one
     * this instance was built with.
     */
    public void resync(Ppv ppv)
    {
        mPpvData = ppv.mPpvData;
        is_ppv_enabled = ppv.is_ppv_enabled;
    }

    /**
     * Helper function to get appropriate PPV item either TVChannel or TvProgram according to current program and PPV
     * use cases.
     */
    public static CommonInfo getPpvItem(CommonInfo item) {

        // Non-channel items are returned unchanged. A channel falls back to itself when there is
        // no EPG, when the EPG is not collected, or when no program is scheduled now.
        if (item instanceof TvChannel) {
            try {
                final EpgDataManager edm = ItvSession.getInstance().getEpg();
                if (edm != null) {
                    TvProgram program = edm.getCurrentScheduledProgram((TvChannel) item);
                    if (program != null) {
                        item = program;
                    }
                }
            } catch (EpgDataManager.EpgNotCollectedException ignored) {
            }
        }

        return item;
    }

    /**
     * Result type of the promise returned by purchaseSinglePpv.
     */
    public static enum PpvPurchaseTxnStatus {
        PPV_PURCHASE_TXN_UNKNOWN_ERROR,
        PPV_PURCHASE_TXN_SUCCESS,
        PPV_PURCHASE_TXN_ERROR_LIMIT_EXCEEDED,
        PPV_CANCEL_PURCHASE_TXN_SUCCESS,
        PPV_CANCEL_PURCHASE_TXN_ERROR
    }

    /**
     * getPpvItemStatus returns each of these except OUT_OF_PURCHASE_WINDOW, which only
     * isPpvItemOutOfPurchaseWindow sets.
     */
    public static enum PpvItemStatus {
        PPV_ITEM_NOT_A_PPV_ITEM,
        PPV_ITEM_NEED_PURCHASE,
        PPV_ITEM_PURCHASED,
        PPV_ITEM_NO_PURCHASE_ALLOWED,
        PPV_ITEM_FREE_TO_WATCH,
        PPV_ITEM_IN_FREE_PREVIEW,
        PPV_ITEM_OUT_OF_PURCHASE_WINDOW
    }

    public static enum PpvFreePreviewMode
    {
        PPV_FREE_PREVIEW_MODE_NONE,
        PPV_FREE_PREVIEW_MODE_FIXED,
        PPV_FREE_PREVIEW_MODE_RELATIVE
    }
}
