package com.lannebex.vdc;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

/**
 * Volume utils class
 * This allows us to observe the changes on volume level
 */
public class VolumeUtils {

    public static final String TAG = VolumeUtils.class.getSimpleName();

    // current instance of volume utils
    private static VolumeUtils instance = null;

    /**
     * Holds -1 until the first change is seen, so the first observed volume is always reported;
     * unregisterListener resets it so that a later registration reports again.
     */
    private int lastLevel = -1;
    private SettingsContentObserver mSettingsContentObserver;

    // instance creator
    public static VolumeUtils getInstance() {
        // The instance is created lazily on first call and then reused, so every caller shares the
        // same lastLevel and observer.
        if (instance == null) {
            instance = new VolumeUtils();
        }
        return instance;
    }

    /**
     * This function registers a listener for volume changes
     *
     * @param context                  context in which the volume changes will be listened
     * @param onChangeLevelListener    listener for a qualitative notification
     */
    public void getVolumeLevelChanges(Context context, OnChangeVolumeLevelListener onChangeLevelListener) {
        // Each call replaces the stored observer, and unregisterListener only removes the most
        // recent one.
        mSettingsContentObserver = new SettingsContentObserver(context,
                new Handler(), onChangeLevelListener);
        // The observer watches the whole system settings table including descendants (true), so
        // onChange also fires for settings unrelated to volume; onChange filters those out by
        // comparing levels.
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver);
    }

    /**
     * This function returns current volume level
     * @param context              context in which we include the volume level query
     * @return                     current volume level of the music stream
     */
    public static int getCurrentVolumeLevel(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Returns the raw music stream index, whose range depends on the device's maximum for that
        // stream, not a 0 to 100 percentage.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    }

    @SuppressWarnings("deprecation")
    public static boolean isWiredHeadsetOnLegacy(AudioManager am) {
        return am.isWiredHeadsetOn();
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isWiredHeadsetOnV26(AudioManager am) {
        // Returns true when getDevices reports a wired headset or wired headphones among the
        // outputs.
        for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
                return true;
        return false;
    }

    public static boolean isWiredHeadsetOn(AudioManager am) {
        // Devices below API 26 use the older AudioManager query; API 26 and above use getDevices.
        if (Build.VERSION.SDK_INT < 26)
            return isWiredHeadsetOnLegacy(am);
        return isWiredHeadsetOnV26(am);
    }

    public static boolean isBluetoothA2dpOnLegacy(AudioManager am) {
        return am.isBluetoothA2dpOn();
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isBluetoothA2dpOnV26(AudioManager am) {
        // True as soon as getDevices reports a Bluetooth A2DP device among the outputs.
        for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                return true;
        return false;
    }

    public static boolean isBluetoothA2dpOn(AudioManager am) {
        if (Build.VERSION.SDK_INT < 26)
            return isBluetoothA2dpOnLegacy(am);
        return isBluetoothA2dpOnV26(am);
    }

    /**
     * This function returns current volume level + output
     * @param context              context in which we include the volume level query
     * @param onChangeLevelListener listener for raw value for the current volume level+output
     */
    public static void getCurrentVolumeLevel(Context context, OnChangeVolumeLevelListener2 onChangeLevelListener) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With a null listener the audio manager is still fetched, but nothing is queried or
        // reported.
        if (onChangeLevelListener != null)
            onChangeLevelListener.onLevelChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                    isWiredHeadsetOn(audioManager) || isBluetoothA2dpOn(audioManager));
    }

    /**
     * This function unregister listener for volume level
     *
     * @param context context in which we have listener registered
     */
    public void unregisterListener(Context context) {
        // Does nothing when no observer was ever registered or no context is given, but lastLevel
        // is reset in every case.
        if (context != null && mSettingsContentObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(
                        mSettingsContentObserver);
            } catch (Exception ex) {
                // Any failure while unregistering is logged and swallowed, so this method never
                // throws from the resolver call.
                Log.e(TAG, "Unregister error. Battery Receiver not registered");
            }
        }
        // After this, the next onChange reports whatever level it reads, even one equal to the
        // last one reported.
        lastLevel = -1;
    }

    // api volume level listener
    public interface OnChangeVolumeLevelListener {
        /**
         * Receives the raw stream volume from getCurrentVolumeLevel, despite the parameter name.
         */
        public void onLevelChanged(int percentage);
    }

    // api raw volume level + output listener
    public interface OnChangeVolumeLevelListener2 {
        public void onLevelChanged(int rawLevel, boolean isHeadset);
    }

    // this class is responsible for detecting volume level change
    public class SettingsContentObserver extends ContentObserver {
        private OnChangeVolumeLevelListener batteryLevelListener;
        private Context context;

        public SettingsContentObserver(Context context, Handler handler,
                OnChangeVolumeLevelListener batteryLevelListener) {
            super(handler);
            this.context = context;
            this.batteryLevelListener = batteryLevelListener;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int currentLevel = VolumeUtils.getCurrentVolumeLevel(context);
            // Reports only when the level differs from the last one reported, so settings changes
            // that leave the volume as it was produce no callback.
            if (lastLevel != currentLevel) {
                lastLevel = currentLevel;
                // Called on the Handler given at construction; a null listener would throw here.
                batteryLevelListener.onLevelChanged(currentLevel);
            }
        }
    }
}
