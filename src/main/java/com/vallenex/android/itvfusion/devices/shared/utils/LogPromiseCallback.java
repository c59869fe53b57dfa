/*
 * Promise callback that logs image loads at debug level under the DetailsInfoUtils tag. On arrival
 * it logs its number, its label and the object from the result's request builder. On error it logs
 * the label with the exception.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

final class LogPromiseCallback extends Promise.AbstractCallback<ImagePromise.Result> {

    LogPromiseCallback(int logPromiseTag, String tag) {
        this.logPromiseTag = logPromiseTag;
        this.tag = tag;

    }
       private final String tag;
        /**
         * Number printed first in each message, set by the caller.
         */
        private final int logPromiseTag;
    @Override
    protected void onArrival(ImagePromise.Result result) {
        ItvLog.d("DetailsInfoUtils", "logPromise " + logPromiseTag + " : onArrival " + tag + ", commonInfo : " + result.builder.getItvObject());
        return ;
    }

    @Override
    protected void onError(Exception exception) {
        ItvLog.d("DetailsInfoUtils", "logPromise " + logPromiseTag + ": onError " + tag,exception);
    }
}
