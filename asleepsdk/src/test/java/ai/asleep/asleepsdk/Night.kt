package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.Session
import ai.asleep.asleepsdk.tracking.SleepTrackingManager
import android.media.AudioFormat
import android.media.AudioRecord
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.util.Random

/**
 * The microphone of a test night: white noise of the given loudness for each 30-s epoch (0 is
 * silence), then nothing more, as if the device stalled.
 */
class Night(private vararg val loudness: Float) : ShadowAudioRecord.AudioRecordSource {
    /**
     * A fixed seed makes every run produce the same noise.
     */
    private val random = Random(7)
    private var position = 0L
    /**
     * Size of the first read; that many leading samples are silent, and epoch 0 starts after them.
     */
    private var firstRead = -1

    override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
        if (firstRead < 0) firstRead = sizeInFloats
        // 16 kHz × 30 s = 480000 samples per epoch.
        val epochSamples = 16000 * 30
        // Past the lead-in and every epoch, each read returns 0 samples after 20 ms.
        if (position > firstRead + loudness.size.toLong() * epochSamples) {
            Thread.sleep(20)
            return 0
        }
        for (i in 0 until sizeInFloats) {
            val epoch = ((position + i - firstRead) / epochSamples).toInt()
            // Clamping lets a read that overruns the last epoch reuse its loudness instead of
            // indexing past the array.
            val level = loudness[epoch.coerceIn(0, loudness.size - 1)]
            // Uniform noise in [-level, level); loudness 0.5 stays within ±0.5.
            audioData[offsetInFloats + i] = if (position + i < firstRead) 0f else level * (random.nextFloat() * 2 - 1)
        }
        // Each epoch takes a moment, so the previous one is processed first, as on a device.
        if ((position - firstRead) / epochSamples != (position + sizeInFloats - firstRead) / epochSamples) Thread.sleep(400)
        position += sizeInFloats
        return sizeInFloats
    }

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        val samples = FloatArray(sizeInShorts)
        val read = readInFloatArray(samples, 0, sizeInShorts, isBlocking)
        // Scales to 16-bit: a sample of 0.5 becomes 16383.
        for (i in 0 until read) audioData[offsetInShorts + i] = (samples[i] * Short.MAX_VALUE).toInt().toShort()
        return read
    }

    /**
     * Installs this as the source for every shadowed AudioRecord in the test.
     */
    fun play() = ShadowAudioRecord.setSource(this)
}

/** A device whose microphone does not capture float samples: the platform refuses to build such a recorder. */
@Implements(AudioRecord.Builder::class)
class NoFloatMicrophone {
    @RealObject
    private lateinit var builder: AudioRecord.Builder

    @Implementation
    fun build(): AudioRecord {
        // Reads the builder's private mFormat field, so this relies on the platform keeping that
        // field name.
        val format = ReflectionHelpers.getField<AudioFormat>(builder, "mFormat")
        if (format.encoding == AudioFormat.ENCODING_PCM_FLOAT) throw UnsupportedOperationException("Cannot create AudioRecord")
        // Any other encoding goes to the real build() through @Direct, bypassing this shadow.
        return reflector(Platform::class.java, builder).build()
    }

    @ForType(AudioRecord.Builder::class)
    interface Platform {
        @Direct
        fun build(): AudioRecord
    }
}

/** Records what a SleepTrackingManager reports. */
class TrackingEvents : SleepTrackingManager.TrackingListener, SleepTrackingManager.AnalysisListener {
    @Volatile var created = false
    val uploads = mutableListOf<Int>()
    @Volatile var closed: String? = null
    val failures = mutableListOf<Int>()
    val details = mutableListOf<String>()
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
        details.add(detail)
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
    // Waits for one upload per epoch before stopping, so every epoch reaches the server.
    TestHost.await { events.uploads.takeIf { it.size == loudness.size } }
    manager.stopSleepTracking()
    // The id comes from onClose, so the call returns only once the session has been closed.
    return TestHost.await { events.closed }
}
