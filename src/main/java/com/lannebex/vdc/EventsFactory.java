package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the numbered events the agent queues. Each code has a name, a filter category and a
 * severity; the configuration's {@code <category active="yes|no" severity="..."/>} settings decide
 * whether an event of that category goes out. A filtered event comes back with an empty name, which
 * EventQueue drops.
 */
final class EventsFactory {

    private static final class Kind {
        final String name;
        final SendEvent.FilterFlag filter;
        final Monitor.Severity severity;

        Kind(String name, SendEvent.FilterFlag filter, Monitor.Severity severity) {
            this.name = name;
            this.filter = filter;
            this.severity = severity;
        }
    }

    /**
     * Filled only by the static block. A later add of the same code would replace the earlier
     * entry.
     */
    private static final Map<Integer, Kind> KINDS = new HashMap<>();

    /**
     * One Kind per code. Several codes may share a name, so only the code passed to SendEvent
     * tells them apart.
     */
    private static void add(String name, SendEvent.FilterFlag filter, Monitor.Severity severity, int... codes) {
        for (int code : codes) {
            KINDS.put(code, new Kind(name, filter, severity));
        }
    }

    static {
        SendEvent.FilterFlag app = SendEvent.FilterFlag.APP;
        SendEvent.FilterFlag session = SendEvent.FilterFlag.SESSION;
        SendEvent.FilterFlag qos = SendEvent.FilterFlag.QOS;
        SendEvent.FilterFlag data = SendEvent.FilterFlag.DATA;
        Monitor.Severity info = Monitor.Severity.INFO;

        add("application_log_point", app, info, 21);
        add("application_status", app, info, 24);
        add("crash_reset", app, Monitor.Severity.ERROR, 25);
        add("configuration_loaded", app, info, 83);
        add("software_version", app, info, 377);

        add("heartbeat", SendEvent.FilterFlag.HEARTBEAT, info, 70);
        add("heartbeat_full", SendEvent.FilterFlag.HEARTBEAT, info, 82);
        add("device_status", SendEvent.FilterFlag.HEARTBEAT, info, 419);
        add("cpu_load", SendEvent.FilterFlag.CPU, info, 80);
        add("memory_usage", SendEvent.FilterFlag.MEMORY, info, 116);
        add("network_statistics_rx", SendEvent.FilterFlag.NETWORK, info, 190);
        add("network_statistics_tx", SendEvent.FilterFlag.NETWORK, info, 194);
        add("network_info", SendEvent.FilterFlag.NETWORK, info, 418);
        add("location", SendEvent.FilterFlag.LOCATION, info, 90);

        // These codes share one name, category and severity. The numeric code still goes into the
        // event unchanged.
        add("data_load_starting", data, info, 141, 309, 310, 392, 393);
        add("data_load_complete", data, info, 142, 311, 394);
        add("data_underrun", data, Monitor.Severity.WARNING, 143);
        add("data_overrun", data, Monitor.Severity.WARNING, 144);
        add("data_error", data, Monitor.Severity.ERROR, 145);
        add("data_load_server", data, info, 258);

        add("consumption_method", session, info, 125);
        add("playback_started_video", session, info, 127);
        add("playback_started_audio", session, info, 128);
        add("playback_resolution_change", session, info, 129);
        add("playback_language_change", session, info, 130);
        add("playback_request", session, info, 160, 251, 304);
        add("playback_stopped", session, info, 161, 252, 400);
        add("playback_started", session, info, 162, 254, 307);
        add("playback_paused", session, info, 369);
        add("playback_resumed", session, info, 373);
        add("playback_accelerated", session, info, 374, 375);
        add("playback_seek", session, info, 376);
        add("generic_attributes_change", session, info, 420);
        add("content_ready_to_play", session, info, 480);
        add("media_offset", session, info, 551);

        add("playback_last_second_error", qos, Monitor.Severity.NOTICE, 164, 255, 401);
        add("playback_error_count", qos, Monitor.Severity.NOTICE, 165, 256, 402);
        add("playback_no_service", qos, Monitor.Severity.ERROR, 163, 253, 391, 294);
        add("playback_stalled", qos, Monitor.Severity.WARNING, 187);
        add("playback_stall_resolved", qos, Monitor.Severity.CLEARANCE, 188);
        add("video_restored", qos, Monitor.Severity.CLEARANCE, 291);
        add("audio_restored", qos, Monitor.Severity.CLEARANCE, 292);
        add("playback_restored", qos, Monitor.Severity.CLEARANCE, 293, 295, 308);
        add("bitrate_average", qos, info, 326);
        add("frame_average", qos, info, 327);
        add("service_error_single", qos, Monitor.Severity.ERROR, 396);
        add("service_error_persist", qos, Monitor.Severity.ERROR, 397);
        add("service_error_cleared", qos, Monitor.Severity.CLEARANCE, 398);
    }

