package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.Session
import ai.asleep.asleepsdk.tracking.SleepTrackingManager
import org.robolectric.shadows.ShadowAudioRecord
import java.util.Random

/**
 * The microphone of a test night: white noise of the given loudness for each 30-s epoch (0 is
 * silence), then nothing more, as if the device stalled.
 */
class Night(private vararg val loudness: Float) : ShadowAudioRecord.AudioRecordSource {
    private val random = Random(7)
    private var position = 0L
    private var firstRead = -1

    override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
        if (firstRead < 0) firstRead = sizeInFloats
        val epochSamples = 16000 * 30
        if (position > firstRead + loudness.size.toLong() * epochSamples) {
            Thread.sleep(20)
            return 0
        }
        for (i in 0 until sizeInFloats) {
            val epoch = ((position + i - firstRead) / epochSamples).toInt()
            val level = loudness[epoch.coerceIn(0, loudness.size - 1)]
            audioData[offsetInFloats + i] = if (position + i < firstRead) 0f else level * (random.nextFloat() * 2 - 1)
        }
        // Each epoch takes a moment, so the previous one is processed first, as on a device.
        if ((position - firstRead) / epochSamples != (position + sizeInFloats - firstRead) / epochSamples) Thread.sleep(400)
        position += sizeInFloats
        return sizeInFloats
    }

    fun play() = ShadowAudioRecord.setSource(this)
}

/** Records what a SleepTrackingManager reports. */
class TrackingEvents : SleepTrackingManager.TrackingListener, SleepTrackingManager.AnalysisListener {
    @Volatile var created = false
    val uploads = mutableListOf<Int>()
    @Volatile var closed: String? = null
    val failures = mutableListOf<Int>()
    @Volatile var session: Session? = null

    override fun onCreate() {
        created = true
    }

    override fun onUpload(sequence: Int) {
        uploads.add(sequence)
    }

    override fun onClose(sessionId: String) {
        closed = sessionId
    }

    override fun onFail(errorCode: Int, detail: String) {
        failures.add(errorCode)
    }

    override fun onSuccess(session: Session) {
        this.session = session
    }
}

/** Tracks a night in the app's process, through the SDK as an app calls it; returns its session id. */
fun trackNight(config: AsleepConfig, vararg loudness: Float): String {
    Night(*loudness).play()
    val events = TrackingEvents()
    val manager = Asleep.createSleepTrackingManager(config, events)!!
    manager.startSleepTracking()
    TestHost.await { events.uploads.takeIf { it.size == loudness.size } }
    manager.stopSleepTracking()
    return TestHost.await { events.closed }
}
