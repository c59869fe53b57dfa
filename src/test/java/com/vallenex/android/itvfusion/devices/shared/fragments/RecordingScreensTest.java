package com.vallenex.android.itvfusion.devices.shared.fragments;

import static com.vallenex.android.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.login.LoginScreen;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

/**
 * Recording a series programme from its details on the phone: the details' record button opens
 * RecordingOptionFragment, whose episode choice schedules it; the recordings page then lists it,
 * cancel on it removes the schedule, and past the quota the app's quota warning is shown instead; a
 * finished recording is protected and deleted from its details; the recordings page shows the
 * quota; a scheduled series opens its details, from which it is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingScreensTest {

    private static BackendServer server;
    private ManagerHolder managers;
    private SharedMain main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Logs in on the login screen, which goes on to the phone's main screen. */
    private void openMainScreen(BackendServer at, String user, String password) throws Exception {
        // Leaves `main` and `managers` set, with the main looper idle.
        main = LoginScreen.logIn(at, user, password).get();
        managers = StandInLogin.await(ItvSession.getInstance().home());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A programme of a series, on now (or, when no channel has one on now, one of the next few), as the live TV page lists it. */
    private TvProgram seriesProgramme(boolean next) throws Exception {
        // With next false, only each channel's current programme is tried. With next true, up to
        // eight programmes per channel are tried, and only ones starting more than a minute from
        // now. Every programme must also be recordable, have a series id, and end more than a
        // minute from now (60000 ms), so that it can still be recorded when the test taps record.
        for (TvChannel channel : managers.epg.getChannelLineup()) {
            TvProgram programme = StandInLogin.await(managers.epg.promiseCurrentProgram(channel));
            for (int step = 0; programme != null && step < (next ? 8 : 1); step++) {
                if ((!next || programme.getStartDateTime() > System.currentTimeMillis() + 60000)
                        && RecordingsDataManager_v3.isRecordable(programme)
                        && !android.text.TextUtils.isEmpty(RecordingsDataManager_v3.getSeriesId(StandInLogin.await(managers.edge.promiseGetInfo(programme))))
                        && programme.getEndDateTime() > System.currentTimeMillis() + 60000) {
                    return programme;
                }
                // One second past this programme's end lands in the programme that follows it.
                programme = StandInLogin.await(managers.epg.promiseProgram(channel, programme.getEndDateTime() + 1000));
            }
        }
        if (!next) {
            // Falls back to upcoming programmes once, then gives up with an AssertionError.
            return seriesProgramme(true);
        }
        throw new AssertionError("no series programme on now or next");
    }

    private View currentView() throws Exception {
        View view = main.getCurrentFragment().getView();
        // Falls back to the window's views when the fragment has none.
        return view == null ? main.getWindow().getDecorView() : view;
    }

    /** Opens the programme's details and taps record, then the episode or series choice. */
    private void recordFromDetails(TvProgram programme, int choice) throws Exception {
        main.showDetails(programme, null);
        // The record button may be present before it is enabled, so the test waits for both.
        waitFor(() -> currentView().findViewById(R.id.details_record_btn) != null
                && currentView().findViewById(R.id.details_record_btn).isEnabled());
        currentView().findViewById(R.id.details_record_btn).performClick();
        // The options are views whose ids are the string resource ids of their labels, so `choice`
        // is such an id.
        waitFor(() -> main.getCurrentFragment() instanceof RecordingOptionFragment
                && currentView().findViewById(R.string.record_episode) != null);
        assertTrue("the series is offered too", currentView().findViewById(R.string.record_series) != null);
        currentView().findViewById(choice).performClick();
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void episodeScheduledFromRecordingOptionsIsListedOnTheRecordingsPage() throws Exception {
        openMainScreen(server, "alice", "alice123");
        TvProgram programme = seriesProgramme(false);
        recordFromDetails(programme, R.string.record_episode);
        String customer = managers.sessionData.getCustomerId();
        waitFor(() -> !server.recordingSchedules(customer).isEmpty() && !(main.getCurrentFragment() instanceof RecordingOptionFragment));

        openRecordingsPage(() -> showsText(main.getCurrentFragment().getView(), programme.getTitle()));
    }

    /** Opens the recordings page from the drawer and lays it out until it shows what is asked. */
    private void openRecordingsPage(Callable<Boolean> shown) throws Exception {
        // The recordings item in the drawer has the hash code of its navigation id as its menu id.
        // If several items are recordings, the last one wins.
        NavItem recordings = null;
        for (NavItem nav : managers.configManager.getNavigation()) {
            if (nav.contentType == Stripe.ContentType.Recordings) {
                recordings = nav;
            }
        }
        NavigationView drawer = main.findViewById(R.id.drawer_navigation_view);
        main.getDrawerController().onNavigationItemSelected(drawer.getMenu().findItem(recordings.id.hashCode()));
        View root = main.getWindow().getDecorView();
        waitFor(() -> {
            // Lays the window out on every poll at 1080×1920 px, because rows added after loading
            // have no views until a layout pass.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return main.getCurrentFragment() instanceof StripeFragment && shown.call();
        });
    }

    @Test
    public void cancelOnRecordingOptionsRemovesTheSchedule() throws Exception {
        openMainScreen(server, "alice", "alice123");
        String customer = managers.sessionData.getCustomerId();
        int before = server.recordingSchedules(customer).size();
        TvProgram programme = seriesProgramme(true);
        recordFromDetails(programme, R.string.record_episode);
        waitFor(() -> server.recordingSchedules(customer).size() > before && !(main.getCurrentFragment() instanceof RecordingOptionFragment));

        // Leaves the details and opens them again so that the record button reflects the new
        // schedule.
        main.onBackPressed();
        main.showDetails(programme, null);
        waitFor(() -> currentView().findViewById(R.id.details_record_btn) != null
                && currentView().findViewById(R.id.details_record_btn).isEnabled());
        currentView().findViewById(R.id.details_record_btn).performClick();
        waitFor(() -> main.getCurrentFragment() instanceof RecordingOptionFragment
                && currentView().findViewById(R.string.cancel_episode_recording) != null);
        currentView().findViewById(R.string.cancel_episode_recording).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // Back to the earlier count, so exactly the schedule this test added was removed.
        waitFor(() -> server.recordingSchedules(customer).size() == before);
    }

    @Test
    public void finishedRecordingIsProtectedAndAnotherDeletedFromTheirDetails() throws Exception {
        openMainScreen(server, "alice", "alice123");
        String customer = managers.sessionData.getCustomerId();
        java.util.List<com.vallenex.android.interfaces.CommonInfo> listed =
                StandInLogin.await(managers.recordings_v3.getAllRecordingsCategory().getPagingPromise());
        int count = server.recordings(customer).size();

        main.showDetails(listed.get(0), null);
        waitFor(() -> currentView().findViewById(R.id.details_protect_btn) != null);
        currentView().findViewById(R.id.details_protect_btn).performClick();
        waitFor(() -> server.recordings(customer).get(0).getBoolean("lockAsset"));

        main.onBackPressed();
        main.showDetails(listed.get(1), null);
        waitFor(() -> currentView().findViewById(R.id.details_protect_btn) != null);
        // Where the details show a record button, the delete option is reached through it.
        // Otherwise it is waited for on the details directly.
        if (currentView().findViewById(R.id.details_record_btn) != null) {
            currentView().findViewById(R.id.details_record_btn).performClick();
        }
        waitFor(() -> currentView().findViewById(R.string.delete_recording) != null);
        currentView().findViewById(R.string.delete_recording).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // Exactly one recording is gone.
        waitFor(() -> server.recordings(customer).size() == count - 1);
    }

    @Test
    public void episodePastTheQuotaShowsTheQuotaWarning() throws Exception {
        // This test builds the main activity itself rather than through the login screen, so the
        // device type is set by hand.
        LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
        managers = StandInLogin.login(server, "bob", "bob123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        server.setRecordingQuota(managers.sessionData.getCustomerId(), 1);
        recordFromDetails(seriesProgramme(false), R.string.record_episode);

        String warning = main.getString(R.string.insufficient_quota_warning_message);
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog that is showing counts. android.R.id.message is an AlertDialog's
            // message text.
            TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return message != null && warning.contentEquals(message.getText());
        });
        assertTrue(server.recordingSchedules(managers.sessionData.getCustomerId()).isEmpty());
    }

    @Test
    public void recordingsPageShowsTheQuotaInHours() throws Exception {
        // a stand-in of its own, where alice has only the recordings of the data file
        BackendServer fresh = new BackendServer().start();
        try {
            openMainScreen(fresh, "alice", "alice123");
            long used = 0;
            for (JSONObject recording : fresh.recordings(managers.sessionData.getCustomerId())) {
                // Durations are added up in the same unit as the quota below: 600 × 60 = 36000,
                // which is the 10h the line shows.
                used += recording.getLong("duration");
            }
            // Waits until the quota line has text.
            openRecordingsPage(() -> ((TextView) main.findViewById(R.id.details_quota_text)).length() > 0);
            String line = ((TextView) main.findViewById(R.id.details_quota_text)).getText().toString();
            // alice's quota is 600 minutes
            assertTrue(line, line.contains(" free of 10h"));
            // The expected line comes from the app's own formatter given the same total and used
            // amount.
            assertEquals(RecordingsDataManager_v3.getQuotaString(main, R.string.ndvr_values, Pair.create(600 * 60L, used)), line);
        } finally {
            fresh.stop();
        }
    }

    private static JSONObject seriesSchedule(String customer) {
        for (JSONObject schedule : server.recordingSchedules(customer)) {
            // optString gives "" for a missing type, so a schedule without a type never matches.
            // Returns null when there is no series schedule.
            if ("SERIES_SCHEDULE".equals(schedule.optString("type"))) {
                return schedule;
            }
        }
        return null;
    }

    /** The item of the recordings page that stands for a series schedule. */
    private static View seriesScheduleItem(View view) {
        // Looks for the view whose tag is a series schedule's ScheduleBrowse, depth first, and
        // returns null if there is none.
        if (view.getTag() instanceof ScheduleBrowse && ((ScheduleBrowse) view.getTag()).getType() == ItvObjectType.SERIES_SCHEDULE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = seriesScheduleItem(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void scheduledSeriesOpensItsDetailsFromWhichItIsCancelled() throws Exception {
        openMainScreen(server, "alice", "alice123");
        String customer = managers.sessionData.getCustomerId();
        recordFromDetails(seriesProgramme(true), R.string.record_series);
        waitFor(() -> seriesSchedule(customer) != null && !(main.getCurrentFragment() instanceof RecordingOptionFragment));
        String title = seriesSchedule(customer).getString("title");

        // its item under the scheduled recordings opens the series' details
        View[] item = new View[1];
        openRecordingsPage(() -> (item[0] = seriesScheduleItem(main.getCurrentFragment().getView())) != null);
        item[0].performClick();
        waitFor(() -> currentView().findViewById(R.id.details_record_btn) != null && currentView().findViewById(R.id.details_record_btn).isEnabled());
        // The details opened are the scheduled series' own.
        assertEquals(title, ((TextView) currentView().findViewById(R.id.details_loaded).findViewById(R.id.title)).getText().toString());
        View manage = currentView().findViewById(R.id.details_record_btn);
        // With a schedule in place, the button offers to manage the recording rather than to
        // record.
        assertEquals(main.getString(R.string.manage_recording), ((TextView) manage.findViewById(R.id.button_text)).getText().toString());

        // which offers to cancel the series
        manage.performClick();
        waitFor(() -> main.getCurrentFragment() instanceof RecordingOptionFragment
                && currentView().findViewById(R.string.cancel_series_recording) != null);
        currentView().findViewById(R.string.cancel_series_recording).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> seriesSchedule(customer) == null);
    }
}
