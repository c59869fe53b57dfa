// Stand-in for the player SDK's DRM licence-acquisition settings (com.telvinex.OSMPPlayer), written from
// MinervaPlayerImpl.getDrmLicenseManager (keys DRM_TYPE, LA_URL, CUSTOM_DATA, LICENSE_RETRIEVER).
package com.telvinex.OSMPPlayer;

import java.util.HashMap;

public interface VOOSMPDrmLicenseManager {
    void addPreference(HashMap<String, Object> preference);
}
