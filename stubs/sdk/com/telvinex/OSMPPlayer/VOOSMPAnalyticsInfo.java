// Stand-in for the player SDK's analytics info type (com.telvinex.OSMPPlayer); AppAnalyticsExport only
// declares a field of it.
package com.telvinex.OSMPPlayer;

public interface VOOSMPAnalyticsInfo {
}
