// Stand-in for the player SDK's player interface (com.telvinex.OSMPPlayer.VOCommonPlayer), written from
// its callers (MinervaPlayerImpl, thumbnails, AppAnalyticsExport, PlayerFeatures, VOVMXAdapter and, by
// reflection, VOOSMPAdMgrImpl.setPlayer). VOCommonPlayerImpl is the engine stand-in behind it.
package com.telvinex.OSMPPlayer;

import android.graphics.Rect;
import android.view.Surface;
import android.view.View;

import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_THUMBNAILS_PREFERENCE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ZOOM_MODE;

public interface VOCommonPlayer {
    VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param);
    VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param);
    VO_OSMP_RETURN_CODE start();
    VO_OSMP_RETURN_CODE pause();
    VO_OSMP_RETURN_CODE stop();
    VO_OSMP_RETURN_CODE close();
    VO_OSMP_RETURN_CODE destroy();
    VO_OSMP_RETURN_CODE suspend(boolean keepAudio);
    VO_OSMP_RETURN_CODE resume(View view);
    VO_OSMP_STATE getPlayerState();
    VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    long getPosition();
    long getMinPosition();
    long getMaxPosition();
    long getDuration();
    long getUTCPosition();
    boolean isLiveStreaming();
    long setPosition(long msec);

    VO_OSMP_RETURN_CODE setView(View view);
    VO_OSMP_RETURN_CODE setSurface(Surface surface);
    VO_OSMP_RETURN_CODE setSurfaceChangeFinished();
    VO_OSMP_RETURN_CODE setZoomMode(VO_OSMP_ZOOM_MODE mode, Rect rect);
    VO_OSMP_RETURN_CODE setVideoAspectRatio(VO_OSMP_ASPECT_RATIO ratio);

    VO_OSMP_RETURN_CODE mute();
    VO_OSMP_RETURN_CODE unmute();
    VO_OSMP_RETURN_CODE setVolume(float volume);
    VO_OSMP_RETURN_CODE setAudioPlaybackSpeed(float speed);

    int getAudioCount();
    int getSubtitleCount();
    VOCommonPlayerAssetSelection.VOOSMPAssetProperty getAudioProperty(int index);
    VOCommonPlayerAssetSelection.VOOSMPAssetProperty getSubtitleProperty(int index);
    VOCommonPlayerAssetSelection.VOOSMPAssetIndex getPlayingAsset();
    VO_OSMP_RETURN_CODE selectAudio(int index);
    VO_OSMP_RETURN_CODE selectSubtitle(int index);
    VO_OSMP_RETURN_CODE commitSelection();
    VO_OSMP_RETURN_CODE enableSubtitle(boolean enable);
    VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages);
    VO_OSMP_RETURN_CODE setPreferredSubtitleLanguage(String[] languages);

    VO_OSMP_RETURN_CODE setHTTPHeader(String name, String value);
    VO_OSMP_RETURN_CODE setParameter(int id, Object value);
    Object getParameter(int id);
    VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName);
    VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path);
    VO_OSMP_RETURN_CODE setDRMFilePath(String path);
    VO_OSMP_RETURN_CODE setLicenseContent(byte[] content);
    VO_OSMP_RETURN_CODE setPreAgreedLicense(String license);
    VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info);
    VO_OSMP_RETURN_CODE addConfiguration(String json);
    VO_OSMP_RETURN_CODE setInitialBitrate(int bitrate);
    VO_OSMP_RETURN_CODE setInitialBufferingTime(int time);
    VO_OSMP_RETURN_CODE setPlaybackBufferingTime(int time);
    VO_OSMP_RETURN_CODE setMaxBufferingTime(int time);
    VO_OSMP_RETURN_CODE enableDSPClock(boolean enable);
    String getVersion(VO_OSMP_MODULE_TYPE module);

    boolean isThumbnailAvailable();
    VO_OSMP_RETURN_CODE requestThumbnails(long start, long end, VO_OSMP_THUMBNAILS_PREFERENCE preference, long interval);

    VO_OSMP_RETURN_CODE enableAnalyticsExport(boolean enable);
    VO_OSMP_RETURN_CODE setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener);
    String getAnalyticsExportPacket();
    VO_OSMP_RETURN_CODE setAnalyticsVoExportListener(VOOSMPAnalyticsExportListener listener);
    String getAnalyticsVoExportPacket();
}
