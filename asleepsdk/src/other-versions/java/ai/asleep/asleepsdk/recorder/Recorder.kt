/*
 * Captures microphone audio on a background thread and hands fixed-size chunks of it to
 * PreprocessingAudio worker threads. startRecording launches runRecording, which asks
 * createAudioRecord to try four rate and encoding combinations through tryCreateAudioRecord. The
 * last attempt leaves sampleRate, audioEncoding and the buffer sizes in shared fields that every
 * later branch reads. Each blocking read lands in a temporary array, is checked for all-zero
 * silence, then is copied into whichever of two buffers is active; when that buffer fills, the two
 * swap and a new worker gets the full one. stopRecording sets a volatile flag and stops and
 * releases the recorder, which ends the read loop, while failures and silence changes reach the
 * caller through RecordListener.onFail.
 */
package ai.asleep.asleepsdk.recorder

import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.util.EventTracker
import ai.asleep.asleepsdk.util.LogLevel
import ai.asleep.asleepsdk.util.Logger
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.annotation.Keep
import java.nio.BufferOverflowException
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.max

/**
 * storagePath and recordListener are passed unchanged to every PreprocessingAudio worker;
 * recordListener also receives every onFail report made here.
 */
class Recorder(private val storagePath: String, private val recordListener: RecordListener) {
    /**
     * These three start at zero and are overwritten by each tryCreateAudioRecord attempt, so after
     * createAudioRecord they describe the last format tried, whether or not it succeeded.
     */
    private var sampleRate = 0
    private var channelMask = 0
    private var audioEncoding = 0

    private val audioSource = MediaRecorder.AudioSource.MIC
    /**
     * Used both as the AudioRecord buffer size and as the element length of the temporary arrays
     * and of each read request.
     */
    private var bufferSizeInBytes = 0
    /**
     * Only the array matching audioEncoding is initialized by createAudioRecord; reading the other
     * one throws UninitializedPropertyAccessException.
     */
    private lateinit var tmpRecordBufferShort: ShortArray
    private lateinit var tmpRecordBufferFloat: FloatArray

    /**
     * Together with sampleRate this sizes each buffer of the pair; the assert in createAudioRecord
     * requires it to be a multiple of windowUnitMs.
     */
    private val windowMs = 30
    private val windowUnitMs = 30
    /**
     * Set to sampleRate * windowMs, e.g. 16000 * 30 = 480000 elements per buffer for mono input.
     */
    private var bufferSamples = 0

    /**
     * 这里也是双缓冲区的设计
     *
     */
    private var shortBufferFirst: ShortBuffer? = null
    private var shortBufferSecond: ShortBuffer? = null
    /**
     * Reads are copied into the active buffer, while the inactive one is the full buffer last
     * handed to a worker; they trade places each time the active one fills. Only the float or the
     * short pair is allocated, matching audioEncoding, and the other pair stays null.
     */
    private var activeShortBuffer: ShortBuffer? = null
    private var inactiveShortBuffer: ShortBuffer? = null
    private var floatBufferFirst: FloatBuffer? = null
    private var floatBufferSecond: FloatBuffer? = null
    private var activeFloatBuffer: FloatBuffer? = null
    private var inactiveFloatBuffer: FloatBuffer? = null

    /**
     * Reset to true at the start of each run and flipped at each swap.
     */
    private var useFirstBuffer = true
    /**
     * Written by the thread that calls stopRecording and read by the recording thread's loop, so
     * the write has to be visible across threads.
     */
    @Volatile
    private var stopRequested = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null

    private var processor: AudioProcessor? = null
    /**
     * Applied only through AudioRecord.Builder on API 30 and above; the older constructor path has
     * no such setting.
     */
    private var isPrivacySensitive = true  //是否开启隐私模式

