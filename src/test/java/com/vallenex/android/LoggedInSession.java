package com.vallenex.android;

import static org.junit.Assert.assertTrue;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/** Test helper: a session logged in to the back-end stand-in as the program's login screen does it. */
public final class LoggedInSession {

    private LoggedInSession() {
    }

    /**
     * Logs in as user with password on the given server and fails the test unless home() is
     * fulfilled within 20 s. The session is also installed as the shared ItvSession instance.
     */
    public static ItvSession start(final BackendServer server, final String user, final String password) throws Exception {
        ItvSession session = new ItvSession(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.PHONE,
                null, false, (context, device) -> device.getDefaultClientCasId());
        ItvSession.setInstance(session);
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(new ItvSession.LoginData(server.address(), user, password, "test-phone",
                        SessionDataManager.UsernameType.UNDEFINED, false, true, false));
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                // When several accounts are offered, the first is taken. An empty list throws
                // IndexOutOfBoundsException.
                return Promise.forValue(accounts.get(0));
            }
        });
        Promise<ManagerHolder> home = session.home();
        home.subscribe(f -> { });
        // Network answers are delivered on the main thread, so the looper has to be driven, not
        // just waited on.
        MainLooper.runUntil(home::isFinished, 20000);
        assertTrue("logged in", home.isFullfilled());
        return session;
    }
}
