package com.lannebex.vdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.MonitoringStandIn;

/**
 * Joins the agent to its host under Robolectric: an application with an activity in front, the
 * monitoring stand-in on 127.0.0.1, a device id, the battery broadcast, and the part of Android that runs the services the agent
 * starts (Robolectric only records them) and the main looper.
 */
final class AgentHost {
    final Application app = RuntimeEnvironment.getApplication();
    final MonitorAgent agent = MonitorAgent.getInstance();
    HttpServer server;
    String url;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AgentHost() throws IOException {
        // MonitoringStandIn keeps its records statically; each host starts it from empty.
        MonitoringStandIn.reset();
        // Port 0 lets the system pick a free port; url is built from the one bound.
        startServer(0);
        // a device has an ANDROID_ID, from which the agent makes its device id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        agent.init(app);
        // the battery state every device broadcasts
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // setup takes the activity through create, start and resume, so an activity is in front.
        Robolectric.buildActivity(Activity.class).setup();
    }

    void startServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        MonitoringStandIn.install(server);
        server.start();
        // The port is read back, so url holds the real port even when 0 was asked for.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    Map<Monitor.LoginAttribute, Object> loginAttributes() {
        Map<Monitor.LoginAttribute, Object> attributes = new HashMap<>();
        // Points the agent at this host's server.
        attributes.put(Monitor.LoginAttribute.MIRIMON_URL, url);
        attributes.put(Monitor.LoginAttribute.APP_ID, "tv-app");
        attributes.put(Monitor.LoginAttribute.USER_ID, "viewer-1");
        attributes.put(Monitor.LoginAttribute.SUBSCRIBER_ID, "subscriber-1");
        return attributes;
    }

    /** Runs started services and the main looper until done holds; false when the time is up. */
    boolean runUntil(BooleanSupplier done, long timeoutMs) throws Exception {
        // A wall-clock deadline. done is checked before the time, so a condition met on the last
        // pass still gives true.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Intent intent;
            // Starts are drained in a loop, because starting one service can start another.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
            }
            // Runs the main looper's tasks that are due, including work the services posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The pause lets the server and the agent's worker threads move on between passes.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // One controller per service class, created once and reused, as Android keeps one
            // running instance.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        // Each start gets a higher startId, as on a device; the flags are 0.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Logs out and lets the agent finish, against this stand-in, all the work the logout hands on (the last events,
     * the logout request), then ends the services. Work left running would go on into the next test, where the
     * agent's statics (store file path, database) already point at the next application: its writes of the store
     * file there race the next login's read of the key, and the login is then never sent.
     */
    void close() throws Exception {
        agent.logout();
        if (!runUntil(() -> !agent.getLoginManager().isLoggedIn() && workDone(), 5000)) {
            // Thrown so the test fails here rather than leaking work into the next one.
            throw new IllegalStateException("the agent is still busy after the logout");
        }
        // Services are destroyed only after their work has run.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // stop(0) does not wait for open exchanges.
        server.stop(0);
    }

    /** Waits until the login handler and each service's worker thread have run what they hold; true if no service start is left. */
    private boolean workDone() {
        // Reads the login manager's private field named handler; renaming that field breaks this.
        shadowOf(((Handler) ReflectionHelpers.getField(agent.getLoginManager(), "handler")).getLooper()).idle();
        for (ServiceController<? extends Service> controller : services.values()) {
            // Reads each service's private field named mServiceLooper; a service without that
            // field fails here.
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        }
        // peek leaves a pending start in place for runUntil to run on its next pass.
        return shadowOf(app).peekNextStartedService() == null;
    }
}