    fun createAudioRecord(): AudioRecord? {
        assert(windowMs % windowUnitMs == 0)
        // Raises the priority of whichever thread calls this: the recording thread from
        // runRecording, or the caller's thread from checkRecording.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        var audioData: AudioRecord? = null
        // Order of preference is 16000 Hz float, 16000 Hz 16-bit, 44100 Hz float, then 44100 Hz
        // 16-bit; the first instance that initializes is kept.
        audioData = tryCreateAudioRecord(16000, AudioFormat.ENCODING_PCM_FLOAT)
        if (audioData == null)
            audioData = tryCreateAudioRecord(16000, AudioFormat.ENCODING_PCM_16BIT)
        if (audioData == null)
            audioData = tryCreateAudioRecord(44100, AudioFormat.ENCODING_PCM_FLOAT)
        if (audioData == null)
            audioData = tryCreateAudioRecord(44100, AudioFormat.ENCODING_PCM_16BIT)
        // The field is set even when every attempt failed, so it holds null in that case.
        audioRecord = audioData
        if (audioData == null) {
            recordListener.onFail(AsleepErrorCode.ERR_AUDIO, "Failed to initialize audio")
            EventTracker.log(LogLevel.E, "audio", "fail initialize audio")
            return audioData
        }
        // The temporary array is typed and sized from the successful attempt, e.g.
        // FloatArray(16000) for 16000 Hz float when the platform minimum is below 16000.
        if (audioEncoding == AudioFormat.ENCODING_PCM_FLOAT)
            tmpRecordBufferFloat = FloatArray(bufferSizeInBytes)
        else if (audioEncoding == AudioFormat.ENCODING_PCM_16BIT)
            tmpRecordBufferShort = ShortArray(bufferSizeInBytes)
        else {
            recordListener.onFail(AsleepErrorCode.ERR_AUDIO, "Unsupported audio format")
            EventTracker.log(LogLevel.E, "audio", "fail audio format")
            return null
        }
        return audioData
    }

