// Stand-in for the player SDK's playlist payload (com.telvinex.OSMPPlayer), written from
// MinervaPlayerImpl.logEvent.
package com.telvinex.OSMPPlayer;

public interface VOOSMPPlaylistData {
    int getErrorCode();

    int getPlaylistType();

    String getUrl();

    String getNewUrl();
}
