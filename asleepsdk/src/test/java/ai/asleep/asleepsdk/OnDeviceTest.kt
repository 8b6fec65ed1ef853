package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.TestHost.app
import ai.asleep.asleepsdk.TestHost.await
import ai.asleep.asleepsdk.TestHost.server
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.UserInfo
import ai.asleep.asleepsdk.db.DownloadState
import ai.asleep.asleepsdk.recorder.OndeviceHighball
import ai.asleep.asleepsdk.tracking.SleepTrackingManager
import ai.asleep.stubs.PlayIntegrityStandIn
import android.Manifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OnDeviceTest {
    @Before
    fun freshProcess() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The model holder is a process-wide singleton; a new app process starts with a fresh one.
        TestHost.setup()
        // Without this reset, a model loaded by an earlier test would still be in the holder.
        OndeviceHighball.instance.resetHighball()
    }

    /**
     * Clears every fault a test can set. aModelThatCannotBeLoadedAtStartFailsWith22000 also calls
     * this between its cases.
     */
    @After
    fun serverAndPlayAsBefore() {
        PlayIntegrityStandIn.setIssuing(false)
        server.refuseModels(false)
        // Int.MAX_VALUE as the first failing request number means no range request fails.
        server.failModelRangesFrom(Int.MAX_VALUE)
    }

    @Test
    fun setupDownloadsTheModelThenSkipsItWhileItsETagsHold() {
        // The server is shared by every test, so only the change from this count is checked.
        val before = server.modelRangeRequests()
        val first = TestHost.setup(enableODA = true)
        assertEquals(true, first.completed)
        assertEquals(100, first.progress.last())
        assertEquals(AsleepSdk.OdaStatus.AVAILABLE, Asleep.dbHelper!!.getOdaStatus())
        assertEquals(DownloadState.COMPLETED, Asleep.dbHelper!!.modelDownloadState)
        // Each model part on this server is 1000 bytes: three feature extractor files and nineteen
        // classifier files.
        assertTrue((0..2).all { File(app.filesDir, "f_file$it.bin").length() == 1000L })
        assertTrue((0..18).all { File(app.filesDir, "c_file$it.bin").length() == 1000L })
        // Two ETag and two size requests, then 3 + 19 chunks.
        assertEquals(26, server.modelRangeRequests() - before)

        assertEquals(true, TestHost.setup(enableODA = true).completed)
        // The second setup adds only four requests (26 to 30), so no chunk is fetched again.
        assertEquals(30, server.modelRangeRequests() - before)
    }

    @Test
    fun aRefusedModelMakesOnDeviceAnalysisUnavailable() {
        // With models refused, setup fails with 10001 and records the failure both as the ODA
        // status and as the download state.
        server.refuseModels(true)
        assertEquals(10001, TestHost.setup(enableODA = true).failure!!.first)
        assertEquals(AsleepSdk.OdaStatus.UNAVAILABLE, Asleep.dbHelper!!.getOdaStatus())
        assertEquals(DownloadState.FAILED, Asleep.dbHelper!!.modelDownloadState)
    }

    @Test
    fun aDownloadStoppedByAClientErrorResumesFromItsCheckpoint() {
        val before = server.modelRangeRequests()
        // Requests from before + 10 on fail, so the first ten pass: four header requests, three
        // feature extractor chunks and three classifier chunks.
        server.failModelRangesFrom(before + 10)
        assertEquals("Failed to configuration ODA. (10603)", TestHost.setup(enableODA = true).failure!!.second)
        // The 404 on the fourth classifier chunk ends the download at once, without retries.
        assertEquals(11, server.modelRangeRequests() - before)

        server.failModelRangesFrom(Int.MAX_VALUE)
        // Count for the check below: 11 earlier requests, plus 4 header requests, plus 16
        // classifier chunks (19 minus the 3 already saved), makes 31.
        assertEquals(true, TestHost.setup(enableODA = true).completed)
        // Four header requests, then only the 16 classifier chunks still missing.
        assertEquals(31, server.modelRangeRequests() - before)
    }

    @Test
    fun trackingOnDeviceStopsAtPlayIntegrityWhileTheAppIsUnpaid() {
        val config = TestHost.initialise(enableODA = true)
        val events = TrackingEvents()
        // Play Integrity is left not issuing, as restored by the @After method, so tracking with
        // ODA fails with 22000 before onCreate.
        Asleep.createSleepTrackingManager(config, events)!!.startSleepTracking()
        assertEquals(22000, await { events.failures.firstOrNull() })
        assertFalse(events.created)
        // The server has no last session for the user, so no session was opened remotely either.
        assertNull((Asleep.apiManager!!.getUserInfo(config.userId!!).result as UserInfo).lastSessionInfo)
    }

    @Test
    fun aModelThatCannotBeLoadedAtStartFailsWith22000() {
        PlayIntegrityStandIn.setIssuing(true)
        val config = TestHost.initialise(enableODA = true)
        // Each case sets one server fault. The second case fails from the very next request, so
        // both size lookups fail and the detail shows (-1, -1).
        val cases = listOf(
            { server.refuseModels(true) } to "preSignedURL is null.",
            { server.failModelRangesFrom(server.modelRangeRequests()) } to "Failed getting model size(-1, -1).",
            // The two size requests pass; both last chunks fail.
            { server.failModelRangesFrom(server.modelRangeRequests() + 2) } to "Failed downloading model(0, 0).",
        )
        for ((serverFault, detail) in cases) {
            serverFault()
            val events = TrackingEvents()
            Asleep.createSleepTrackingManager(config, events)!!.startSleepTracking()
            assertEquals(22000, await { events.failures.firstOrNull() })
            assertEquals(detail, events.details.first())
            // A failed model load leaves the SDK in TrackingReady, so the next case can start
            // tracking without initialising again.
            assertEquals(Asleep.AsleepStatus.TrackingReady, Asleep.asleepStatus)
            // Clears this case's fault and turns Play Integrity back on before the next case sets
            // its own fault.
            serverAndPlayAsBefore()
            PlayIntegrityStandIn.setIssuing(true)
        }
    }

    @Test
    fun lostModelPartsAreDownloadedAgainAndBothModelsMustArriveWhole() {
        PlayIntegrityStandIn.setIssuing(true)
        val config = TestHost.initialise(enableODA = true)
        // Deletes one saved chunk from each model, so tracking has to fetch both again before
        // loading.
        File(app.filesDir, "f_file1.bin").delete()
        File(app.filesDir, "c_file5.bin").delete()
        // Two sizes, two last chunks and the three feature extractor chunks pass; the classifier's first fails.
        server.failModelRangesFrom(server.modelRangeRequests() + 7)
        val events = TrackingEvents()
        Asleep.createSleepTrackingManager(config, events)!!.startSleepTracking()
        assertEquals(22000, await { events.failures.firstOrNull() })
        assertEquals("Failed downloading model retry(3, 0).", events.details.first())
        // The lost feature extractor chunk is back on disk even though the classifier's download
        // failed.
        assertEquals(1000L, File(app.filesDir, "f_file1.bin").length())
    }

    @Test
    fun logitsFollowTheSilenceOfTheirOwnWindowAndAnEpochWithoutThemKeepsItsPlace() {
        assertEquals(true, TestHost.setup(enableODA = true).completed)
        val highball = OndeviceHighball.instance
        highball.setStartIndex(0)
        assertTrue(highball.initModel(ByteArray(1), ByteArray(1), ByteArray(1), ByteArray(1), 3001, 19001))
        // Five silent epochs, then 21 loud ones: the last 20-epoch windows hold no silence.
        repeat(26) { epoch -> highball.appendMel(FloatArray(256 * 100) { if (epoch < 5) -10f else 3f }, epoch) }
        assertEquals(0, highball.getCurrentStages()[0])
        // Every window around epoch 0 was mostly silent, so it alone has no logits.
        val stageLogits = highball.getLogits(false)[0]
        // Four logits per epoch for all 26 epochs. The epoch without logits keeps its four places,
        // filled with -1, so later epochs do not shift.
        assertEquals(26 * 4, stageLogits.size)
        assertEquals(listOf(-1f, -1f, -1f, -1f), stageLogits.take(4))
    }

    /** With Play Integrity issuing tokens, tracks two epochs on the device. */
    private fun trackTwoEpochsOnDevice(): Triple<AsleepConfig, SleepTrackingManager, TrackingEvents> {
        PlayIntegrityStandIn.setIssuing(true)
        val config = TestHost.initialise(enableODA = true)
        // Epoch 0 has loudness 0.5 and epoch 1 has 0.05. After these two epochs Night returns no
        // more samples.
        Night(0.5f, 0.05f).play()
        val events = TrackingEvents()
        val manager = Asleep.createSleepTrackingManager(config, events)!!
        manager.startSleepTracking()
        // Waits until uploads for both epochs, sequences 0 and 1, have been reported.
        assertEquals(listOf(0, 1), await { events.uploads.toList().takeIf { it.size == 2 } })
        return Triple(config, manager, events)
    }

    @Test
    fun tracksANightOnDeviceAndClosesItWithTheLogits() {
        val (_, manager, events) = trackTwoEpochsOnDevice()
        val sessionId = manager.getTrackingStatus().sessionId!!

        // Analysis during tracking already gives one stage per epoch: 0 and then 3.
        manager.requestAnalysis(events)
        assertEquals(listOf(0, 3), await { events.session }.sleepStages)

        manager.stopSleepTracking()
        assertEquals(sessionId, await { events.closed })
        // After the stop, the server holds the session as CLOSED with the same stages the analysis
        // returned.
        val closed = server.session(sessionId)
        assertEquals("CLOSED", closed.getString("state"))
        assertEquals("[0,3]", closed.getJSONArray("sleep_stages").toString())
    }

    @Test
    fun theNextInitialisationCompletesAnOnDeviceSessionLeftOpen() {
        val (config, manager, _) = trackTwoEpochsOnDevice()
        val sessionId = manager.getTrackingStatus().sessionId!!

        // The app's process dies; the next start initialises the same user.
        TestHost.initialise(config.userId, enableODA = true)
        // The left-open session is closed asynchronously after initialisation, so the test polls
        // the server until its state reads CLOSED.
        val completed = await { server.session(sessionId).takeIf { it.getString("state") == "CLOSED" } }
        // The closed session has an unexpected end time and keeps the stages computed on the
        // device before the process died.
        assertFalse(completed.isNull("unexpected_end_time"))
        assertEquals("[0,3]", completed.getJSONArray("sleep_stages").toString())
    }
}
