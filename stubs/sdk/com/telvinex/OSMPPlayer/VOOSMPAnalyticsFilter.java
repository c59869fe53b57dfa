// Stand-in for the player SDK's analytics filter (com.telvinex.OSMPPlayer); AppAnalyticsExport only
// constructs it.
package com.telvinex.OSMPPlayer;

public class VOOSMPAnalyticsFilter {
    public VOOSMPAnalyticsFilter() {
    }
}
