package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.TestHost.API_KEY
import ai.asleep.asleepsdk.TestHost.app
import ai.asleep.asleepsdk.TestHost.await
import ai.asleep.asleepsdk.TestHost.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupAndUserTest {
    @Test
    fun setupWithoutOnDeviceAnalysisCompletesIdle() {
        TestHost.setup()
        assertEquals(AsleepSdk.OdaStatus.IDLE, Asleep.odaStatus)
        assertEquals(AsleepSdk.OdaStatus.IDLE, Asleep.dbHelper!!.getOdaStatus())
    }

    @Test
    fun initialiseCreatesAUserAndAcceptsItAgain() {
        val config = TestHost.initialise()
        val userId = config.userId!!
        assertTrue(server.hasUser(userId))
        assertEquals(Asleep.AsleepStatus.Initialized, Asleep.asleepStatus)
        assertEquals(userId, TestHost.initialise(userId).userId)
    }
}
