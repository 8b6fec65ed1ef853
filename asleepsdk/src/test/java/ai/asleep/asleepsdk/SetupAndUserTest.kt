/*
 * Tests setup and user handling against the shared server: setup without ODA, validation of setup
 * input, creating and reusing a user, closing an open session during initialisation, error codes
 * for a wrong key and an unknown user, and deleting a user. Results and await from TestHost
 * collect each listener's outcome, so every call is asserted only after its callback has arrived.
 */
package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.TestHost.API_KEY
import ai.asleep.asleepsdk.TestHost.app
import ai.asleep.asleepsdk.TestHost.await
import ai.asleep.asleepsdk.TestHost.server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupAndUserTest {
    @Test
    fun setupWithoutOnDeviceAnalysisCompletesIdle() {
        assertEquals(true, TestHost.setup().completed)
        assertEquals(AsleepSdk.OdaStatus.IDLE, Asleep.odaStatus)
        // Without ODA, the status is IDLE both in memory and in the database.
        assertEquals(AsleepSdk.OdaStatus.IDLE, Asleep.dbHelper!!.getOdaStatus())
    }

    @Test
    fun setupRefusesAnEmptyKeyAndAMalformedUrl() {
        val emptyKey = Results()
        // An empty API key fails with 11000, and a URL that does not parse fails with 11004.
        Asleep.setup(app, "", server.baseUrl(), asleepSetupListener = emptyKey.setupListener())
        assertEquals(11000, await { emptyKey.failure }.first)
        val badUrl = Results()
        Asleep.setup(app, API_KEY, "not a url", asleepSetupListener = badUrl.setupListener())
        assertEquals(11004, await { badUrl.failure }.first)
    }

    @Test
    fun initialiseCreatesAUserAndAcceptsItAgain() {
        val config = TestHost.initialise()
        val userId = config.userId!!
        assertTrue(server.hasUser(userId))
        assertEquals(Asleep.AsleepStatus.Initialized, Asleep.asleepStatus)
        // Passing the same user id again returns that id rather than a new one.
        assertEquals(userId, TestHost.initialise(userId).userId)
    }

    @Test
    fun initialiseClosesTheUsersOpenCloudSessionFirst() {
        val userId = TestHost.initialise().userId!!
        // Opens a cloud session straight through ApiManager, without any tracking, so
        // initialisation has one open session to close.
        val result = Asleep.apiManager!!.createSleepSession(userId, "test", null, false)
        val sessionId = (result.result as ai.asleep.asleepsdk.data.SessionId).sessionId!!
        assertEquals("OPEN", server.session(sessionId).getString("state"))

        assertEquals(userId, TestHost.initialise(userId).userId)
        // Initialising the same user again closes the open session and sets its unexpected end
        // time.
        assertEquals("CLOSED", server.session(sessionId).getString("state"))
        assertFalse(server.session(sessionId).isNull("unexpected_end_time"))
    }

    @Test
    fun initialiseMapsAWrongKeyAndAnUnknownUserToErrorCodes() {
        TestHost.setup()
        val wrongKey = Results()
        Asleep.initAsleepConfig(app, "wrong-key", null, server.baseUrl(), asleepConfigListener = wrongKey.configListener())
        // A wrong key fails with 11401 and leaves the status Uninitialized.
        assertEquals(11401, await { wrongKey.failure }.first)
        assertEquals(Asleep.AsleepStatus.Uninitialized, Asleep.asleepStatus)

        val unknownUser = Results()
        Asleep.initAsleepConfig(app, API_KEY, "no-such-user", server.baseUrl(), asleepConfigListener = unknownUser.configListener())
        // A user id the server does not know fails with 11404.
        assertEquals(11404, await { unknownUser.failure }.first)
    }

    @Test
    fun deleteUserRemovesTheUserAndThenReportsItUnknown() {
        val userId = TestHost.initialise().userId!!
        var deleted: String? = null
        var failure: Int? = null
        val listener = object : Asleep.DeleteUserIdListener {
            override fun onSuccess(userId: String?) {
                deleted = userId
            }

            override fun onFail(errorCode: Int, detail: String) {
                failure = errorCode
            }
        }
        Asleep.deleteUser(listener)
        assertEquals(userId, await { deleted })
        assertFalse(server.hasUser(userId))

        // Deleting again reports the user as unknown with 11404, while apiManager stays set.
        Asleep.deleteUser(listener)
        assertEquals(11404, await { failure })
        assertNotNull(Asleep.apiManager)
    }
}
