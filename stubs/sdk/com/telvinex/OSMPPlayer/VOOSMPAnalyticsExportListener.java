// Stand-in for the player SDK's analytics export callback (com.telvinex.OSMPPlayer), written from its
// callers AppAnalyticsExport and VOVMXAdapter: called when new records wait in the export packet.
package com.telvinex.OSMPPlayer;

public interface VOOSMPAnalyticsExportListener {
    void onVOAnalyticsEvent();
}
