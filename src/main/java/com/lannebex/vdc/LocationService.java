package com.lannebex.vdc;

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
 * Runs location updates from a one-shot alarm that re-arms itself each time it fires.
 */
public class LocationService extends BroadcastReceiver
{
    public static final String TAG = LocationService.class.getSimpleName();

    /**
     * start and cancel must build the same request code and intent so that cancel matches the
     * scheduled alarm.
     */
    private static final int SERVICE_REQUEST_CODE = 654138899;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Configuration config = MonitorAgent.getInstance().getCurrentConfig();

        // Update alarm
        long newInterval = config.getLong("location_interval");
        // The alarm is re-armed before the update is sent, so a failing update does not end the
        // chain; a non-positive interval cancels it.
        start(context, newInterval);

        // Send network event
        if (config.is("location_active"))
        {
            MonitorAgent.getInstance().locationUpdate(context);
        }
    }

    static void start(Context context, long interval)
    {
        Log.d(TAG, "scheduled (interval=" + interval + ")");

        if (0 < interval)
        {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            PendingIntent alarmIntent = PendingIntent.getBroadcast(
                    context,
                    SERVICE_REQUEST_CODE,
                    new Intent(context, LocationService.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // From KitKat, set() may be deferred, so setExact keeps the requested timing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                AlarmManagerStartNewApiWrapper.start(alarmManager, interval, alarmIntent);
            }
            else
            {
                // RTC uses wall-clock time and does not wake a sleeping device.
                alarmManager.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + interval, alarmIntent);
            }
        }
        else
        {
            Log.w(TAG, "Wrong update interval " + interval +". Service will be stopped");
            cancel(context);
        }
    }

    static void cancel(Context context)
    {
        Log.d(TAG, "cancel");

        Intent serviceIntent = new Intent(context, LocationService.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context,
                SERVICE_REQUEST_CODE,
                serviceIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        context.stopService(serviceIntent);
    }

    /**
     * Keeps the KitKat-only setExact call in its own class, which is reached only behind the SDK
     * check.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static class AlarmManagerStartNewApiWrapper
    {
        static void start(AlarmManager alarmManager, long interval, PendingIntent alarmIntent)
        {
            alarmManager.setExact(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + interval, alarmIntent);
        }
    }
}
