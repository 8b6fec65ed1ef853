package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.TestHost.API_KEY
import ai.asleep.asleepsdk.TestHost.app
import ai.asleep.asleepsdk.TestHost.await
import ai.asleep.asleepsdk.TestHost.server
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.Session
import ai.asleep.asleepsdk.service.AsleepService
import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part for AsleepService, which on a device runs in its own process: the service is
 * built and bound, the intents the app starts are delivered to it, and it is reported running.
 * Robolectric runs one process, so before an intent is delivered the SDK's status is set to what
 * the service's own process holds at that moment.
 */
class ServiceHost(intent: Intent = Intent(app, AsleepService::class.java)) {
    private val component = ComponentName(app, AsleepService::class.java)
    val controller: ServiceController<AsleepService> = Robolectric.buildService(AsleepService::class.java, intent).create()

    init {
        // Binding to the service's component returns this controller's binder, so the SDK's
        // bindService reaches the instance the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(component, controller.get().onBind(intent))
    }

    /** Delivers the next intent the app started to the service, whose own status is [status]. */
    fun deliver(status: Asleep.AsleepStatus) {
        // Robolectric also lists the bind intent among the started ones; it starts nothing.
        val intent = await { shadowOf(app).nextStartedService?.takeIf { it.action != null } }
        // Set before startCommand, because the command is handled against the status the service's
        // process holds.
        Asleep.asleepStatus = status
        // Flags 0 and start id 1, as for the service's first start.
        controller.withIntent(intent).startCommand(0, 1)
        reportRunning()
    }

    fun reportRunning() {
        // Makes ActivityManager list the service as running, as a device does by itself.
        val running = ActivityManager.RunningServiceInfo().apply { service = component }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
    }
}

/** Records what the app's Asleep listeners receive. */
class AppEvents : Asleep.AsleepTrackingListener, Asleep.AsleepSleepDataListener {
    /**
     * started, finished and sleepData stay null until their callback arrives, so await can wait on
     * them; performed and failures collect every call in order.
     */
    @Volatile var started: String? = null
    val performed = mutableListOf<Int>()
    @Volatile var finished: String? = null
    val failures = mutableListOf<Int>()
    @Volatile var sleepData: Session? = null

    override fun onStart(sessionId: String) {
        started = sessionId
    }

    override fun onPerform(sequence: Int) {
        performed.add(sequence)
    }

    override fun onFinish(sessionId: String?) {
        finished = sessionId
    }

    override fun onFail(errorCode: Int, detail: String) {
        failures.add(errorCode)
    }

    override fun onSleepDataReceived(session: Session) {
        sleepData = session
    }
}

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private data class Begun(val config: AsleepConfig, val host: ServiceHost, val events: AppEvents, val sessionId: String)

    /** An app begins a night of the given epochs in the service, which reports its start. */
    private fun begin(vararg loudness: Float): Begun {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val config = TestHost.initialise()
        /**
         * Queued before tracking begins, so the recorder reads exactly these epochs.
         */
        Night(*loudness).play()
        val host = ServiceHost()
        val events = AppEvents()
        Asleep.beginSleepTracking(config, asleepTrackingListener = events)
        /**
         * Before its first command, the service's process holds Initialized.
         */
        host.deliver(Asleep.AsleepStatus.Initialized)
        return Begun(config, host, events, await { events.started })
    }

    @Test
    fun tracksANightThroughTheService() {
        val (_, host, events, sessionId) = begin(0.5f, 0.05f)
        val reopened = AppEvents()
        Asleep.connectSleepTracking(reopened)
        // An epoch may be reported to the first listener or to the reconnected one, so the
        // sequences are checked across both; two epochs give 0 and 1.
        assertEquals(listOf(0, 1), await { (events.performed + reopened.performed).takeIf { it.size == 2 } })
        assertTrue(Asleep.isSleepTrackingAlive(app))

        Asleep.getCurrentSleepData(reopened)
        assertEquals(listOf(0, 3), await { reopened.sleepData }.sleepStages)

        Asleep.endSleepTracking()
        // Once the end command finishes, the session is closed on the server and the status is
        // Stopped.
        host.deliver(Asleep.AsleepStatus.Started)
        assertEquals(sessionId, await { reopened.finished })
        assertEquals("CLOSED", server.session(sessionId).getString("state"))
        assertEquals(Asleep.AsleepStatus.Stopped, Asleep.asleepStatus)
    }

    @Test
    fun aRestartedServiceContinuesTheSavedSession() {
        val (config, _, events, sessionId) = begin(0.5f, 0.5f)
        await { events.performed.takeIf { it.size == 2 } }
        // Kept so that the restarted service's manager can be told apart by identity.
        val killed = Asleep.sleepTrackingManager!!

        assertTrue(Asleep.hasUnfinishedSession(app))
        assertEquals(config.userId, Asleep.getSavedAsleepConfig(app, API_KEY)!!.userId)

        // The service's process dies 95 s into the night; the system restarts the service.
        killed.stopRecord()
        val saved = app.getSharedPreferences("AsleepSDK", Context.MODE_PRIVATE)
        // commit writes synchronously, so the restarted service reads the moved start time. 95 s
        // at 30 s an epoch is 3 whole epochs, so the next upload is sequence 3 and sequence 2 is
        // never sent.
        saved.edit().putLong("sessionStartedTime", System.currentTimeMillis() - 95_000).commit()
        Night(0.05f).play()
        // A new service instance, started with no action and start id 2.
        ServiceHost().controller.startCommand(0, 2)

        val resumed = await { Asleep.sleepTrackingManager?.takeIf { it !== killed } }
        assertEquals(sessionId, await { resumed.getTrackingStatus().sessionId })
        assertEquals(listOf(0, 1, 3), await { server.uploadedSequences(sessionId).takeIf { it.size == 3 } })
        // Stops the recorder so that it does not read the next test's audio.
        resumed.forceStopSleepTracking()
    }
}
