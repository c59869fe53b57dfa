/*
 * Keeps the PPV data for the session: channel records from an ASQ request, the list of bought PPV
 * items, and global info. One lock guards the channel list and the bought list, which the ASQ
 * loaders, the purchase and cancel promises and the lookups all read or change. Purchase and
 * cancel each build an XML body, send it through the edge manager inside a promise, and then add
 * or remove the matching bought item. Lookups return nothing useful until initializePpvData has
 * filled both lists.
 */
package com.vallenex.android.ppv;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.AsqDataCollector;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.tv.ItvGlobalInfoObject;
import com.vallenex.android.backoffice.tv.ItvPpvBoughtObject;
import com.vallenex.android.backoffice.tv.ItvPpvBoughtObject.PpvBoughtItem;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PpvData {

    /**
     * Guards both channelInfoList and ppvBoughtList; every method that takes it releases it on
     * each of its return paths.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Last purchase body sent; each purchase promise overwrites it.
     */
    String mPayloadSinglePpv = "";

    /**
     * Last cancel body sent; each cancel promise overwrites it.
     */
    String mPayloadCancelSinglePpv = "";

    /**
     * Both durations hold the row value multiplied by 60, so a row value of 5 is stored as 300.
     */
    public static class ChannelInfo {
        public int channelId;
        public int previewDuration;
        public int impBuyDuration;
        public String previewMode;
    }

    public static final String CHANNEL_RECORDS_INFO_ASQ_ID = "GetChannelRecords";
    /**
     * Null until the first successful channel-records request; each later successful load replaces
     * the whole list.
     */
    ArrayList<ChannelInfo> channelInfoList = null;
    ItvGlobalInfoObject boGlobalInfoData = new ItvGlobalInfoObject();
    ItvPpvBoughtObject ppvBoughtList = new ItvPpvBoughtObject();

    /**
     * Runs in a fixed order: global info, then the bought list for the session's account and
     * device under the lock, then the channel records.
     */
    public void initializePpvData() {

        boGlobalInfoData.invokeAsq();
        lock.lock();
        ppvBoughtList.invokeAsq(ItvSession.getInstance().getSessionData().getAccountId(), ItvSession.getInstance().getSessionData().getDeviceId());
        lock.unlock();
        loadAsqChannelData();
    }

    /**
     * Keeps only rows whose column 1 equals "PPV" ignoring case and drops the rest; if the request
     * status is false, the previous list (possibly null) stays.
     */
    private void loadAsqChannelData() {
        AsqDataCollector collector = new AsqDataCollector();
        collector.invokeAsqRequest(CHANNEL_RECORDS_INFO_ASQ_ID, null);

        if (collector.isAsqStatus()) {
            int rows = collector.getNumDataRows();
            lock.lock();
            // A fresh list is built under the lock, so zero rows leave an empty but non-null list.
            channelInfoList = new ArrayList<ChannelInfo>();
            if (rows > 0) {

                for (int i = 0; i < rows; i++) {
                    ChannelInfo ch = new ChannelInfo();

                    String rowData[] = collector.getParsedRowData(i);
                    if (rowData[1].compareToIgnoreCase("PPV") == 0) {
                        // Column 24 is the channel id, 5 and 6 the durations, 7 the preview mode;
                        // an empty field becomes 0, and a non-empty non-numeric field makes
                        // parseInt throw NumberFormatException.
                        ch.channelId = rowData[24].isEmpty() ? 0 : Integer.parseInt(rowData[24]);
                        ch.previewDuration = rowData[5].isEmpty() ? 0 : Integer.parseInt(rowData[5]) * 60;
                        ch.impBuyDuration = rowData[6].isEmpty() ? 0 : Integer.parseInt(rowData[6]) * 60;
                        ch.previewMode = rowData[7];
                        channelInfoList.add(ch);
                    }
                }
            }
            lock.unlock();
        }
    }

    /**
     * Returns a new copy of the first entry whose channelId matches, so callers can change it
     * without touching the shared list; returns null when the list was never loaded or nothing
     * matches.
     */
    public ChannelInfo getPpvAsqChannelInfo(int channelId) {
        if (channelInfoList == null) {
            return (null);
        }

        lock.lock();
        for (ChannelInfo ch : channelInfoList) {
            if (ch.channelId == channelId) {
                ChannelInfo chObj = new ChannelInfo();
                chObj.channelId = ch.channelId;
                chObj.previewDuration = ch.previewDuration;
                chObj.impBuyDuration = ch.impBuyDuration;
                chObj.previewMode = ch.previewMode;

                lock.unlock();
                return (chObj);
            }
        }
        lock.unlock();
        return (null);
    }

    /**
     * Clearing and refetching happen in one lock hold, so other lock users never see the emptied
     * list mid-refresh; the result is the status from invokeAsq.
     */
    public boolean resyncBoughtList() {
        boolean status;
        lock.lock();
        ppvBoughtList.cleardata();
        status = ppvBoughtList.invokeAsq(ItvSession.getInstance().getSessionData().getAccountId(), ItvSession.getInstance().getSessionData().getDeviceId());
        lock.unlock();
        return status;
    }

    /**
     * Only EpgProgram content fills the fields; any other content leaves an empty id and channel,
     * a price of 0.0 and an airDatetime of 0. The content path ends with the program id, and share
     * comes from the current account's isRecordPrivate.
     */
    public String preparePpvPostData(CommonInfo content) {
        double price = 0;
        long epgTcFrom = 0;
        String channelNum = "";
        String ppvId = "";
        UserAccountObject ua = ItvSession.getInstance().getSessionData().getCurrentAccount();
        String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><ppvPurchase xmlns=\"http://ws.vallenex.com/\"><content>";
        CommonInfo epgContent = Ppv.getPpvItem(content);
        if (epgContent instanceof EpgProgram) {
            EpgProgram epg = (EpgProgram) epgContent;
            ppvId = epg.getProgramId();
            price = epg.getPrice();
            channelNum = epg.getChannel().getChannelNumber();
            epgTcFrom = epg.getTvProgramUnit().getStartDateTime();
        }

        // Integer division truncates milliseconds to whole seconds, so 12999 becomes 12.
        epgTcFrom = epgTcFrom / 1000;
        {
            xmlString += "/api/content/item/ppv_event/";
            xmlString += ppvId;
            xmlString += "</content><price>";
            xmlString += Double.toString(price);
            xmlString += "</price><programId>";
            xmlString += ppvId;
            xmlString += "</programId><channelNum>";
            xmlString += channelNum;
            xmlString += "</channelNum><airDatetime>";
            xmlString += Long.toString(epgTcFrom);
            xmlString += "</airDatetime><share>";
        }

        if (ua.isRecordPrivate()) {
            xmlString += "true";
        } else {
            xmlString += "false";
        }

        xmlString += "</share></ppvPurchase>";

        return xmlString;
    }

    /**
     * Reads id, channel number and duration from TvProgram content. A code below 400 counts as
     * success and adds a bought item built from payload.purchaseResult; other codes map to an
     * error status.
     */
    public Promise<Ppv.PpvPurchaseTxnStatus> purchasePpvSingleEvent(CommonInfo content) {

        return ItvSession.getInstance().makePromise("promisePurchaseSinglePpv", () -> {

            Ppv.PpvPurchaseTxnStatus status = Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR;

            int contentIdInt = 0;
            String contentId = "";
            int duration = 0;
            CommonInfo epgContent = Ppv.getPpvItem(content);
            if (epgContent instanceof TvProgram) {
                TvProgram epg = (TvProgram) epgContent;
                contentId = epg.getProgramId();
                contentIdInt = epg.getChannel().getChannelIntNumber();
                duration = epg.getDuration();
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/xml; charset=UTF-8");
            headers.put("Accept", "application/json; charset=UTF-8");
            mPayloadSinglePpv = preparePpvPostData(content);

            String purchResult = ItvSession.getInstance().getEdgeManager().purchaseSinglePpvEvent(contentId, headers, mPayloadSinglePpv);
            // The response must be JSON with an integer httpCode; on success it also needs
            // payload.purchaseResult with airDatetime, rentId, content and share, or org.json
            // throws JSONException.
            JSONObject json = new JSONObject(purchResult);
            int httpStatus = json.getInt("httpCode");

            if (httpStatus < 400) {
                JSONObject payloadObj = json.getJSONObject("payload");
                JSONObject txnResJsonObj = payloadObj.getJSONObject("purchaseResult");

                ItvPpvBoughtObject.PpvBoughtItem item = new ItvPpvBoughtObject.PpvBoughtItem();
                item.channelId = contentIdInt;
                // The server's airDatetime becomes programTime, which getPurchasedPpvItem later
                // compares with the program start in seconds.
                item.programTime = txnResJsonObj.getLong("airDatetime");
                item.transactionId = 0;
                item.duration = duration;
                item.rentId = txnResJsonObj.getLong("rentId");
                item.content = txnResJsonObj.getString("content");
                item.playStatus = ItvPpvBoughtObject.PpvPlayStatus.PPV_PLAY_STATUS_UNKNOWN;
                item.share = (txnResJsonObj.getBoolean("share"));
                lock.lock();
                // The new item goes into the shared list under the lock, so a later
                // getPurchasedPpvItem on the same channel and time finds it.
                ppvBoughtList.addItem(item);
                lock.unlock();
                status = Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_SUCCESS;

            } else if (httpStatus == 409) {
                // Only codes of 400 and above reach here; 409 means limit exceeded, and any other
                // such code is an unknown error.
                status = Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_ERROR_LIMIT_EXCEEDED;
            } else {
                status = Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR;
            }

            return Promise.forValue(status);
        });
    }

    /**
     * Returns an empty string when no bought item matches the content. Unlike the purchase body,
     * the content path ends in a fixed 0, and the body adds the bought item's rentId and takes
     * share from that item instead of the account.
     */
    public String prepareCancelPpvPostData(CommonInfo content) {

        double price = 0;
        long epgTcFrom = 0;
        String channelNum = "";
        String ppvId = "";
        ItvSession.getInstance().getSessionData().getCurrentAccount();
        PpvBoughtItem txItem = getPurchasedPpvItem(content);
        if (txItem == null) {
            return "";
        }
        String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><ppvPurchase xmlns=\"http://ws.vallenex.com/\"><content>";
        CommonInfo epgContent = Ppv.getPpvItem(content);
        if (epgContent instanceof EpgProgram) {
            EpgProgram epg = (EpgProgram) epgContent;
            ppvId = epg.getProgramId();
            price = epg.getPrice();
            channelNum = epg.getChannel().getChannelNumber();
            epgTcFrom = (epg.getStartDateTime());

        }

        epgTcFrom = (epgTcFrom / 1000);//converting milliseconds to seconds for AirDatetime
        {
            // The cancel body names the event only through programId, channelNum, airDatetime and
            // rentId.
            xmlString += "/api/content/item/ppv_event/0";
            xmlString += "</content><price>";
            xmlString += Double.toString(price);
            xmlString += "</price><programId>";
            xmlString += ppvId;
            xmlString += "</programId><channelNum>";
            xmlString += channelNum;
            xmlString += "</channelNum><airDatetime>";
            xmlString += Long.toString(epgTcFrom);
            xmlString += "</airDatetime>";
            xmlString += "<rentId>";
            xmlString += Long.toString(txItem.rentId);
            xmlString += "</rentId><share>";
        }

        if (txItem.share) {
            xmlString += "true";
        } else {
            xmlString += "false";
        }

        xmlString += "</share></ppvPurchase>";

        return xmlString;
    }

    /**
     * Any response that contains the text httpCode counts as failure and returns false with the
     * bought list unchanged; otherwise the item is looked up again, removed under the lock, and
     * true is returned.
     */
    public Promise<Boolean> cancelPpvSingleEvent(CommonInfo content) {

        return ItvSession.getInstance().makePromise("promiseCancelPpvSingleEvent", () -> {

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/xml; charset=UTF-8");
            headers.put("Accept", "application/json; charset=UTF-8");
            mPayloadCancelSinglePpv = prepareCancelPpvPostData(content);
            String purchResult = ItvSession.getInstance().getEdgeManager().cancelSinglePpvEvent(headers, mPayloadCancelSinglePpv);
            if (purchResult.split("httpCode").length > 1) {
                return Promise.forValue(false);
            }
            PpvBoughtItem txItem = getPurchasedPpvItem(content);
            lock.lock();
            ppvBoughtList.deleteItem(txItem);
            lock.unlock();

            return Promise.forValue(true);
        });
    }

    /**
     * Matches on the channel's integer number and the start time in seconds against programTime
     * and returns the first hit. For example, a start of 3600500 ms matches an item with
     * programTime 3600 on the same channel. Non-TvProgram content searches for channel 0 and time
     * 0. The shared item itself is returned, not a copy.
     */
    PpvBoughtItem getPurchasedPpvItem(CommonInfo contentId) {

        long epgTcFrom = 0;
        int cid = 0;
        CommonInfo epgContent = contentId;
        if (epgContent instanceof TvProgram) {
            TvProgram epg = (TvProgram) epgContent;
            cid = epg.getChannel().getChannelIntNumber();
            epgTcFrom = epg.getStartDateTime() / 1000;
        }
        lock.lock();
        List<PpvBoughtItem> items = ppvBoughtList.getPpvBoughtList();
        if (items != null) {
            int numItems = items.size();
            for (int i = 0; i < numItems; i++) {
                PpvBoughtItem pi = items.get(i);
                if (pi.programTime == epgTcFrom && pi.channelId == cid) {
                    lock.unlock();
                    return (pi);
                }
            }
        }
        lock.unlock();
        return(null);
    }
}
