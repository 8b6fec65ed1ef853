/*
 * Turns one buffered chunk of recorded audio into a mel spectrogram and passes it on. The
 * constructor copies the buffer's samples into a float array, scaling 16-bit samples into [-1, 1).
 * It also fixes the output path and asks native code for the expected mel shape; the companion
 * object loads the native libraries first. run() uses that prepared state: it reduces stereo data,
 * gets the mel from native code and writes it as an NPY file. It then feeds the mel to on-device
 * analysis when that is available, queues the file path and notifies the listener on the main
 * thread.
 */
package ai.asleep.asleepsdk.recorder

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.AsleepSdk.OdaStatus
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * Handle recorded sound for analysis.
 *
 *  1. Converts a per-epoch audio to melspectrogram
 *
 **/
internal class PreprocessingAudio<T>(
    storagePath: String,
    private val audioBuffer: T,
    private val fileSeq: Int,
    inputAudioRecord: AudioRecord,
    private val fileQueue: FileQueue?,
    recordListener: RecordListener
) : Runnable {
    /**
     * Built as storagePath + "/" + fileSeq + "_epoch.mel", e.g. "/data/rec" and 7 give
     * "/data/rec/7_epoch.mel"; the bytes written there use the NPY layout.
     */
    private val outputPath: String

    var recordListener = recordListener

    val inputAudioFileSeq: Int
        get() = this.fileSeq

    private lateinit var dataArrayBeforePreprocessing: FloatArray

    private lateinit var melspectrogram: FloatArray

    private val channelCount: Int

    /**
     * Expected mel shape from native code as [rows, cols]; run() rejects any result whose length
     * is not rows * cols, and the NPY header reuses both values.
     */
    private val melSize: IntArray

    private external fun getMelspectrogramFromJNI(
        inputAudio: FloatArray
    ): FloatArray
    private external fun getMelSizeFromJNI(): IntArray

    init {
        val samplingRate = inputAudioRecord.sampleRate
        // Samples in one 30-second epoch
        val epochSize = samplingRate * 30
        // Only CHANNEL_IN_STEREO counts as two channels; every other configuration is treated as
        // mono.
        this.channelCount = when (inputAudioRecord.channelConfiguration) {
            android.media.AudioFormat.CHANNEL_IN_STEREO -> 2
            else -> 1
        }
        when(audioBuffer) {
            is ShortBuffer -> {
                // Checks that the number of written samples is a whole multiple of the sampling
                // rate.
                assert((audioBuffer.position() % samplingRate) == 0)
                val epochLength = (audioBuffer.position() / epochSize)
                val shortArray = ShortArray(audioBuffer.position())
                // flip() sets limit to the written count and position to 0 so get() reads from the
                // start; the second flip() leaves position at 0 and limit at that count.
                audioBuffer.flip()
                audioBuffer.get(shortArray, 0, shortArray.size)
                audioBuffer.flip()
                dataArrayBeforePreprocessing = shortArray2floatArrayWithNormalization(shortArray)
            }
            is FloatBuffer -> {
                assert((audioBuffer.position() % samplingRate) == 0)
                val epochLength = (audioBuffer.position() / epochSize)
                dataArrayBeforePreprocessing = FloatArray(audioBuffer.position())
                audioBuffer.flip()
                audioBuffer.get(dataArrayBeforePreprocessing, 0, dataArrayBeforePreprocessing.size)
                audioBuffer.flip()
            }
            else -> {
                assert(false)
            }
        }

        val audioFormat = inputAudioRecord.audioFormat

        // Output file name
        this.outputPath = storagePath + "/" +
                this.fileSeq + "_epoch" + ".mel"

        melSize = getMelSizeFromJNI()
    }

    /**
     * Normalizing the audio data into range [-1, 1).
     */
    private fun shortArray2floatArrayWithNormalization(shortArray: ShortArray): FloatArray{
        // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997, so results stay in
        // [-1, 1).
        return FloatArray(shortArray.size) { index ->
            shortArray[index] / 32768f
        }
    }
    private fun floatArray2ShortArray(floatArray: FloatArray): ShortArray{
        return ShortArray(floatArray.size) { index ->
            (floatArray[index]*32768f).toInt().toShort()
        }
    }

    /**
     * Copy entire file at sourcePath into destinationPath.
     * @property sourcePath source path to be copied.
     * @property destinationPath destination path to save.
     *
     */
    private fun copyFile(sourcePath: String, destinationPath: String) {
        val destinationFile = File(destinationPath)
        if (destinationFile.exists()) {
            destinationFile.delete()
        }
        try {
            val src: InputStream = FileInputStream(sourcePath)
            val dst: OutputStream = FileOutputStream(destinationPath)
            val buf = ByteArray(1024)
            var len: Int
            while (src.read(buf).also { len = it } > 0) {
                dst.write(buf, 0, len)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     *
     * Write melspectrogram data(float) to npy file.
     *
     * @property melspectrogram1D flattened melspectrogram data of size melSize[0] * melSize[1]
     * @property destinationPath destination path to save.
     *
     */
    private fun writeNpyFile(melspectrogram1D: FloatArray, destinationPath: String) {

        val npyHeader =
            "{'descr': '<f4', 'fortran_order': False, 'shape': (${this.melSize[0]},${this.melSize[1]}, )}"

        val headerLength = npyHeader.length

        // Magic (6 bytes), version (2) and length field (2) take 10 bytes, so padding brings the
        // whole header to a multiple of 16; e.g. a 66-character dict gives 76 % 16 = 12, padding
        // 4, total 80.
        val headerPaddingLength = 16 - ((10 + headerLength) % 16)

        // The padding ends with a newline, so headerPaddingLength - 1 spaces come before it.
        val headerPadding =
            " ".repeat(headerPaddingLength - 1) + '\n'

        DataOutputStream(FileOutputStream(destinationPath)).use { os ->

            val paddedHeaderLength = headerLength + headerPaddingLength

            os.writeBytes("\u0093NUMPY\u0001\u0000")
            // The header length is stored as two little-endian bytes.
            os.writeByte(paddedHeaderLength and 0xFF)
            os.writeByte(paddedHeaderLength shr 8 and 0xFF)
            os.write(npyHeader.toByteArray(Charsets.US_ASCII))
            os.writeBytes(headerPadding)
            melspectrogram1D.forEach {
                // Raw float bits are written lowest byte first, which matches the '<f4'
                // little-endian float32 type declared in the header.
                val bits = java.lang.Float.floatToRawIntBits(it)
                os.writeByte(bits and 0xFF)
                os.writeByte(bits shr 8 and 0xFF)
                os.writeByte(bits shr 16 and 0xFF)
                os.writeByte(bits shr 24 and 0xFF)
            }
        }
    }

    /**
     *  Routines to be run while in the thread
     * 1. If recording is stereo, average neighbouring frames per channel
     * 2. Convert to melspectrogram
     * 3. Save it to NPY file, pass it to on-device analysis and notify the listener
     */
    override fun run() {
        if(channelCount==2){
            // The output holds half as many values; for each even i, entries i and i + 1 are built
            // from input positions 2i to 2i + 3, e.g. i = 2 reads positions 4, 5, 6 and 7.
            val halvedData = FloatArray(dataArrayBeforePreprocessing.size/2)
            for (i in 0 until dataArrayBeforePreprocessing.size/2 step 2) {
                halvedData[i] = (dataArrayBeforePreprocessing[i*2]+dataArrayBeforePreprocessing[i*2+2])/2
                halvedData[i+1] = (dataArrayBeforePreprocessing[i*2+1]+dataArrayBeforePreprocessing[i*2+3])/2
            }
            dataArrayBeforePreprocessing = halvedData
        }
        
        melspectrogram = getMelspectrogramFromJNI(dataArrayBeforePreprocessing)

        // A mel of the wrong length ends the run quietly, with no file written, no analysis and no
        // notification.
        if(melspectrogram.size!=this.melSize[0]*this.melSize[1]) return

        var isQueueAvailable = fileQueue!=null
        try{
            writeNpyFile(melspectrogram, outputPath)
        } catch (e: Exception){
            // If writing fails, the path is neither queued nor reported, but the mel still reaches
            // on-device analysis below.
            isQueueAvailable = false
            // TODO: Record error
        }

        if(Asleep.odaStatus == OdaStatus.AVAILABLE){
            OndeviceHighball.instance.appendMel(melspectrogram, fileSeq)
        }

        if(isQueueAvailable){
            fileQueue?.enqueue(SeqFilePath(outputPath, fileSeq))
            // Posting to the main looper makes onRecord run on the main thread, after run() has
            // returned.
            Handler(Looper.getMainLooper()).post {
                this.recordListener.onRecord(fileSeq, outputPath)
            }
        }
    }



    // Load native libraries
    companion object {
        /**
         * Runs when the class is first initialized, before any instance's init block calls the
         * external native methods.
         */
        init {
            System.loadLibrary("onnxruntime_asleep")
            System.loadLibrary("crypto_asleep")
            System.loadLibrary("ssl_asleep")
            System.loadLibrary("cppApplication")
        }
    }
}
