/*
 * Robolectric tests that run SleepTrackingManager through short nights and check what reaches its
 * listener and the server. The start helper grants the microphone, initialises a config, plays a
 * Night of per-epoch loudness values and starts tracking with a TrackingEvents recorder. Each test
 * then waits with await, using takeIf to keep the block null until the awaited state appears, and
 * compares upload sequences, failure codes and session states.
 */
package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.TestHost.app
import ai.asleep.asleepsdk.TestHost.await
import ai.asleep.asleepsdk.TestHost.server
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.tracking.SleepTrackingManager
import android.Manifest
import android.media.AudioRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * Each loudness value becomes one uploaded epoch, so three values give uploads 0, 1, 2. The
     * config is returned so that a test can act for the same user.
     */
    private fun start(vararg loudness: Float): Triple<AsleepConfig, SleepTrackingManager, TrackingEvents> {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val config = TestHost.initialise()
        Night(*loudness).play()
        val events = TrackingEvents()
        val manager = Asleep.createSleepTrackingManager(config, events)!!
        manager.startSleepTracking()
        return Triple(config, manager, events)
    }

    @Test
    fun tracksANightInTheAppProcess() {
        val (_, manager, events) = start(0.5f, 0.05f, 0.005f)
        assertEquals(listOf(0, 1, 2), await { events.uploads.toList().takeIf { it.size == 3 } })
        assertTrue(events.created)
        val sessionId = manager.getTrackingStatus().sessionId!!

        manager.requestAnalysis(events)
        // Analysis is requested while tracking still runs, so it covers the three uploaded epochs.
        assertEquals(listOf(0, 3, 1), await { events.session }.sleepStages)

        manager.stopSleepTracking()
        assertEquals(sessionId, await { events.closed })
        assertEquals("CLOSED", server.session(sessionId).getString("state"))
    }

    @Test
    @Config(shadows = [NoFloatMicrophone::class])
    fun aMicrophoneWithoutFloatCaptureIsRecordedIn16Bit() {
        val (_, manager, events) = start(0.5f, 0.05f)
        assertEquals(listOf(0, 1), await { events.uploads.toList().takeIf { it.size == 2 } })
        manager.stopSleepTracking()
        await { events.closed }
    }

    @Test
    fun aFailedMicrophoneReadEndsTheRecordingWithoutACrash() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected here instead of ending the run, and
        // the finally block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val (_, manager, events) = start(0.5f)
            // Waiting for the first upload makes the failing source take over mid-recording.
            await { events.uploads.firstOrNull() }
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean) =
                    AudioRecord.ERROR_DEAD_OBJECT
            })
            // This gives tracking time to meet the failed read before the crash list is checked.
            TestHost.settle(500)
            assertEquals(emptyList<Throwable>(), crashes)
            manager.stopSleepTracking()
            await { events.closed }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun startWithoutMicrophonePermissionFailsWith11002() {
        val config = TestHost.initialise()
        // Permission is denied only after initialise, so the failure comes from
        // startSleepTracking: it reports 11002, and onCreate is never called.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val events = TrackingEvents()
        Asleep.createSleepTrackingManager(config, events)!!.startSleepTracking()
        assertEquals(11002, await { events.failures.firstOrNull() })
        assertFalse(events.created)
    }

    @Test
    fun silenceIsReportedOnceAndSoundAgainAfterIt() {
        // Two silent epochs sit between loud ones. Silence is reported once (11005) across both,
        // sound is reported once (11006) when it returns, and all four epochs still upload.
        val (_, manager, events) = start(0.5f, 0f, 0f, 0.5f)
        await { events.uploads.takeIf { it.size == 4 } }
        assertEquals(listOf(11005, 11006), events.failures)
        manager.stopSleepTracking()
        await { events.closed }
    }

    @Test
    fun anUploadIsRetriedOnServerErrorsThenGivenUpAndTheNightGoesOn() {
        // All three refused uploads are spent on epoch 0, which ends with 23500 and is never
        // reported as uploaded. Epoch 1 then goes through and tracking continues.
        server.failUploads(3, 503)
        val (_, manager, events) = start(0.5f, 0.5f)
        assertEquals(listOf(1), await { events.uploads.toList().takeIf { it.isNotEmpty() } })
        assertEquals(listOf(23500), events.failures)
        manager.stopSleepTracking()
        await { events.closed }
    }

    @Test
    fun aClientErrorOnUploadEndsTheSession() {
        // A single 403 ends the session, whereas three 503s only cost one epoch.
        server.failUploads(1, 403)
        val (_, manager, events) = start(0.5f, 0.5f)
        val sessionId = await { manager.getTrackingStatus().sessionId }
        assertEquals(23499, await { events.failures.firstOrNull() })
        assertNull(manager.getTrackingStatus().sessionId)
        assertTrue(events.uploads.isEmpty())
        assertEquals("CLOSED", server.session(sessionId).getString("state"))
    }

    @Test
    fun closeFailuresMapToCloseErrorCodes() {
        val (config, manager, events) = start(0.5f)
        val sessionId = await { events.uploads.firstOrNull()?.let { manager.getTrackingStatus().sessionId } }
        // Completing the session outside the manager makes the manager's own close fail, which is
        // reported as 24403 with no onClose.
        Asleep.apiManager!!.completeSleepSession(config.userId, sessionId, 0)
        manager.stopSleepTracking()
        assertEquals(24403, await { events.failures.firstOrNull() })
        assertNull(events.closed)
        // The second night starts only once no unfinished session is reported.
        await { true.takeIf { !Asleep.hasUnfinishedSession(app) } }

        val next = TrackingEvents()
        Night(0.5f).play()
        val again = Asleep.createSleepTrackingManager(config, next)!!
        again.startSleepTracking()
        val deleted = await { next.uploads.firstOrNull()?.let { again.getTrackingStatus().sessionId } }
        // A deleted session makes the close fail with 24404 instead.
        Asleep.apiManager!!.deleteSession(config.userId, deleted)
        again.stopSleepTracking()
        assertEquals(24404, await { next.failures.firstOrNull() })
    }
}
