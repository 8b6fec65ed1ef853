/*
 * Each SDK call is made in the order an app would use it, and each next step waits with await
 * until the previous listener has stored its result in a local variable. The order is setup,
 * initAsleepConfig for a config, tracking until three uploads, live analysis, stop, and a report
 * for the closed session. Failures are only printed, so a failed step leaves its variable unset
 * and the following await never gets a value.
 */
package ai.asleep.example

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.Night
import ai.asleep.asleepsdk.TestHost
import ai.asleep.asleepsdk.TestHost.await
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.Report
import ai.asleep.asleepsdk.data.Session
import ai.asleep.asleepsdk.tracking.Reports
import ai.asleep.asleepsdk.tracking.SleepTrackingManager
import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: an app tracks a night, from setup to the report, against the API server
 * stand-in. The host (Robolectric) grants the microphone, plays three 30-s epochs into it and runs
 * the app's main thread; everything else is the app's own code.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleNight {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val apiKey = TestHost.API_KEY
        val baseUrl = TestHost.server.baseUrl()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Night(0.5f, 0.05f, 0.005f).play()

        var setUp = false
        Asleep.setup(app, apiKey, baseUrl, asleepSetupListener = object : Asleep.AsleepSetupListener {
            override fun onProgress(progress: Int) {}
            override fun onComplete() {
                println("setup: complete")
                setUp = true
            }
            override fun onFail(errorCode: Int, detail: String) = println("setup: failed $errorCode $detail")
        })
        // takeIf turns false into null, so await keeps waiting until onComplete has run.
        await { setUp.takeIf { it } }

        var config: AsleepConfig? = null
        // Null is passed for the user id. onSuccess prints the id the call settles on, and its
        // config feeds the tracking and report calls.
        Asleep.initAsleepConfig(app, apiKey, null, baseUrl, asleepConfigListener = object : Asleep.AsleepConfigListener {
            override fun onSuccess(userId: String?, asleepConfig: AsleepConfig?) {
                println("user: $userId")
                config = asleepConfig
            }
            override fun onFail(errorCode: Int, detail: String) = println("user: failed $errorCode $detail")
        })
        await { config }

        var uploads = 0
        var closed: String? = null
        // The listener counts uploads and keeps the closed session id, while onCreate and onFail
        // only print.
        val manager = Asleep.createSleepTrackingManager(config, object : SleepTrackingManager.TrackingListener {
            override fun onCreate() = println("tracking: session created")
            override fun onUpload(sequence: Int) {
                println("tracking: epoch $sequence uploaded")
                uploads++
            }
            override fun onClose(sessionId: String) {
                println("tracking: session $sessionId closed")
                closed = sessionId
            }
            override fun onFail(errorCode: Int, detail: String) = println("tracking: failed $errorCode $detail")
        })!!
        manager.startSleepTracking()
        // There is one upload per played epoch, so three are expected.
        await { uploads.takeIf { it == 3 } }

        var live: Session? = null
        // Analysis is requested while tracking still runs, before stopSleepTracking.
        manager.requestAnalysis(object : SleepTrackingManager.AnalysisListener {
            override fun onSuccess(session: Session) {
                println("live analysis: sleep stages ${session.sleepStages}")
                live = session
            }
            override fun onFail(errorCode: Int, detail: String) = println("live analysis: failed $errorCode $detail")
        })
        await { live }

        manager.stopSleepTracking()
        // The id given to onClose is the one the report is fetched for.
        val sessionId = await { closed }

        var received: Report? = null
        // The listener receives a nullable Report, so each field is read through safe calls and
        // may print null.
        Asleep.createReports(config)!!.getReport(sessionId, object : Reports.ReportListener {
            override fun onSuccess(report: Report?) {
                println("report: ${report?.session?.state}, stages ${report?.session?.sleepStages}, " +
                    "time in bed ${report?.stat?.timeInBed} s, asleep ${report?.stat?.timeInSleep} s")
                received = report
            }
            override fun onFail(errorCode: Int, detail: String) = println("report: failed $errorCode $detail")
        })
        await { received }
    }
}
