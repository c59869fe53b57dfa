/*
 * Delays the upload of collected data until connectivity has stayed up for a configured time after
 * coming online. On an online broadcast it schedules an alarm that sends an explicit broadcast
 * back to this receiver. On that second online call it sends the data if a user is logged in.
 * Static flags carry this state between calls, since each broadcast may reach a new receiver
 * instance, and going offline re-arms the cycle and cancels the pending alarm.
 */
package com.lannebex.vdc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

/**
 * Class to listen for changes in connectivity.
 *
 */

@SuppressWarnings("all")
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    public static final String TAG = ConnectivityChangeReceiver.class.getSimpleName();
    private static boolean firstConnect = true;
    private static boolean timerWasStarted = false;
    private static final int REQUEST_CODE = 941012596;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "CONNECTIVITY_CHANGE");
        if (MonitorUtils.isOnline(context)) {
            if (firstConnect) {
                if (timerWasStarted) {
                    Log.i(TAG, "CONNECTIVITY_CHANGE start send cached events");

                    if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
                        NetworkManager.sendCollectedData(context);
                    }

                    cancel(context);
                    // Later online broadcasts are ignored until an offline one resets
                    // firstConnect.
                    firstConnect = false;
                    timerWasStarted = false;
                } else {
                    scheduleAlarm(context, MonitorAgent.getInstance().getCurrentConfig().getLong("delay_playback_settle"));
                    timerWasStarted = true;
                }
            }
        } else {
            // timerWasStarted stays set, so the next online broadcast sends at once instead of
            // waiting again.
            firstConnect = true;
            cancel(context);
        }
    }

    @SuppressLint("NewApi")
    private void scheduleAlarm(Context context, long delay) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code and target intent match those in cancel, so cancel finds this alarm;
        // FLAG_CANCEL_CURRENT replaces any earlier pending one.
        PendingIntent schedule = PendingIntent.getBroadcast(context,
                REQUEST_CODE,
                new Intent(context,ConnectivityChangeReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // From API 19, set() may be deferred, so setExact is used, called through a separate class
        // marked for that API level. RTC uses wall-clock time, so a delay of 5000 fires about five
        // seconds from now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ConnectivityChangeReceiver.AlarmManagerStartNewApiWrapper.start(am, delay, schedule);
        } else {
            am.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + delay, schedule);
        }
    }

    static void cancel(Context context) {
        Log.d(TAG, "cancel");
        Intent serviceIntent = new Intent(context, ConnectivityChangeReceiver.class);
        PendingIntent schedule = PendingIntent.getBroadcast(context,
                REQUEST_CODE,
                serviceIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(schedule);
        context.stopService(serviceIntent);
    }

    @TargetApi(19)
    static class AlarmManagerStartNewApiWrapper {
        static void start(AlarmManager am, long delay, PendingIntent schedule) {
            am.setExact(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + delay, schedule);
        }
    }
}
