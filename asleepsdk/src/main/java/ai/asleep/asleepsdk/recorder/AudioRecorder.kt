/*
 * Captures microphone audio into two alternating 30-second buffers and hands each filled buffer to
 * a PreprocessingAudio worker thread. createAudioRecord tries four sample-rate and encoding
 * combinations through tryCreateAudioRecord. That method stores the chosen parameters in public
 * fields, and every later buffer method switches on them. recordStart then loops on blocking reads
 * into a scratch array, reports silence changes through recordListener and copies samples into the
 * recording buffer. When that buffer fills, it swaps roles with the processing buffer.
 * stopRecording raises the volatile recordStopped flag and releases the recorder, which ends the
 * loop.
 */
package ai.asleep.asleepsdk.recorder

import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.util.errorLog
import ai.asleep.asleepsdk.util.infoLog
import ai.asleep.asleepsdk.util.DatadogLogger
import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.nio.BufferOverflowException
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.max

/**
 * Owns one AudioRecord at a time and passes storagePath, fileQueue and recordListener on to every
 * PreprocessingAudio worker it starts.
 */
internal class AudioRecorder(
    val storagePath: String,
    val recordListener: RecordListener,
    val context: Context
) {

    // region Audio parameters
    var SAMPLING_RATE = 0
    /**
     * SAMPLING_RATE, CHANNEL_CONFIG and AUDIO_FORMAT hold the last configuration tried by
     * tryCreateAudioRecord, so if every attempt fails they stay at 44100 Hz, mono, 16-bit; the
     * buffer helpers below branch on AUDIO_FORMAT.
     */
    var CHANNEL_CONFIG = 0
    var AUDIO_FORMAT = 0

    /**
     * Samples requested per read, and also the size passed to AudioRecord; at 16000 Hz mono it is
     * at least 16000, one second of audio.
     */
    private var bufferSize = 0
    /**
     * Only the scratch array that matches AUDIO_FORMAT is allocated by createAudioRecord; touching
     * the other one throws UninitializedPropertyAccessException.
     */
    private lateinit var tmpRecordBufferShort: ShortArray
    private lateinit var tmpRecordBufferFloat: FloatArray
    /**
     * Samples per double buffer, SAMPLING_RATE * 30, e.g. 480000 at 16000 Hz; it is doubled for
     * stereo when allocated.
     */
    private var bufferCapacity: Int = 0

    // endregion

    private var shortBufferFirst: ShortBuffer? = null
    /**
     * Two fixed buffers exist per encoding; the recording and processing references point at them
     * in opposite roles, and switchBuffer exchanges those roles.
     */
    private var shortBufferSecond: ShortBuffer? = null
    private var recordingShortBuffer: ShortBuffer? = null
    private var processingShortBuffer: ShortBuffer? = null

    private var floatBufferFirst: FloatBuffer? = null
    private var floatBufferSecond: FloatBuffer? = null
    private var recordingFloatBuffer: FloatBuffer? = null
    private var processingFloatBuffer: FloatBuffer? = null

    /**
     * True means recording uses the First buffer and processing uses the Second; each switchBuffer
     * call flips it.
     */
    private var buffersSwapped = true
    /**
     * Volatile because stopRecording sets it from another thread while the loop in recordStart
     * polls it.
     */
    @Volatile
    var recordStopped = false

    /**
     * Most recent instance from createAudioRecord, including the one checkRecording creates and
     * releases; stopRecording releases whatever is stored here.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * Holds only the latest worker thread; earlier workers are no longer referenced once it is
     * replaced.
     */
    private var recordingThread: Thread? = null
    internal var fileQueue: FileQueue? = null
    val handler = Handler(Looper.getMainLooper())
    /**
     * Read only by the Builder path on Android 11 and above, so it must be set before recording
     * starts to affect the next AudioRecord.
     */
    private var privacySensitive = true

    /**
     * Returns null and reports ERR_AUDIO through recordListener if no configuration opens;
     * otherwise it allocates the scratch array for the chosen encoding, sized at bufferSize
     * samples.
     */
    private fun createAudioRecord(): AudioRecord? {
        audioRecord = createAudioRecordInstance()

        if (audioRecord == null) {
            recordListener.onFail(AsleepErrorCode.ERR_AUDIO, "Failed to initialize audio")
            DatadogLogger.addLog(DatadogLogger.LogLevel.E, "audio", "fail initialize audio")
            return null
        }

        when (AUDIO_FORMAT) {
            AudioFormat.ENCODING_PCM_FLOAT -> {
                tmpRecordBufferFloat = FloatArray(bufferSize)
            }

            AudioFormat.ENCODING_PCM_16BIT -> {
                tmpRecordBufferShort = ShortArray(bufferSize)
            }

            else -> {
                recordListener.onFail(AsleepErrorCode.ERR_AUDIO, "Unsupported audio format")
                DatadogLogger.addLog(
                    DatadogLogger.LogLevel.E,
                    "audio",
                    "fail audio format"
                )
                return null
            }
        }
        return audioRecord
    }

    @SuppressLint("MissingPermission")
    private fun createAudioRecordInstance(): AudioRecord? {
        // Applies to whichever thread calls this; in both startRecording variants, that same
        // thread then runs the read loop.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)

        // Configurations are tried in a fixed order, float before 16-bit and 16000 Hz before 44100
        // Hz, all mono, and the first one that initializes is kept.
        var audioRecord: AudioRecord? = tryCreateAudioRecord(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT
        )

        if (audioRecord == null) {
            // Fall back to 16-bit PCM
            audioRecord = tryCreateAudioRecord(
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
        }
        if (audioRecord == null) {
            // Fall back to 44100 Hz sampling rate
            audioRecord = tryCreateAudioRecord(
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT
            )
        }
        if (audioRecord == null) {
            // Fall back to 44100 Hz sampling rate with 16-bit PCM
            audioRecord = tryCreateAudioRecord(
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
        }

        return audioRecord
    }

    @SuppressLint("MissingPermission")
    private fun tryCreateAudioRecord(
        sampleRate: Int,
        channelMask: Int,
        audioFormat: Int
    ): AudioRecord? {
        // Parameters are stored before construction so that bufferSize matches this attempt; a
        // failed attempt leaves them in place until the next one overwrites them.
        setAudioRecordParameter(sampleRate, channelMask, audioFormat)
        // Below Android 11 the plain constructor is used, which has no privacy-sensitive option;
        // from Android 11 the Builder applies privacySensitive.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val record: AudioRecord = try {
                AudioRecord(
                    AUDIO_SOURCE,
                    SAMPLING_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    bufferSize
                )
            } catch (e: IllegalArgumentException) {
                errorLog("createAudioRecordInstance", e)
                return null
            }
            // A constructed but uninitialized recorder is released before null is returned, so its
            // native resources are freed.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                return null
            }
            record
        } else {
            val record: AudioRecord = try {
                AudioRecord.Builder().setAudioSource(AUDIO_SOURCE).setAudioFormat(
                    AudioFormat.Builder().setSampleRate(SAMPLING_RATE).setChannelMask(
                        CHANNEL_CONFIG
                    ).setEncoding(AUDIO_FORMAT).build()
                ).setBufferSizeInBytes(bufferSize).setPrivacySensitive(privacySensitive).build()
            } catch (e: IllegalArgumentException) {
                errorLog("createAudioRecordInstance", e)
                return null
            } catch (e: UnsupportedOperationException) {
                // The device does not capture in this format; the next one is tried.
                errorLog("createAudioRecordInstance", e)
                return null
            }
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                return null
            }
            record
        }
    }

    /**
     * Opens, starts and at once stops a recorder to probe whether the microphone can capture.
     * Returns true only if the recording state reached RECORDSTATE_RECORDING, and releases the
     * instance on every path.
     */
    fun checkRecording(): Boolean {
        infoLog("Recorder: check recording")
        val checkAudioRecord = createAudioRecord()
        checkAudioRecord?.startRecording()
        val state = checkAudioRecord != null && checkAudioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING
        checkAudioRecord?.let {
            try {
                // stop can throw IllegalStateException when the record never started; the
                // exception is logged so that release below still runs.
                checkAudioRecord.stop()
            } catch (e: IllegalStateException) {
                errorLog("checkRecording", e)
                DatadogLogger.addLog(
                    DatadogLogger.LogLevel.E,
                    "check recording",
                    "${e.localizedMessage}"
                )
            }
        }
        checkAudioRecord?.release()
        return state
    }

    /**
     * Returns immediately; creation and the blocking read loop run on a new thread until
     * stopRecording.
     */
    fun startRecording() {
        infoLog("Recorder: request start")
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "audio", "start recording")
        Thread {
            recordStopped = false

            createAudioRecord()?.let { recordStart(it) }
        }.start()
    }

    /**
     * Runs creation and the read loop on the calling thread, so it blocks until recordStopped is
     * set or a read fails.
     */
    fun startRecording(generateFileListener: RecorderMarker) {
        recordStopped = false

        createAudioRecord()?.let { recordStart(it) }
    }


    /**
     * silenceFlag remembers whether silence was last reported, so the silenced and unsilenced
     * events fire only on transitions; threadIndex numbers each worker from 0.
     */
    private fun recordStart(recorder: AudioRecord) {
        var buffersNeedProcess = false
        var threadIndex = 0
        var silenceFlag = 0
        // New buffers are allocated for each session and buffersSwapped is reset, so recording
        // always starts in the First buffer at position 0.
        initAudioDataTypeBuffers()
        recorder.startRecording()
        // A recorder that did not start produces ERR_AUDIO here, and the loop is never entered.
        if (recorder.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
            recordListener.onFail(AsleepErrorCode.ERR_AUDIO, "Recording is not started")
            DatadogLogger.addLog(
                DatadogLogger.LogLevel.E,
                "audio",
                "fail recording start"
            )
            return
        }

        // The first read is discarded
        readAudioData2tmpRecordBuffer(recorder)
        while (!recordStopped) {
            val readSize = readAudioData2tmpRecordBuffer(recorder)
            // A negative count is an error code: the recorder was released or the device failed.
            if (readSize < 0) break

            // The scratch array of the chosen encoding is scanned for silence.
            val samples: List<Number> =
                if (AUDIO_FORMAT == AudioFormat.ENCODING_PCM_FLOAT) tmpRecordBufferFloat.asList() else tmpRecordBufferShort.asList()
            // A read counts as silent only if every sample is exactly zero: the loop skips zeros
            // and breaks at the first nonzero value. Silence is reported once, when the last index
            // is reached while not yet flagged; the first nonzero sample after that reports
            // unsilenced and clears the flag.
            for ((index, audio) in samples.withIndex()) {
                if (audio.toFloat() == 0.0f) {
                    if (index == samples.size - 1 && silenceFlag == 0) {
                        silenceFlag = 1
                        recordListener.onFail(AsleepErrorCode.ERR_AUDIO_SILENCED, "The recorded " +
                            "sound is silence.")
                        DatadogLogger.addLog(DatadogLogger.LogLevel.W, "audio",
                            "silenced")
                    }
                    continue
                }
                if (silenceFlag != 0) {
                    silenceFlag = 0
                    recordListener.onFail(AsleepErrorCode.ERR_AUDIO_UNSILENCED, "The recorded sound is unsilence."
                                          )
                    DatadogLogger.addLog(DatadogLogger.LogLevel.W, "audio",
                        "unsilenced")
                }
                break
            }

            // Example with 16000-sample reads and a 480000 buffer: reads 1 to 30 fill it to
            // exactly 480000, since equality still fits. Read 31 takes the else branch with a
            // remainder of 0, so all 16000 samples go into the freshly cleared other buffer.
            if (checkRecordingBufferHasSpace(readSize)) {
                // Condition : The remaining size of recording buffer large than read size.
                try {
                    // Space was checked just before, so an overflow here is swallowed rather than
                    // stopping the loop.
                    putAudioData2RecordingBuffer(0, readSize)
                } catch (ignore: BufferOverflowException) {
                }
            } else {
                // Condition : The read data does not fit in the remaining space of the recording buffer.

                val bufferRemainSize = getRecordingBufferRemainSize()
                val secondStartIdx = 0

                putAudioData2RecordingBuffer(0, bufferRemainSize)
                // Put remain audio data on recording buffer. (start index = 0, until buffer has full)
                switchBuffer()
                // Switch buffer. Target of recording on next buffer.
                clearRecordingBuffer()
                // Clear buffer to make sure it can write audio data

                // Add remain audio data on next buffer.
                putAudioData2RecordingBuffer(secondStartIdx + bufferRemainSize, readSize - bufferRemainSize)
                // Set only after a swap, so a worker starts once per filled buffer, not once per
                // read.
                buffersNeedProcess = true
            }

            if (buffersNeedProcess) {
                recordingThread =
                    Thread(
                        if (AUDIO_FORMAT == AudioFormat.ENCODING_PCM_FLOAT) {
                            // The worker gets the buffer that switchBuffer just made the
                            // processing one, holding the full 30 seconds, while the loop keeps
                            // writing into the other buffer.
                            PreprocessingAudio(
                                storagePath,
                                processingFloatBuffer!!,
                                threadIndex++,
                                recorder,
                                fileQueue,
                                recordListener
                            )
                        } else {
                            PreprocessingAudio(
                                storagePath,
                                processingShortBuffer!!,
                                threadIndex++,
                                recorder,
                                fileQueue,
                                recordListener
                            )
                        }
                    )

                recordingThread?.start()
                buffersNeedProcess = false
            }
        }

        // After the loop ends, only the most recent worker is interrupted, and only if it is still
        // running.
        if (recordingThread != null) {
            if (recordingThread!!.isAlive) {
                recordingThread!!.interrupt()
            }
        }
    }

    /**
     * Sets the flag first and then stops and releases the recorder, so a blocked read in
     * recordStart returns and the loop exits on the flag or on a negative count.
     */
    fun stopRecording() {
        infoLog("Recorder: request stop")
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "audio", "stop recording")
        setRecordStopped()
        if (audioRecord != null) {
            recordRelease(audioRecord)
        }
    }

    fun setRecordStopped() {
        recordStopped = true
    }

    fun setPrivacySensitive(privacySensitive: Boolean) {
        this.privacySensitive = privacySensitive
    }

    /**
     * A failure in stop is logged and release still runs, so native resources are freed even if
     * the recorder never started.
     */
    private fun recordRelease(mAudioRecord: AudioRecord?) {
        if (mAudioRecord == null) return
        try {
            mAudioRecord.stop()
        } catch (e: IllegalStateException) {
            errorLog("recordRelease", e)
            DatadogLogger.addLog(
                DatadogLogger.LogLevel.E,
                "stop recording",
                "${e.localizedMessage}"
            )
        }
        mAudioRecord.release()
    }

    //region Hidden Methods
    private fun clearRecordingBuffer() {
        // clear resets position to 0 and limit to capacity without erasing data; later puts
        // overwrite the old samples.
        when (AUDIO_FORMAT) {
            AudioFormat.ENCODING_PCM_FLOAT -> recordingFloatBuffer!!.clear()
            AudioFormat.ENCODING_PCM_16BIT -> recordingShortBuffer!!.clear()
            else -> assert(false)
        }
    }

    /**
     * Only references are exchanged and no samples are copied; starting from true, the first call
     * moves recording to Second and processing to First.
     */
    private fun switchBuffer() {
        buffersSwapped = !buffersSwapped
        if (AUDIO_FORMAT == AudioFormat.ENCODING_PCM_FLOAT) {
            recordingFloatBuffer = if (buffersSwapped) floatBufferFirst else floatBufferSecond
            processingFloatBuffer = if (buffersSwapped) floatBufferSecond else floatBufferFirst
        } else if (AUDIO_FORMAT == AudioFormat.ENCODING_PCM_16BIT) {
            recordingShortBuffer = if (buffersSwapped) shortBufferFirst else shortBufferSecond
            processingShortBuffer = if (buffersSwapped) shortBufferSecond else shortBufferFirst
        }
    }

    /**
     * Free slots left before the limit; right after clear this equals the full capacity.
     */
    private fun getRecordingBufferRemainSize(): Int {
        return when (AUDIO_FORMAT) {
            AudioFormat.ENCODING_PCM_FLOAT -> recordingFloatBuffer!!.limit() - recordingFloatBuffer!!.position()
            AudioFormat.ENCODING_PCM_16BIT -> recordingShortBuffer!!.limit() - recordingShortBuffer!!.position()
            else -> 0
        }
    }
    /**
     * Copies length samples from the scratch array, starting at offset, into the recording buffer
     * and advances its position; a relative put throws BufferOverflowException if length exceeds
     * the remaining space.
     */
    private fun putAudioData2RecordingBuffer(offset: Int, length: Int) {
        when (AUDIO_FORMAT) {
            AudioFormat.ENCODING_PCM_FLOAT -> recordingFloatBuffer!!.put(
                tmpRecordBufferFloat, offset,
                length
            )
            AudioFormat.ENCODING_PCM_16BIT -> recordingShortBuffer!!.put(
                tmpRecordBufferShort, offset,
                length
            )
        }
    }

    /**
     * Returns false when the read would pass the limit, which sends recordStart into the
     * split-and-swap branch; any other encoding also returns false.
     */
    private fun checkRecordingBufferHasSpace(readSize: Int): Boolean {
        if (AUDIO_FORMAT == AudioFormat.ENCODING_PCM_FLOAT) {
            if (recordingFloatBuffer!!.position() + readSize > recordingFloatBuffer!!.limit()) return false
        } else if (AUDIO_FORMAT == AudioFormat.ENCODING_PCM_16BIT) {
            if (recordingShortBuffer!!.position() + readSize > recordingShortBuffer!!.limit()) return false
        } else {
            return false
        }
        return true
    }

    /**
     * Blocks until bufferSize samples arrive and returns the count read or a negative AudioRecord
     * error code; an unknown encoding returns 0.
     */
    private fun readAudioData2tmpRecordBuffer(mAudioRecord: AudioRecord): Int {
        return when (AUDIO_FORMAT) {
            AudioFormat.ENCODING_PCM_FLOAT -> mAudioRecord.read(tmpRecordBufferFloat, 0, bufferSize, AudioRecord.READ_BLOCKING)
            AudioFormat.ENCODING_PCM_16BIT -> mAudioRecord.read(tmpRecordBufferShort, 0, bufferSize, AudioRecord.READ_BLOCKING)
            else -> 0
        }
    }

    /**
     * Both buffers get the same size, e.g. 480000 floats, about 1.9 MB each, at 16000 Hz mono.
     */
    private fun initAudioDataTypeBuffers() {
        buffersSwapped = true
        if (AUDIO_FORMAT == AudioFormat.ENCODING_PCM_FLOAT) {
            floatBufferFirst = if (CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_STEREO) {
                FloatBuffer.allocate(bufferCapacity * 2)
            } else {
                FloatBuffer.allocate(bufferCapacity)
            }
            floatBufferSecond = if (CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_STEREO) {
                FloatBuffer.allocate(bufferCapacity * 2)
            } else {
                FloatBuffer.allocate(bufferCapacity)
            }
            recordingFloatBuffer = floatBufferFirst
            processingFloatBuffer = floatBufferSecond
        } else if (AUDIO_FORMAT == AudioFormat.ENCODING_PCM_16BIT) {
            shortBufferFirst = if (CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_STEREO) {
                ShortBuffer.allocate(bufferCapacity * 2)
            } else {
                ShortBuffer.allocate(bufferCapacity)
            }
            shortBufferSecond = if (CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_STEREO) {
                ShortBuffer.allocate(bufferCapacity * 2)
            } else {
                ShortBuffer.allocate(bufferCapacity)
            }
            recordingShortBuffer = shortBufferFirst
            processingShortBuffer = shortBufferSecond
        } else {
            assert(false)
        }
    }

    private fun setAudioRecordParameter(
        sampleRate: Int,
        channelConfig: Int,
        audioFormat: Int
    ) {
        SAMPLING_RATE = sampleRate
        CHANNEL_CONFIG = channelConfig
        AUDIO_FORMAT = audioFormat
        // getMinBufferSize can return a negative error value; the max with SAMPLING_RATE then
        // keeps the size at the rate, e.g. 16000 for 16000 Hz mono, or 32000 for stereo.
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

        bufferSize = if (CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_STEREO) {
            max(minBufferSize, SAMPLING_RATE) * 2
        } else {
            max(minBufferSize, SAMPLING_RATE)
        }
        // 30 seconds of samples per buffer
        bufferCapacity = SAMPLING_RATE * 30
    }
//    endregion

    val AUDIO_SOURCE: Int
        get() = MediaRecorder.AudioSource.MIC
}
