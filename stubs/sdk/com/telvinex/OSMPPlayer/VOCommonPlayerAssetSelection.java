// Stand-in for the player SDK's track selection types (com.telvinex.OSMPPlayer), written from
// MinervaPlayerImpl: a track's properties (index 1 is its language) and the playing track indices.
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerAssetSelection {

    interface VOOSMPAssetProperty {
        int getPropertyCount();

        Object getValue(int index);
    }

    interface VOOSMPAssetIndex {
        int getAudioIndex();

        int getSubtitleIndex();
    }
}
