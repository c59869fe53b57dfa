// Stand-in for the player SDK's chunk error payload (com.telvinex.OSMPPlayer), written from
// MinervaPlayerImpl.logEvent.
package com.telvinex.OSMPPlayer;

public interface VOOSMPChunkInfo {
    int getErrorCode();

    String getURL();
}