    /**
     * 读取声音的时候，是循环读取的
     *
     */
    private fun runRecording() {
        // Reset for each run, so the loop below ends only on a stop set after this point or on a
        // failed read.
        stopRequested = false
        val audioRecord = createAudioRecord() ?: return
        // The buffers are reallocated below on every run, so no samples carry over from an earlier
        // run.
        useFirstBuffer = true
        // silenced remembers the last reported state so each change is reported once, not once per
        // chunk; threadIdx numbers the workers from 0 in the order the buffers fill.
        var silenced = false
        var needPreprocessing = false
        var threadIdx = 0
        if (audioEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
            floatBufferFirst = if (channelMask == AudioFormat.CHANNEL_IN_STEREO) FloatBuffer.allocate(2 * bufferSamples) else FloatBuffer.allocate(bufferSamples)
            floatBufferSecond = if (channelMask == AudioFormat.CHANNEL_IN_STEREO) FloatBuffer.allocate(2 * bufferSamples) else FloatBuffer.allocate(bufferSamples)
            activeFloatBuffer = floatBufferFirst
            inactiveFloatBuffer = floatBufferSecond
        } else if (audioEncoding == AudioFormat.ENCODING_PCM_16BIT){
            shortBufferFirst = if (channelMask == AudioFormat.CHANNEL_IN_STEREO) ShortBuffer.allocate(2 * bufferSamples) else ShortBuffer.allocate(bufferSamples)
            shortBufferSecond = if (channelMask == AudioFormat.CHANNEL_IN_STEREO) ShortBuffer.allocate(2 * bufferSamples) else ShortBuffer.allocate(bufferSamples)
            activeShortBuffer = shortBufferFirst
            inactiveShortBuffer = shortBufferSecond
        }else {
            assert(false)
        }
        audioRecord.startRecording()

        // The state is read back after the start call; if capture did not begin, the thread ends
        // here before any read.
        if (audioRecord.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
            recordListener.onFail(AsleepErrorCode.ERR_AUDIO, "Recording is not started")
            EventTracker.log(LogLevel.E, "audio", "fail recording start")
            return
        }

        // disregard first frame
        if (audioEncoding == AudioFormat.ENCODING_PCM_FLOAT)
            // This blocking read only advances past the first chunk; the first loop read
            // overwrites the same array, so none of it reaches the buffers.
            audioRecord.read(tmpRecordBufferFloat, 0, bufferSizeInBytes, AudioRecord.READ_BLOCKING)
        else if (audioEncoding == AudioFormat.ENCODING_PCM_16BIT)
            audioRecord.read(tmpRecordBufferShort, 0, bufferSizeInBytes, AudioRecord.READ_BLOCKING)

        /**
         *
         * 开始循环读取声音流
         */
        while(!stopRequested) {
            // The array overloads of read return how many samples were stored, which can be fewer
            // than bufferSizeInBytes; that count drives the buffer writes below.
            val numBytes = if (audioEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                audioRecord.read(tmpRecordBufferFloat, 0, bufferSizeInBytes, AudioRecord.READ_BLOCKING)
            } else if (audioEncoding == AudioFormat.ENCODING_PCM_16BIT) {
                audioRecord.read(tmpRecordBufferShort, 0, bufferSizeInBytes, AudioRecord.READ_BLOCKING)
            }else{
                0
            }
            // A negative count is an error code: the recorder was released or the device failed.
            if (numBytes < 0) break

            // check if silence
            var idx = 0
            // A chunk counts as silent only if every sample is exactly zero; the first nonzero
            // sample ends the scan. The temporary array of the chosen encoding is scanned.
            val samples: List<Number> =
                if (audioEncoding == AudioFormat.ENCODING_PCM_FLOAT) tmpRecordBufferFloat.asList() else tmpRecordBufferShort.asList()
            // Example: if every sample is 0, the loop reaches the last index with silenced false,
            // sets it and reports ERR_AUDIO_SILENCED; a later chunk with any nonzero sample, while
            // silenced is true, reports ERR_AUDIO_UNSILENCED and clears it. Chunks that keep the
            // same state report nothing.
            for (tmp in samples) {
                if (tmp.toFloat() != 0f) {
                    if (silenced) {
                        recordListener.onFail(AsleepErrorCode.ERR_AUDIO_UNSILENCED, "The recorded sound is unsilence.")
                        EventTracker.log(LogLevel.W, "audio", "unsilenced")
                        silenced = false
                    }
                    break
                }
                if (idx == samples.size - 1 && !silenced) {
                    silenced = true
                    recordListener.onFail(AsleepErrorCode.ERR_AUDIO_SILENCED, "The recorded sound is silence.")
                    EventTracker.log(LogLevel.W, "audio", "silenced")
                }
                idx++
            }
            /**
             * 这里比较这个窗口中的采样
             */

            val canWriteToActive = if(audioEncoding == AudioFormat.ENCODING_PCM_FLOAT){
                // limit equals capacity here because the buffers are only ever allocated or
                // cleared, so this asks whether the whole chunk fits in the remaining space.
                activeFloatBuffer!!.position() + numBytes <= activeFloatBuffer!!.limit()
            }else if(audioEncoding == AudioFormat.ENCODING_PCM_16BIT){
                activeShortBuffer!!.position() + numBytes <= activeShortBuffer!!.limit()
            }else{
                false
            }
            /**
             * 这里面主要还是采纳双缓冲区的设计
             *
             */
            if (canWriteToActive) {
                try {
                    writeToBuffer(0, numBytes)
                } catch (exception: BufferOverflowException) {
                    // the overflowing chunk is dropped
                }
            }
            else {
                // Worked case with 480000-element buffers: position 470000 and a 16000-sample read
                // give 486000 > 480000, so firstPartSize is 10000. Those samples fill the old
                // buffer, and the other 6000, taken from offset 10000 of the temporary array,
                // start the new one.
                val firstPartSize = if(audioEncoding == AudioFormat.ENCODING_PCM_FLOAT){
                    activeFloatBuffer!!.limit() - activeFloatBuffer!!.position()
                }else if(audioEncoding == AudioFormat.ENCODING_PCM_16BIT){
                    activeShortBuffer!!.limit() - activeShortBuffer!!.position()
                }else{
                    0
                }
                /**
                 *
                 * 第一个buffer满了，需要进行预处理
                 */
                writeToBuffer(0, firstPartSize)
                // Buffer is full.
                // Switch to the other buffer and reset the new active buffer.
                // Launch a preprocessing thread to copy the full one to the input buffer.
                useFirstBuffer = !useFirstBuffer
                if(audioEncoding == AudioFormat.ENCODING_PCM_FLOAT){
                    activeFloatBuffer = if(useFirstBuffer) floatBufferFirst else floatBufferSecond
                    inactiveFloatBuffer = if(useFirstBuffer) floatBufferSecond else floatBufferFirst
                }else if(audioEncoding == AudioFormat.ENCODING_PCM_16BIT){
                    activeShortBuffer = if(useFirstBuffer) shortBufferFirst else shortBufferSecond
                    inactiveShortBuffer = if(useFirstBuffer) shortBufferSecond else shortBufferFirst
                }
                // Clearing only the new active buffer sets its position back to 0 for the leftover
                // samples; the full buffer, now inactive, keeps its contents for the worker.
                if(audioEncoding == AudioFormat.ENCODING_PCM_FLOAT){
                    activeFloatBuffer!!.clear()
                }else if(audioEncoding == AudioFormat.ENCODING_PCM_16BIT){
                    activeShortBuffer!!.clear()
                }else {
                    assert(false)
                }
                writeToBuffer(firstPartSize, numBytes - firstPartSize)
                needPreprocessing = true
            }
            if (needPreprocessing) {
                // One worker is started per filled buffer and is given the inactive buffer object
                // itself; that same object becomes active and is cleared again at the next swap.
                val preprocessingAudio = if(audioEncoding == AudioFormat.ENCODING_PCM_FLOAT){
                    PreprocessingAudio(storagePath, inactiveFloatBuffer!!, threadIdx, audioRecord, processor, recordListener)
                }else{
                    PreprocessingAudio(storagePath, inactiveShortBuffer!!, threadIdx, audioRecord, processor, recordListener)
                }
                val recordingThread = Thread(preprocessingAudio)
                threadIdx++
                this.recordingThread = recordingThread
                recordingThread.start()
                needPreprocessing = false
            }
        } // end while loop
        // Only that latest worker is interrupted, and only if still running; the early returns
        // above skip this step.
        recordingThread?.apply {
            if (isAlive)
                interrupt() // interrupt it
        }
    }

