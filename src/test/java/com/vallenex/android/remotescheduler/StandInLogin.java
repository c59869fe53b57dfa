package com.vallenex.android.remotescheduler;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.ICasIdProvider;
import com.vallenex.android.utils.async.Promise;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/**
 * Test helper: a session of the app logged in to the back-end stand-in as a user would, with the
 * user name and password typed on the login screen.
 */
public final class StandInLogin {

    private StandInLogin() {
    }

    /**
     * Without "remember", the session does not keep the password for its resyncs.
     */
    public static ManagerHolder login(BackendServer server, final String user, final String password) throws Exception {
        return login(server, user, password, false);
    }

    /** @param remember as the login screen's "remember me": the session keeps the password for its resyncs */
    public static ManagerHolder login(BackendServer server, final String user, final String password, final boolean remember) throws Exception {
        // the app's own CAS id provider asks the player SDK; a fixed id stands for it here
        ItvSession session = new ItvSession(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.PHONE, null, false,
                new ICasIdProvider() {
                    @Override
                    public String getCasId(Context context, DeviceFollowData deviceFollowData) {
                        return "CAS-TEST-1";
                    }
                });
        // Becomes the global session. Each login replaces the one before it.
        ItvSession.setInstance(session);
        final String address = server.address();
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                // Hands back the same credentials and server address every time the session asks,
                // resyncs included.
                return Promise.forValue(new ItvSession.LoginData(address, user, password, "Test phone",
                        SessionDataManager.UsernameType.UNDEFINED, remember, true, false));
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                // Always picks the first account. An empty account list throws
                // IndexOutOfBoundsException.
                return Promise.forValue(accounts.get(0));
            }
        });
        // The login is complete only when home() finishes. Its result holds the managers the tests
        // use.
        return await(session.home());
    }

    /**
     * Runs the main looper until the promise has finished (promises deliver on the main thread).
     */
    public static <T> T await(Promise<T> promise) throws Exception {
        final AtomicReference<Future<T>> result = new AtomicReference<>();
        promise.subscribe(new Promise.Callback<T>() {
            @Override
            public void onFinish(Future<T> what) {
                result.set(what);
            }
        });
        // After 60 seconds this throws TimeoutException instead of hanging the test.
        long end = System.currentTimeMillis() + 60000;
        while (result.get() == null) {
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException("promise did not finish");
            }
            // idle() runs the queued main-thread tasks, where the callback is delivered. The sleep
            // gives background work time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A failed promise rethrows here as ExecutionException, which is why callers unwrap
        // causes.
        return result.get().get();
    }
}