    private EventsFactory() {
    }

    static SendEvent create(Context context, Configuration configuration, int code, long timestampMs,
                            long[] data, long[] registers) {
        // An offset of 0 makes the event time equal the timestamp.
        return create(context, configuration, code, timestampMs, data, registers, 0);
    }

    static SendEvent create(Context context, Configuration configuration, int code, long timestampMs,
                            long[] data, long[] registers, long timeOffsetMs) {
        Kind kind = KINDS.get(code);
        // An unregistered code is not rejected. It gets a generated name, the NONE category and
        // INFO severity, and still goes through isSent with the NONE category's settings.
        if (kind == null) {
            kind = new Kind("event_" + code, SendEvent.FilterFlag.NONE, Monitor.Severity.INFO);
        }
        return build(context, configuration, code, timestampMs, data, registers, kind, timeOffsetMs);
    }

    /**
     * A direct event: the caller's own code and severity, in the direct category, which the
     * configuration may also limit to a list of codes.
     */
    static SendEvent create(Context context, Configuration configuration, int code, long timestampMs,
                            long[] data, long[] registers, Monitor.Severity severity, long timeOffsetMs) {
        // Skips the KINDS table, so the code need not be registered. A registered code sent here
        // still gets the direct name and category.
        Kind kind = new Kind("direct_event_" + code, SendEvent.FilterFlag.DIRECT, severity);
        return build(context, configuration, code, timestampMs, data, registers, kind, timeOffsetMs);
    }

    /**
     * dt and dms are the seconds and milliseconds of the moment the event happened, the timestamp
     * less the caller's offset. Missing data words are 0; missing registers are the agent's
     * defaults (no stream, IDLE media type).
     */
    private static SendEvent build(Context context, Configuration configuration, int code, long timestampMs,
                                   long[] data, long[] registers, Kind kind, long timeOffsetMs) {
        // Missing words are padded with zeros, and only the first four are copied. For example,
        // {7} gives {7, 0, 0, 0}.
        long[] d = new long[4];
        if (data != null) {
            System.arraycopy(data, 0, d, 0, Math.min(data.length, 4));
        }
        // Fewer than four registers replaces all of them with the defaults rather than filling the
        // gaps. Entries past the fourth are ignored.
        long[] r = registers != null && registers.length >= 4
                ? registers : new long[]{-1, -1, Monitor.MediaType.IDLE.getValue(), -1};
        // For example, a timestamp of 10500 with an offset of 2250 gives 8250, so dt is 8 and dms
        // is 250. A negative result keeps its sign in both parts: -1500 gives -1 and -500.
        long eventTimeMs = timestampMs - timeOffsetMs;

        // A filtered event is still built, with an empty name, so the caller always gets an event
        // back.
        SendEvent event = new SendEvent(context, configuration,
                isSent(configuration, code, kind) ? kind.name : "", timestampMs, null,
                code, kind.severity.getId(),
                eventTimeMs / 1000, eventTimeMs % 1000, d[0], d[1], d[2], d[3],
                r[0], r[1], r[2], r[3], 0, 0, 0);
        // Set even on a filtered event.
        event.setFilterFlag(kind.filter.getName());
        return event;
    }

    private static boolean isSent(Configuration configuration, int code, Kind kind) {
        String category = kind.filter.getName();
        // The category must be active, and the severity id must not be above the configured one. A
        // larger id is dropped.
        if (!configuration.is(category + "_active")
                || kind.severity.getId() > configuration.getInt(category + "_severity")) {
            return false;
        }
        if (kind.filter == SendEvent.FilterFlag.DIRECT) {
            // The code list limits only direct events. An empty or blank list lets every direct
            // code through.
            String codes = configuration.get(Configuration.ConfigFields.DIRECT_EVENT_CODE_LIST).trim();
            if (!TextUtils.isEmpty(codes)) {
                // Any run of non-digits separates codes, so "12, 34;56" gives 12, 34 and 56. A
                // leading separator yields an empty token that matches nothing. The match is on
                // text, so "012" does not match 12.
                for (String listed : codes.split("[^0-9]+")) {
                    if (listed.equals(String.valueOf(code))) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }
}
