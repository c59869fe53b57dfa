package com.telvinex.VOVMXLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.lannebex.vdc.MonitorAgent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.MonitoringStandIn;

/**
 * The bridge's hosts under Robolectric: the monitoring stand-in on 127.0.0.1 (with a two-segment
 * on-demand HLS stream at /hls/movie.m3u8 for the player), the monitoring agent on the application
 * with an activity in front, and the services the agent starts (Robolectric only records them).
 */
final class MonitorHost {
    /**
     * Two 10-second segments, 20 s in all; EXT-X-ENDLIST marks the list complete, so the stream is
     * on demand.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    final String url;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    MonitorHost() throws IOException {
        MonitoringStandIn.reset();
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        MonitoringStandIn.install(server);
        // The playlist is served by the same server as MonitoringStandIn's routes.
        server.createContext("/hls/", MonitorHost::playlist);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e42");
        // the agent is one per process: it runs on this test's application, with an activity in front
        MonitorAgent.getInstance().init(app);
        // Sticky, so a receiver registered later still gets it: level 80 of scale 100 is 80 %.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Robolectric.buildActivity(Activity.class).setup();
        VOVMXAdapter.configuration.withMirimonUrl(url).withAppID("tv-app").withUserID("viewer-1").withSubscriberID("subscriber-1");
    }

    private static void playlist(HttpExchange exchange) throws IOException {
        byte[] body = PLAYLIST.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
        // The body length is known, so it is sent with a fixed length; headers must go out before
        // the body is written.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    VOCommonPlayerImpl newPlayer() {
        VOCommonPlayerImpl player = new VOCommonPlayerImpl();
        VOOSMPInitParam initParam = new VOOSMPInitParam();
        initParam.setContext(app);
        player.init(VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER, initParam);
        return player;
    }

    /**
     * Returns the first received event whose "di" equals code, or null when none has arrived yet.
     */
    static Map<String, String> event(String code) {
        for (Map<String, String> event : MonitoringStandIn.received("event")) {
            if (code.equals(event.get("di"))) {
                return event;
            }
        }
        return null;
    }

    /** Runs started services and the main looper until done holds; false when the time is up. */
    @SuppressWarnings("unchecked")
    boolean runUntil(BooleanSupplier done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Intent intent;
            // Robolectric only records started services; this drains the records and runs each
            // start. One controller per class is kept, so a repeated start reaches the same
            // instance, with startId rising by one each time.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // Idled after the service starts, so work they post runs before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            // done is checked before the clock, so a condition met on the last pass still returns
            // true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    void close() {
        MonitorAgent.getInstance().logout();
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
        VOCommonPlayerImpl.markLicensedForTests(false);
    }
}
