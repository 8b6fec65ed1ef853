package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.stubs.ApiServerStandIn
import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: one API server stand-in for the whole run (the SDK's singletons keep the
 * ApiManager they first saw), and a wait that runs the main looper as the app's main thread would.
 */
object TestHost {
    const val API_KEY = "test-api-key"

    /**
     * Started on first use and kept for the whole run, because the SDK's singletons keep the
     * ApiManager, and so the URL, they first saw.
     */
    val server: ApiServerStandIn by lazy { ApiServerStandIn.start(API_KEY) }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [value] gives non-null, for at most [seconds]. */
    fun <T> await(seconds: Int = 30, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Runs what was posted to the main looper; the SDK's callbacks to the app arrive there
            // and would not run otherwise.
            shadowOf(Looper.getMainLooper()).idle()
            // Null means "not yet", so callers use takeIf to turn false into null when they wait
            // on a condition.
            value()?.let { return it }
            // The short sleep lets the SDK's background threads move on between polls.
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    /** Runs the main looper for a while, for checks that something did not happen. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** A fresh SDK state, as after an app start, then setup; waits for its outcome. */
    fun setup(enableODA: Boolean = false): Results {
        // A recorder that an earlier test left running would read this test's audio.
        Asleep.sleepTrackingManager?.stopRecord()
        // These singletons outlive a test, so they are reset to what an app start holds.
        Asleep.asleepStatus = Asleep.AsleepStatus.Uninitialized
        Asleep.odaStatus = AsleepSdk.OdaStatus.IDLE
        Asleep.sleepTrackingManager = null
        Asleep.fgsTransitionState = Asleep.FgsTransitionState.IDLE
        val result = Results()
        Asleep.setup(app, API_KEY, server.baseUrl(), enableODA = enableODA, asleepSetupListener = result.setupListener())
        // Waits for either outcome; a failed setup also returns, and callers check completed.
        await { result.completed ?: result.failure }
        return result
    }

    /** Setup, then initialisation with a new user (or the given one). */
    fun initialise(userId: String? = null, enableODA: Boolean = false): AsleepConfig {
        // Initialisation needs a setup that completed on the main thread.
        assertTrue(setup(enableODA).completed == true)
        val result = Results()
        Asleep.initAsleepConfig(app, API_KEY, userId, server.baseUrl(), asleepConfigListener = result.configListener())
        return await { result.config }
    }
}

/** Records what the SDK's listeners receive. */
class Results {
    @Volatile var completed: Boolean? = null
    @Volatile var config: AsleepConfig? = null
    @Volatile var failure: Pair<Int, String>? = null
    val progress = mutableListOf<Int>()

    fun setupListener() = object : Asleep.AsleepSetupListener {
        override fun onProgress(progress: Int) {
            this@Results.progress.add(progress)
        }

        override fun onComplete() {
            // true only when the app hears it on its main thread
            completed = Looper.myLooper() == Looper.getMainLooper()
        }

        override fun onFail(errorCode: Int, detail: String) {
            failure = errorCode to detail
        }
    }

    fun configListener() = object : Asleep.AsleepConfigListener {
        override fun onSuccess(userId: String?, asleepConfig: AsleepConfig?) {
            config = asleepConfig
        }

        override fun onFail(errorCode: Int, detail: String) {
            failure = errorCode to detail
        }
    }
}
