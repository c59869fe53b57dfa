/*
 * Tests for recordings in RecordingsDataManager_v3, together with the EPG and edge managers from
 * the ManagerHolder that StandInLogin.login returns. Each test starts a fresh BackendServer. Every
 * action is a promise resolved through StandInLogin.await. Outcomes are checked twice: through the
 * managers, and through the server's own state for customer 1001 (recordingSchedules, recordings,
 * setRecordingQuota). The tests cover scheduling and cancelling, refusal past the quota, finished
 * recordings and their streams, protecting and deleting, and finding recordings from guide
 * programmes.
 */
package com.vallenex.android.remotescheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallenex.android.MainLooper;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.InsufficientQuotaException;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/**
 * Recordings against the back-end stand-in's remote scheduler, for a user logged in as on the
 * login screen (customer 1001 has a 600 minute quota and two finished recordings).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    private BackendServer server;
    /**
     * Set in setUp from the login, so every test works as the same logged-in customer.
     */
    private ManagerHolder managers;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start();
        managers = StandInLogin.login(server, "alice", "alice123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes the first channel in the lineup and its current programme, then replaces that
     * programme with the detailed TvProgram from the edge manager.
     */
    private TvProgram programmeOnNow() throws Exception {
        TvChannel channel = managers.epg.getChannelLineup()[0];
        TvProgram listed = StandInLogin.await(managers.epg.promiseCurrentProgram(channel));
        // its details, as the details screen shows them before offering to record
        return (TvProgram) StandInLogin.await(managers.edge.promiseGetInfo(listed));
    }

    @Test
    public void scheduledProgrammeIsListedAndCancelRemovesIt() throws Exception {
        RecordingsDataManager_v3 recordings = managers.recordings_v3;
        TvProgram programme = programmeOnNow();

        StandInLogin.await(recordings.promiseRecord(programme, new RecordingsDataManager_v3.RecordParameters(false), false));
        List<ScheduleBrowse> schedules = StandInLogin.await(recordings.getScheduledRecordings(programme));
        assertEquals(1, schedules.size());
        // The schedule is matched to the programme by start time only.
        assertEquals(programme.getStartDateTime(), schedules.get(0).getStartDateTime());

        StandInLogin.await(recordings.promiseCancelRecording(schedules.get(0)));
        // The schedules are invalidated before they are read again, so the emptiness check
        // reflects the list after the cancel.
        recordings.invalidateSchedules();
        assertTrue(StandInLogin.await(recordings.getScheduledRecordings(programme)).isEmpty());
        // Also checks the server's side, so a cancel seen only on the client would fail here.
        assertTrue(server.recordingSchedules("1001").isEmpty());
    }

    @Test
    public void recordingPastTheQuotaIsRefused() throws Exception {
        // Lowering customer 1001's quota from 600 to 60 minutes makes the record request exceed
        // it.
        server.setRecordingQuota("1001", 60);
        try {
            StandInLogin.await(managers.recordings_v3.promiseRecord(programmeOnNow(), new RecordingsDataManager_v3.RecordParameters(false), false));
            fail("scheduled past the quota");
        } catch (ExecutionException e) {
            // await reports failures as an ExecutionException; the loop walks down the cause chain
            // until it finds the quota exception or the chain ends.
            Throwable cause = e;
            while (cause.getCause() != null && !(cause instanceof InsufficientQuotaException)) {
                cause = cause.getCause();
            }
            // On failure, the message shows whichever cause the loop stopped on.
            assertTrue(String.valueOf(cause), cause instanceof InsufficientQuotaException);
        }
        // The refused request must leave no schedule on the server.
        assertTrue(server.recordingSchedules("1001").isEmpty());
    }

    @Test
    public void finishedRecordingsComeWithTheirStartAndStream() throws Exception {
        RecordingsDataManager_v3.RecordChunk[] chunks = StandInLogin.await(managers.recordings_v3.getPastRecordChunks());

        assertEquals(2, chunks.length);
        for (RecordingsDataManager_v3.RecordChunk chunk : chunks) {
            // Both finished recordings started more than 19 hours before the current time.
            assertTrue(chunk.startTime < System.currentTimeMillis() - TimeUnit.HOURS.toMillis(19));
            // Only the first playable resource of each past chunk is checked.
            PlayableResource stream = ((RecordingsDataManager_v3.PastRecordChunk) chunk).getMultiplePlayableResources().get(0);
            assertEquals(PlayableResource.Protocol.HLS, stream.getPlayableProtocol());
            assertEquals("None", stream.getEncryptionType());
        }
    }

    @Test
    public void finishedRecordingIsProtectedThenDeleted() throws Exception {
        RecordingsDataManager_v3 recordings = managers.recordings_v3;
        RecordingsDataManager_v3.RecordChunk first = StandInLogin.await(recordings.getPastRecordChunks())[0];
        // The assertion below reads the server's first recording, so it assumes the server and the
        // manager list recordings in the same order.
        StandInLogin.await(recordings.promiseProtectRecording(true, first));
        assertTrue(server.recordings("1001").get(0).getBoolean("lockAsset"));

        List<CommonInfo> listed = StandInLogin.await(recordings.getAllRecordingsCategory().getPagingPromise());
        // Deletes the second entry of the all-recordings list, which takes the server's count from
        // 2 to 1.
        StandInLogin.await(recordings.promiseDeleteRecording((SingleRecording) listed.get(1)));
        assertEquals(1, server.recordings("1001").size());
    }

    @Test
    public void finishedRecordingsAreFoundFromTheirGuideProgrammes() throws Exception {
        for (RecordingsDataManager_v3.RecordChunk chunk : StandInLogin.await(managers.recordings_v3.getPastRecordChunks())) {
            TvChannel channel = managers.epg.getChannelWithId(chunk.channelId);
            // the guide's programme at the recording's start, once the guide holds that day
            MainLooper.waitFor("the guide of channel " + chunk.channelId, () -> !managers.epg.collectEpg(channel, chunk.startTime));
            TvProgram programme = StandInLogin.await(managers.epg.promiseProgram(channel, chunk.startTime));

            // A null result means the guide programme could not be matched to its recording.
            assertNotNull("recording of channel " + chunk.channelId,
                    StandInLogin.await(managers.recordings_v3.getRecordingAsset(programme)));
        }
    }
}
