/*
 * Runs periodic monitoring as an alarm broadcast that reschedules itself. Each onReceive first
 * schedules the next alarm from heartbeat_interval, then calls the MonitorAgent updates whose
 * flags are active in the current Configuration. start and cancel build the PendingIntent with the
 * same request code and target, so cancel matches the alarm that start registered. An interval of
 * zero or less cancels instead of scheduling.
 */
package com.lannebex.vdc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class MonitoringService extends BroadcastReceiver {
	private static final int SERVICE_REQUEST_CODE = 654138898;
	public static final String TAG = MonitoringService.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Configuration config = MonitorAgent.getInstance().getCurrentConfig();
		// Scheduling before the updates means the next alarm is already set even if an update
		// throws.
		start(context, config.getLong("heartbeat_interval")); // setup timer

		// proceed with any needed runnable tasks
		if(config.is("heartbeat_active")) {
			MonitorAgent.getInstance().heartbeatUpdate(context);
		}
		if(config.is("cpu_active")) {
			MonitorAgent.getInstance().cpuLoadUpdate(context);
		}
		if(config.is("memory_active")) {
			MonitorAgent.getInstance().memoryUsageUpdate(context);
		}
		if(config.is("network_active")) {
			MonitorAgent.getInstance().networkStatsUpdate(context);
		}
	}

	static void start(Context context, long delay) {
		Log.d(TAG, "scheduled (interval=" + delay + ")");

        if (0 < delay) { // next event can be set up
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT replaces any existing pending intent for this request code, so
            // repeated starts keep only one alarm.
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, SERVICE_REQUEST_CODE, new Intent(context, MonitoringService.class), PendingIntent.FLAG_CANCEL_CURRENT);
			// From KitKat on, set may be batched by the system, so setExact is used through the
			// wrapper. With RTC the alarm does not wake the device; a delay of 60000 fires 60
			// seconds from now.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				AlarmManagerStartNewApiWrapper.start(alarmManager, delay, alarmPendingIntent);
			}else{
				alarmManager.set(AlarmManager.RTC, (Calendar.getInstance().getTimeInMillis() + delay), alarmPendingIntent);
			}
        } else { // suspend next event set up, we don't need anything
            Log.w(TAG, "Wrong update interval " + delay + ". Service will be stopped");
            cancel(context);
        }
	}

	/**
	 * Keeps setExact, which was added in API 19, in its own class so it is only referenced on
	 * versions that have it.
	 */
	static class AlarmManagerStartNewApiWrapper {
		static void start(AlarmManager alarmManager, long interval, PendingIntent pendingIntent) {
			alarmManager.setExact(AlarmManager.RTC, (Calendar.getInstance().getTimeInMillis() + interval), pendingIntent);
		}
	}

	// call to deactivate all further runnable tasks from this service
	static void cancel(Context context) {
		Log.d(TAG, "cancel");
		final Intent intent = new Intent(context, MonitoringService.class);
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SERVICE_REQUEST_CODE, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
		// Stops any service started with this intent.
		context.stopService(intent); // remove service, further scheduling is not needed
	}

}
