/*
 * Player feature hooks for this build, with one helper that loads the DRM native library whose
 * name CasIdProvider chooses for the running API level.
 */
package com.vallenex.android.itvfusion.devices;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.playback.PlayerFeaturesBase;
import com.telvinex.OSMPPlayer.VOCommonPlayer;

import java.util.concurrent.ExecutionException;

public class PlayerFeatures extends PlayerFeaturesBase {

    public PlayerFeatures(final VOCommonPlayer player, final ManagerHolder managerHolder) throws ExecutionException {
    }

    public static void loadNativeLibs(){
        System.loadLibrary(CasIdProvider.getDRMLibrarySOName());
    }

}
