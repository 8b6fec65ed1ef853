/*
 * Robolectric tests of the SDK state that AsleepDatabaseHelper stores: the defaults when nothing
 * is saved, and values shared between two helper instances over one application context.
 */
package ai.asleep.asleepsdk.db

import ai.asleep.asleepsdk.AsleepSdk
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.db.dto.NotificationData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AsleepDatabaseHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun nothingSavedReadsAsIdleNotAliveAndEmpty() {
        val helper = AsleepDatabaseHelper(context)
        assertEquals(AsleepSdk.OdaStatus.IDLE, helper.getOdaStatus())
        assertFalse(helper.getFgsAlive())
        assertNull(helper.getNotificationData())
        assertNull(helper.getAsleepConfig())
        assertNull(helper.modelDownloadState)
        assertNull(helper.getETags())
    }

    @Test
    fun whatOneProcessSavesTheOtherReads() {
        // The two helpers stand for the app and the service process. Each writes some values and
        // reads the other's, and the flag written back to false at the end shows that overwrites
        // are seen too.
        val app = AsleepDatabaseHelper(context)
        val service = AsleepDatabaseHelper(context)
        val config = AsleepConfig("key", "user", "http://127.0.0.1:1", null, "service")
        val notification = NotificationData("ai.asleep.App", "Tracking", "Good night!", 17)
        app.saveOdaStatus(AsleepSdk.OdaStatus.AVAILABLE)
        app.saveAsleepConfig(config)
        app.saveModelDownloadState(DownloadState.COMPLETED)
        // ETags are saved as two quoted strings and read back as a Pair in the same order.
        app.saveETags("\"fe\"", "\"c\"")
        service.saveFgsAlive(true)
        service.saveNotificationData(notification)

        assertEquals(AsleepSdk.OdaStatus.AVAILABLE, service.getOdaStatus())
        assertEquals(config, service.getAsleepConfig())
        assertEquals(DownloadState.COMPLETED, service.modelDownloadState)
        assertEquals(Pair("\"fe\"", "\"c\""), service.getETags())
        assertTrue(app.getFgsAlive())
        assertEquals(notification, app.getNotificationData())

        service.saveFgsAlive(false)
        assertFalse(app.getFgsAlive())
    }
}
