// Stand-in for the player SDK's DRM licence-acquisition factory
// (com.telvinex.OSMPPlayerImpl.OSMPLicenseManager.VOOSMPLicenseManager), written from
// MinervaPlayerImpl.getDrmLicenseManager: it keeps the preferences it is given; the engine stand-in
// does no DRM, so nothing reads them back.
package com.telvinex.OSMPPlayerImpl.OSMPLicenseManager;

import com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VOOSMPLicenseManager implements VOOSMPDrmLicenseManager {
    private final List<HashMap<String, Object>> mPreferences = new ArrayList<>();

    public static VOOSMPDrmLicenseManager newLicenseManager() {
        return new VOOSMPLicenseManager();
    }

    @Override
    public void addPreference(HashMap<String, Object> preference) {
        mPreferences.add(preference);
    }
}
