package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.TestHost.app
import ai.asleep.asleepsdk.TestHost.await
import ai.asleep.asleepsdk.TestHost.server
import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @Before
    fun grantMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @Test
    fun tracksANightInTheAppProcess() {
        val config = TestHost.initialise()
        Night(0.5f, 0.05f, 0.005f).play()
        val events = TrackingEvents()
        val manager = Asleep.createSleepTrackingManager(config, events)!!
        manager.startSleepTracking()
        await { events.uploads.takeIf { it.size == 3 } }
        assertEquals(listOf(0, 1, 2), events.uploads)
        val sessionId = manager.getTrackingStatus().sessionId!!

        manager.requestAnalysis(events)
        assertEquals(listOf(0, 3, 1), await { events.session }.sleepStages)

        manager.stopSleepTracking()
        assertEquals(sessionId, await { events.closed })
        assertEquals("CLOSED", server.session(sessionId).getString("state"))
    }
}
