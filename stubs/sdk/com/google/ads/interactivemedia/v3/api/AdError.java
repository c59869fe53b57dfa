// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service: a plain type
// written from its callers in com.telvinex.OSMPAdMgr (IMA DAI adaptor, IMA player controller). No ad
// server stands behind it: a stream or ads request is answered with a load error. Calls are recorded in
// ImaSdkFactory.calls.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    public enum AdErrorType { LOAD, PLAY }

    public enum AdErrorCode {
        /** No ad or stream server stands behind the stand-in. */
        NO_AD_SERVER(1);

        private final int mNumber;

        AdErrorCode(int number) {
            mNumber = number;
        }
    }

    private final AdErrorType mType;
    private final AdErrorCode mCode;

    public AdError(AdErrorType type, AdErrorCode code, String message) {
        super(message);
        mType = type;
        mCode = code;
    }

    public AdErrorType getErrorType() {
        return mType;
    }

    public AdErrorCode getErrorCode() {
        return mCode;
    }

    public int getErrorCodeNumber() {
        return mCode.mNumber;
    }
}