    /**
     * 写到buffer
     * @param start
     * @param count
     */
    private fun writeToBuffer(start: Int, count: Int) {
        // put throws BufferOverflowException when count exceeds the active buffer's remaining
        // space; only the first call site in runRecording catches it.
        if (audioEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
            activeFloatBuffer!!.put(tmpRecordBufferFloat, start, count)
        }else if(audioEncoding == AudioFormat.ENCODING_PCM_16BIT){
            activeShortBuffer!!.put(tmpRecordBufferShort, start, count)
        }
    }

    fun checkRecording(): Boolean {
        Logger.e("Recorder: check recording", null)
        var result = false
        // This builds a separate probe instance, starts it to test access, and always stops and
        // releases it before returning. createAudioRecord stores the probe in the audioRecord
        // field, so the recording's own instance is put back afterwards for stopRecording.
        val recordingAudioRecord = this.audioRecord
        // Going through createAudioRecord also reassigns sampleRate, audioEncoding, the buffer
        // sizes and the temporary array, and reports onFail when all four formats fail.
        val audioRecord = createAudioRecord()
        audioRecord?.startRecording()
        // result is true only when a probe was created and reported RECORDSTATE_RECORDING after
        // its start call.
        if (audioRecord != null && audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING)
            result = true
        try {
            audioRecord?.stop()
        } catch (e: IllegalStateException) {
            Logger.c("checkRecording", e)
            EventTracker.log(LogLevel.E, "check recording", e.localizedMessage.toString())
        }
        audioRecord?.release()
        this.audioRecord = recordingAudioRecord
        return result
    }

