/*
 * Reads the battery charge as a whole percentage from the sticky battery-changed broadcast, and
 * can register a receiver that reports each change in that percentage to a listener. A lazily
 * created single instance holds the receiver and the last reported level, which unregisterListener
 * resets. Each new registration replaces the stored receiver, so only the latest one can be
 * unregistered through it.
 */
package com.lannebex.vdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Common Class to obtain battery information.
 *
 */
public class BatteryUtils {
    private int lastLevel = -1;
    private BroadcastReceiver receiver;
    private static BatteryUtils instance = null;

    public static final String TAG = BatteryUtils.class.getSimpleName();

    /**
     * Empty private constructor.
     */
    private BatteryUtils() {
        // Exists only to defeat instantiation.
    }

    public static BatteryUtils getInstance() {
        if (instance == null) {
            instance = new BatteryUtils();
        }
        return instance;
    }

    /**
     * Registers a receiver that notifies the listener whenever the battery level changes.
     */
    public void getBatteryLevelChanges(Context cxt, final OnChangeBatteryLevelListener onChangeBatteryLevelListener, final boolean unregisterAfterFirstNotification) {
        // Seeding lastLevel with the current level means the sticky broadcast delivered at
        // registration is reported only if the level has changed.
        lastLevel = getCurrentBatteryLevel(cxt);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = getBatteryLevelInPercent(intent);
                if (lastLevel != level) {
                    lastLevel = level;
                    onChangeBatteryLevelListener.onLevelChanged(level);
                    if (unregisterAfterFirstNotification && context != null) {
                        unregisterListener(context);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        cxt.registerReceiver(receiver, filter);
    }

    public static int getCurrentBatteryLevel(Context cxt) {
        // Registering a null receiver only returns the current sticky intent and does not
        // subscribe to later broadcasts.
        Intent batteryIntent = cxt.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return getBatteryLevelInPercent(batteryIntent);
    }

    public static int getBatteryLevelInPercent(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer division truncates: level 33 on scale 200 gives 3300 / 200 = 16.
        return level * 100 / scale;
    }

    public interface OnChangeBatteryLevelListener {
        void onLevelChanged(int level);
    }

    public void unregisterListener(Context cxt) {
        if(cxt!=null && receiver!=null){
            // unregisterReceiver throws when this receiver is not registered, for example after an
            // earlier unregister, and that case is only logged.
            try {
                cxt.unregisterReceiver(receiver);
            }
            catch (Exception e){
                Log.e(TAG, "Unregister error. Battery Receiver not registered");
            }
        }
        lastLevel = -1;
    }
}
