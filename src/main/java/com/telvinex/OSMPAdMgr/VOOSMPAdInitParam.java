/*
 * Collects initialisation inputs for the ad manager: a library path, and a license given as bytes,
 * as a file path or as pre-agreed text. All four start null. Only getLibraryPath, setLibraryPath
 * and setLicenseContent are public; the other accessors are package-private.
 */
package com.telvinex.OSMPAdMgr;

public class VOOSMPAdInitParam {

    private String mLibPath;
    private String mLicPath;
    private byte[] mLicContent;
    private String mLicText;

    public VOOSMPAdInitParam() {
        mLibPath = null;
        mLicPath = null;
        mLicContent = null;
        mLicText = null;
    }

    public String getLibraryPath() {
        return mLibPath;
    }

    byte[] getLicenseContent() {
        return mLicContent;
    }

    String getLicenseLicenseFilePath() {
        return mLicPath;
    }

    String getPreAgreedLicense() {
        return mLicText;
    }

    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE setLibraryPath(String strPath) {
        mLibPath = strPath;
        return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    /**
     * Keeps the given array reference rather than a copy, so later changes to the caller's array
     * show through getLicenseContent.
     */
    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE setLicenseContent(byte[] aryLicense) {
        mLicContent = aryLicense;
        return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    VOOSMPAdType.VO_OSMP_AD_RETURN_CODE setLicenseFilePath(String strPath) {
        mLicPath = strPath;
        return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    VOOSMPAdType.VO_OSMP_AD_RETURN_CODE setPreAgreedLicense(String strLicenseText) {
        mLicText = strLicenseText;
        return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }
}
