/*
 * Static helpers that route monitoring events and start or stop background services according to
 * Configuration flags. addEventToQueue stores an event through the DatabaseManager singleton when
 * the monitor server is active. If MonitorAgent's login manager then reports a login, it sends the
 * collected data through NetworkManager. The service helpers read intervals from the same
 * Configuration and hand them to MonitoringService or LocationService, or for location fall back
 * to one immediate update.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.util.Log;

final class MonitorCore
{

  public static final String TAG = MonitorCore.class.getSimpleName();

  private MonitorCore() {}

  static void init(final Context context)
  {
    Log.d(TAG, "init() called");
  }

  /**
   * The send step runs whether or not storing the event threw.
   */
  static void addEventToQueue(final Context context,
                              final Configuration configuration,
                              final SendEvent event)
  {
    final boolean isServerActive =
            configuration.is("monitor_server_active");
    if (isServerActive)
    {
      try
      {
        // Add the event to the queue
        final DatabaseManager manager = DatabaseManager.getInstance();
        final int limitValue =
                configuration.getInt("limit_value");
        manager.addEvent(event, limitValue);
      }
      catch (final IllegalStateException e)
      {
        // An IllegalStateException from getInstance or addEvent is only logged; the event is not
        // stored and nothing is rethrown.
        Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
      }

      // Send all events in the queue, if managing user is logged in.
      final MonitorAgent agent = MonitorAgent.getInstance();
      if (agent.getLoginManager().isLoggedIn())
      {
        NetworkManager.sendCollectedData(context);
      }
    }
    else
    {
      MonitorLog.info(context, configuration,
              "Event '" + event.getName() + "' not added to queue: "
                      + "monitor server is not active");
    }
  }

  static void startMonitoringService(final Context context,
                                     final Configuration configuration)
  {
    // These flags only choose log lines; MonitoringService.start runs below whatever they hold.
    if (configuration.is("heartbeat_active"))
    {
      MonitorLog.info(context, configuration, "Starting heartbeat");
    }
    if (configuration.is("cpu_active"))
    {
      MonitorLog.info(context, configuration, "Starting load average check");
    }
    if (configuration.is("memory_active"))
    {
      MonitorLog.info(context, configuration, "Starting memory usage check");
    }
    if (configuration.is("network_active"))
    {
      MonitorLog.info(context, configuration, "Starting network stats check");
    }

    final long interval =
            configuration.getLong("heartbeat_interval");
    MonitoringService.start(context, interval);
  }

  static void stopMonitoringService(final Context context)
  {
    MonitoringService.cancel(context);
  }

  static void startLocationService(final Context context,
                                   final Configuration configuration)
  {
    final long interval =
            configuration.getLong("location_interval");
    // A positive interval starts periodic checks, zero triggers one immediate update, and a
    // negative value does neither, so no location work happens.
    if (0L < interval)
    {
      MonitorLog.info(context, configuration,
              "Periodic location check (" + interval + " ms)");
      LocationService.start(context, interval);
    }
    else if (0L == interval)
    {
      MonitorLog.info(context, configuration, "Single location check");

      final MonitorAgent agent = MonitorAgent.getInstance();
      agent.locationUpdate(context);
    }
  }

  static void stopLocationService(final Context context)
  {
    LocationService.cancel(context);
  }
}