    private fun tryCreateAudioRecord(sampleRate: Int, audioEncoding: Int): AudioRecord? {
        this.sampleRate = sampleRate
        channelMask = AudioFormat.CHANNEL_IN_MONO
        this.audioEncoding = audioEncoding
        // Taking the max against sampleRate keeps the size at least sampleRate even when
        // getMinBufferSize returns a negative error code, e.g. 44100 for the 44100 Hz attempts.
        val bufSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, audioEncoding)
        // channelMask is set to mono just above, so the else branch is the one that runs here.
        bufferSizeInBytes = if (channelMask == AudioFormat.CHANNEL_IN_STEREO) {
            val minBufferSize = max(bufSize, this.sampleRate * 1)
            minBufferSize * 2
        } else {
            max(bufSize, this.sampleRate * 1)
        }
        bufferSamples = this.sampleRate * windowMs
        var audioRecord: AudioRecord? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            audioRecord = try {
                val builder = AudioRecord.Builder()
                    .setAudioSource(audioSource)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelMask)
                            .setEncoding(audioEncoding)
                            .build()
                    )
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .setPrivacySensitive(isPrivacySensitive)
                builder.build()
            } catch (e: IllegalArgumentException) {
                Logger.c("createAudioRecordInstance", e)
                null
            } catch (e: UnsupportedOperationException) {
                // The device does not capture in this format; the next one is tried.
                Logger.c("createAudioRecordInstance", e)
                null
            }
            // A null left by a caught exception also fails this check, so both a throw and an
            // uninitialized instance return null.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord?.release()
                return null
            }
        } else {
            try {
                audioRecord = AudioRecord(
                    audioSource,
                    this.sampleRate,
                    channelMask,
                    this.audioEncoding,
                    bufferSizeInBytes
                )
                // An instance that constructs but does not initialize is released; a caught
                // IllegalArgumentException leaves audioRecord null, so either way null goes back
                // to createAudioRecord, which tries the next format.
                if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release()
                    audioRecord = null
                }
            } catch (e: IllegalArgumentException) {
                Logger.c("createAudioRecordInstance", e)
            }
        }
        return audioRecord
    }

    @Keep
    fun startRecording(){
        Logger.e("Recorder: request start", null)
        EventTracker.log(LogLevel.I, "audio", "start recording")
        // Returns at once; all setup and capture happen on the new thread, so failures arrive only
        // through recordListener.onFail.
        Thread { this.runRecording() }.start()
    }

    @Keep
    fun stopRecording(){
        Logger.e("Recorder: request stop", null)
        EventTracker.log(LogLevel.I, "audio", "stop recording")
        // The flag is set before stop and release, so the loop sees it once its blocked read
        // returns.
        stopRequested = true
        audioRecord?.apply {
            try {
                // stop throws IllegalStateException when the instance is not initialized; release
                // still runs after the catch.
                stop()
            } catch (e: IllegalStateException) {
                Logger.c("recordRelease", e)
                EventTracker.log(LogLevel.E, "stop recording", e.localizedMessage.toString())
            }
            release()
        }
    }

    @Keep
    interface RecordListener{
        fun onRecord(seqNum: Int, fileName: String)
        fun onFail(errorCode: Int, detail: String)
    }

    @Keep
    interface GenerateFileListener{
        fun onGenerated(sequence: Int)
    }
}
