// Stand-in for the player SDK's thumbnail payload (com.telvinex.OSMPPlayer), written from
// EmbeddedThumbnailHandler.
package com.telvinex.OSMPPlayer;

public interface VOOSMPThumbnail {
    int getWidth();

    int getHeight();

    long getTimestamp();

    byte[] getThumbnailData();
}
