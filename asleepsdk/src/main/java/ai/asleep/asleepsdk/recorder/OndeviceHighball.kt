/*
 * Turns a stream of mel frames into per-sample sleep-stage, OSA and snore scores using native
 * feature-extractor and classifier models, then exports the averaged scores as NumPy files for
 * upload. The caller loads the model with initModel, feeds frames through appendMel, and reads
 * results with getCurrentStages, the per-sample list getters, getLogits or getLogitFiles.
 * appendMel buffers frames in melBuffer and melMeta, runs the extractor, keeps rolling feature
 * windows, runs the classifier and files each 9-float output group under the sample it covers in
 * logits. logits is written to SharedPreferences after each processed batch, so
 * completePrevSession can upload results left over from an interrupted session.
 */
package ai.asleep.asleepsdk.recorder

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.tracking.ApiManager
import ai.asleep.asleepsdk.util.debugLog
import ai.asleep.asleepsdk.util.errorLog
import ai.asleep.asleepsdk.util.DatadogLogger
import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * A single shared instance is reached through instance; none of its state is guarded by locks, so
 * calls are expected from one thread, except that initModel waits on modelLoading.
 */
class OndeviceHighball {
    private val apiManager: ApiManager? = Asleep.apiManager

    companion object {
        init {
            // The native libraries load once, when the companion is first touched, which happens
            // before any external method below can be called.
            System.loadLibrary("onnxruntime_asleep")
            System.loadLibrary("crypto_asleep")
            System.loadLibrary("ssl_asleep")
            System.loadLibrary("cppApplication")
        }

        /**
         * Writes a NumPy version 1.0 file holding a 2-D little-endian float32 array; shape must
         * have at least two entries and logits should hold shape[0]*shape[1] values.
         */
        fun writeNpyFile(logits: ArrayList<Float>, shape: IntArray, filePath: String?) {
            val header = "{'descr': '<f4', 'fortran_order': False, 'shape': ("
            val out = DataOutputStream(FileOutputStream(filePath))
            out.use {
                val headerStr = header + shape[0] + "," + shape[1] + ", )}"
                val bytes = headerStr.toByteArray(Charsets.US_ASCII)
                // header is padded with spaces and a newline up to a 16-byte boundary
                val headerLength = 16 - (10 + bytes.size) % 16 + bytes.size
                // Example: a 58-byte dict gives (10+58)%16 = 4, so headerLength is 70 (the dict,
                // 11 spaces and a newline), and the data starts at byte 80.
                out.writeBytes("\u0093NUMPY\u0001\u0000")
                // The header length is stored as a 2-byte little-endian value after the 8-byte
                // magic and version.
                out.writeByte(headerLength and 0xff)
                out.writeByte(headerLength shr 8 and 0xff)
                out.write(bytes)
                // 15 - r spaces plus the newline add exactly 16 - r bytes, matching headerLength;
                // when r is 0 a full 16 bytes of padding are added.
                out.writeBytes(" ".repeat(15 - (10 + bytes.size) % 16) + "\n")

                for (value in logits) {
                    // Raw bits are written low byte first to match the '<f4' descriptor;
                    // DataOutputStream.writeFloat would write big-endian.
                    val b = java.lang.Float.floatToRawIntBits(value)
                    out.writeByte(b and 0xff)
                    out.writeByte(b shr 8 and 0xff)
                    out.writeByte(b shr 16 and 0xff)
                    out.writeByte(b shr 24 and 0xff)
                }
            }
        }

        /**
         * Built lazily on first access, so the init block reads Asleep.apiManager and the stored
         * logits at that moment.
         */
        val instance: OndeviceHighball by lazy {
            OndeviceHighball()
        }
    }

    /**
     * One list per sample index; each holds one 9-float group per classifier pass that covered
     * that sample and passed the silence check, in pass order.
     */
    private var logits = arrayListOf<ArrayList<Float>>()
    private var savedLogits = arrayListOf<ArrayList<Float>>()
    /**
     * One flag per mel index (gap-filled indices included), true when no value in the frame is
     * above zero.
     */
    private var silenceFlags = arrayListOf<Boolean>()
    /**
     * Two floats per buffered frame: its index and a fixed 840; cleared once the extractor has
     * consumed the frames.
     */
    private var melMeta: ArrayList<Float> = arrayListOf()
    /**
     * Frames concatenated in index order, with gap frames filled by maxMelSize zeros.
     */
    private var melBuffer: ArrayList<Float> = arrayListOf()
    /**
     * Rolling windows of the newest seqLen samples: featureSize floats per sample here and
     * 5*featureSize in osFeatures.
     */
    private var ssFeatures: ArrayList<Float> = arrayListOf()
    private var osFeatures: ArrayList<Float> = arrayListOf()
    /**
     * lastIndex is the last sample handed to the extractor; lastMelIndex is the last frame index
     * appended, used to detect gaps.
     */
    private var lastIndex: Int = -1
    private var lastMelIndex: Int = -1
    private val maxMelSize = 256*100
    private var modelLoaded = false
    var isModelLoadFailed = false
    private var pendingReset = false
    private var modelLoading = false
    /**
     * Defaults sit one past each argmax range (stage 0..3, OSA 0..2, snore 0..1) and are restored
     * after reset or when a batch is mostly silent.
     */
    private var stageIndex = 4
    private var osaIndex = 3
    private var snoreIndex = 2

    /**
     * Stored logits are loaded only when the SDK has an ApiManager; otherwise savedLogits stays
     * empty.
     */
    init {
        if (apiManager == null) {
            errorLog("SDK is not initialized.", null)
        } else {
            savedLogits = loadSavedLogits()
            logits = arrayListOf<ArrayList<Float>>()
        }
    }

    /**
     * Persists logits, not savedLogits, as JSON; apply() writes asynchronously.
     */
    private fun saveAllLogits() {
        val sharedPreferences = Asleep.context.getSharedPreferences("AsleepSDKForModel", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        val listJson = Gson().toJson(logits)
        editor?.putString("AllLogits", listJson)
        editor?.apply()
    }

    /**
     * When nothing is stored getString returns null, Gson then returns null, and an empty list is
     * used.
     */
    private fun loadSavedLogits(): ArrayList<ArrayList<Float>> {
        val sharedPreferences = Asleep.context.getSharedPreferences("AsleepSDKForModel", Context.MODE_PRIVATE)
        val gson = Gson()
        val listJson = sharedPreferences?.getString("AllLogits", null)
        val type = object : TypeToken<ArrayList<ArrayList<Float>>>() {}.type
        return gson.fromJson(listJson, type) ?: arrayListOf()
    }

    // Native Methods
    private external fun initModelFromJNI(backboneData: ByteArray, backboneKeyData: ByteArray, headData: ByteArray, headKeyData: ByteArray): Boolean
    private external fun runFeatureExtractorFromJNI(melData: FloatArray, idxData: FloatArray): FloatArray
    private external fun runClassifierFromJNI(ssFeatures: FloatArray, osFeatures: FloatArray): FloatArray
    private external fun getFeatureSizeFromJNI(): Int
    private external fun getSeqLenFromJNI(): Int
    private external fun closeModelFromJNI()

    /**
     * Clears model and sample state but keeps startIndex, savedLogits and the stored preferences.
     */
    fun resetHighball() {
        closeModelFromJNI()
        modelLoaded = false
        lastIndex = -1
        lastMelIndex = -1
        stageIndex = 4
        osaIndex = 3
        snoreIndex = 2
        ssFeatures = arrayListOf()
        osFeatures = arrayListOf()
        melMeta = arrayListOf()
        melBuffer = arrayListOf()
        silenceFlags = arrayListOf()
        logits = arrayListOf()
        // A load in progress would otherwise finish with a model the caller has already reset;
        // initModel checks this flag after loading.
        if (modelLoading) {
            pendingReset = true
        }
        isModelLoadFailed = false
        lastLogMelLength = 0
        lastLogMetaSize = 0
        lastLogBufferSize = 0
        lastLogSsSize = 0
        lastLogOsSize = 0
        lastLogModelLoaded = false
        // Set to the opposite of the isModelLoadFailed value just set, so the next appendMel
        // always emits a remote log.
        lastLogLoadFailed = true
    }

    fun setStartIndex(index: Int) {
        startIndex = index
    }

    /**
     * Starting a session wipes the in-memory and stored logits, so getLogits(true) has nothing
     * saved to fall back on until new samples arrive.
     */
    fun setSessionId(sessionId: String) {
        logits = arrayListOf<ArrayList<Float>>()
        savedLogits = arrayListOf<ArrayList<Float>>()
        saveAllLogits()
        val sharedPreferences = Asleep.context.getSharedPreferences("AsleepSDKForModel", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.putString("SessionId", sessionId)
        editor?.apply()
    }

    fun getPrevSessionId(): String? {
        val sharedPreferences = Asleep.context.getSharedPreferences("AsleepSDKForModel", Context.MODE_PRIVATE)
        // Returns an empty string, not null, when no session was stored; completePrevSession
        // treats both as absent.
        return sharedPreferences?.getString("SessionId", "")
    }

    fun setUserId(userId: String) {
        val sharedPreferences = Asleep.context.getSharedPreferences("AsleepSDKForModel", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.putString("UserId", userId)
        editor?.apply()
    }

    fun getPrevUserId(): String? {
        val sharedPreferences = Asleep.context.getSharedPreferences("AsleepSDKForModel", Context.MODE_PRIVATE)
        return sharedPreferences?.getString("UserId", "")
    }

    /**
     * Removes every key in this preferences file: logits, session id and user id.
     */
    fun clearSavedData() {
        val sharedPreferences = Asleep.context.getSharedPreferences("AsleepSDKForModel", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.clear()
        editor?.apply()
    }

    /**
     * Model bytes are rebuilt from 3 extractor parts and 19 classifier parts in filesDir, each
     * followed by an in-memory tail; feDataSize and cDataSize must equal the summed part sizes
     * plus the tail length. Returns false when a part is missing or short.
     */
    fun initModel(
        feDataL: ByteArray,
        cDataL: ByteArray,
        feKey: ByteArray,
        cKey: ByteArray,
        feDataSize: Int,
        cDataSize: Int
    ): Boolean {
        // Another initModel in progress is awaited by polling once a second before this call
        // claims the loader.
        while (modelLoading) {
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        modelLoading = true
        // Any previously loaded native model is closed before the new one is assembled.
        closeModelFromJNI()
        val feData = ByteArray(feDataSize)
        var fileOffset = 0
        // Parts are concatenated in numeric order f_file0, f_file1, f_file2; fileOffset ends at
        // their total size, where the tail goes.
        for (i in 0..2) {
            val fileName = "f_file$i.bin"
            val file = File(Asleep.context.filesDir, fileName)
            try {
                file.inputStream().use { inputStream ->
                    val length = file.length().toInt()
                    // One read call must fill the whole part; fewer bytes counts as a failure
                    // rather than being retried.
                    if (inputStream.read(feData, fileOffset, length) != length) throw IOException("$fileName is short")
                    fileOffset += length
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A missing or short part would shift the model; the caller downloads the parts again.
                modelLoading = false
                return false
            }
        }
        // The tail fills the bytes after the last part; the buffer size must leave exactly enough
        // room.
        System.arraycopy(feDataL, 0, feData, fileOffset, feDataL.size)

        val cData = ByteArray(cDataSize)
        fileOffset = 0
        // Same assembly for the classifier from c_file0 through c_file18.
        for (i in 0..18) {
            val fileName = "c_file$i.bin"
            val file = File(Asleep.context.filesDir, fileName)
            try {
                file.inputStream().use { inputStream ->
                    val length = file.length().toInt()
                    if (inputStream.read(cData, fileOffset, length) != length) throw IOException("$fileName is short")
                    fileOffset += length
                }
            } catch (e: Exception) {
                e.printStackTrace()
                modelLoading = false
                return false
            }
        }
        System.arraycopy(cDataL, 0, cData, fileOffset, cDataL.size)

        // Argument order follows the native signature: extractor data, extractor key, classifier
        // data, classifier key.
        modelLoaded = initModelFromJNI(feData, feKey, cData, cKey)
        debugLog("ODH finished model load: ${modelLoaded} ${pendingReset}", null)
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "model", "finished model load: ${modelLoaded} ${pendingReset}")
        // If a reset arrived while loading, the fresh model is closed again; the result is true
        // (load worked) but modelLoaded stays false until the next initModel.
        if (modelLoaded && pendingReset) {
            resetHighball()
            modelLoaded = false
            pendingReset = false
            modelLoading = false
            return true
        }
        pendingReset = false
        modelLoading = false
        return modelLoaded
    }

    /**
     * Values from the last remote log line; appendMel sends a new line only when one of these
     * changes.
     */
    private var lastLogMelLength: Int = 0
    private var lastLogMetaSize: Int = 0
    private var lastLogBufferSize: Int = 0
    private var lastLogSsSize: Int = 0
    private var lastLogOsSize: Int = 0
    private var lastLogModelLoaded: Boolean = false
    private var lastLogLoadFailed: Boolean = true
    /**
     * Classifier cadence within a large batch and, doubled, the count of meta entries that marks
     * the model as failed to load.
     */
    private val loadThreshold = 10
    /**
     * Offset added to every idx passed to appendMel, so indices continue across restarts.
     */
    private var startIndex = 0

    /**
     * Adds one frame at index idx + startIndex, fills any skipped indices, and when the model is
     * loaded runs the extractor over all buffered frames and the classifier over the new samples.
     * Indices should rise by at least one each call so silenceFlags and logits stay aligned with
     * sample indices.
     */
    fun appendMel(mel: FloatArray, idx: Int) {
        val melIndex = idx + startIndex
        // Example: lastMelIndex 4 and melIndex 7 add silent zero frames for 5 and 6 first; the
        // first call with lastMelIndex -1 fills every index below melIndex.
        if (melIndex - lastMelIndex > 1) {
            for (i in lastMelIndex + 1 until melIndex) {
                melMeta.add(i.toFloat())   // idx
                melMeta.add(840.0f)     // valid_length
                repeat(maxMelSize) {
                    melBuffer.add(0.0f)
                }
                silenceFlags.add(true)
            }
        }
        melMeta.add(melIndex.toFloat())
        melMeta.add(840.0f)
        for (j in mel.indices) {
            melBuffer.add(mel[j])
        }
        // A frame with no value above zero, such as a gap frame, counts as silent.
        if (mel.any { it > 0.0f }) {
            silenceFlags.add(false)
        } else {
            silenceFlags.add(true)
        }
        lastMelIndex = melIndex
        // Samples not yet processed, e.g. 3 when lastIndex is 4 and melIndex is 7.
        val updateCountBuffer = melIndex - lastIndex
        if (modelLoaded) {
            val melDataFloatArray = FloatArray(melBuffer.size) { melBuffer[it] }
            val melMetaFloatArray = FloatArray(melMeta.size) { melMeta[it] }
            val featureWithOsResult = runFeatureExtractorFromJNI(melDataFloatArray, melMetaFloatArray)
            if (featureWithOsResult.isNotEmpty()) {
                val featureResult = ArrayList<Float>()
                val osFeatureResult = ArrayList<Float>()
                for ((index, fea) in featureWithOsResult.withIndex()) {
                    // The first sixth of the result is sleep-stage features and the rest OSA
                    // features, which fits featureSize and 5*featureSize floats per sample: 3
                    // pending samples give 18*featureSize floats in all.
                    if (index < featureWithOsResult.size / 6) {
                        featureResult.add(fea)
                    } else {
                        osFeatureResult.add(fea)
                    }
                }

                // Each pending sample in order has its slice added to the windows; sampleIdx is
                // its absolute index.
                for (i in 0 until updateCountBuffer) {
                    val sampleIdx = lastIndex + i + 1
                    val featureSize = getFeatureSizeFromJNI()
                    val seqLen = getSeqLenFromJNI()
                    ssFeatures.addAll(featureResult.subList(i * featureSize, (i + 1) * featureSize))
                    osFeatures.addAll(osFeatureResult.subList(i * 5 * featureSize, (i + 1) * 5 * featureSize))

                    // Oldest floats are dropped so each window keeps only the last seqLen samples.
                    while (ssFeatures.size > featureSize * seqLen) {
                        ssFeatures.removeAt(0)
                    }
                    while (osFeatures.size > featureSize * 5 * seqLen) {
                        osFeatures.removeAt(0)
                    }

                    val ss_feature_float = FloatArray(ssFeatures.size) { ssFeatures[it] }
                    val os_feature_float = FloatArray(osFeatures.size) { osFeatures[it] }
                    // With more than 10 pending samples the classifier runs at i = 0, 10, 20… and
                    // always on the last; for 25 pending that is i = 0, 10, 20 and 24.
                    if (modelLoaded && ((updateCountBuffer > loadThreshold && i % loadThreshold == 0) || i == updateCountBuffer - 1)) {
                        val classifierResult = runClassifierFromJNI(ss_feature_float, os_feature_float)
                        // Each 9-float group is one sample, and the groups end at sampleIdx; e.g.
                        // 5 groups at sampleIdx 40 cover samples 36 to 40.
                        val numOfLogits = classifierResult.size / 9
                        if (numOfLogits > 0) {
                            var numOfBulk = 0
                            var numOfNotBulk = 0
                            // Counts silent samples among those the groups cover.
                            for (j in 0 until numOfLogits) {
                                if (silenceFlags[sampleIdx + j + 1 - numOfLogits]) {
                                    numOfBulk += 1
                                } else {
                                    numOfNotBulk += 1
                                }
                            }
                            // Grows logits so sampleIdx is a valid index, with empty lists for
                            // samples never scored.
                            while (logits.size < sampleIdx + 1) {
                                logits.add(arrayListOf())
                            }
                            // Results are kept only when under a quarter of covered samples are
                            // silent: 1 of 8 (0.125) passes, 2 of 8 (0.25) does not.
                            if (numOfBulk.toDouble() / (numOfBulk + numOfNotBulk) < 0.25) {
                                val totalLogitSize = logits.sumOf { it.size }
                                // While fewer than seqLen full groups are stored, earlier
                                // partial-window outputs are discarded and replaced by this pass.
                                if (totalLogitSize < seqLen * 9) {
                                    for (j in logits) {
                                        j.clear()
                                    }
                                }
                                for (j in 0 until numOfLogits) {
                                    val tmpLogit = ArrayList<Float>()
                                    for (k in 0 until 9) {
                                        tmpLogit.add(classifierResult[j * 9 + k])
                                    }
                                    // Groups are appended, so a sample covered by several passes
                                    // builds up several groups, later averaged by getLogits.
                                    logits[sampleIdx + j + 1 - numOfLogits].addAll(tmpLogit)
                                }
                                // Current indices come from the newest group only: argmax over
                                // offsets 0-3 for stage, 4-6 for OSA and 7-8 for snore.
                                if (i == updateCountBuffer - 1) {
                                    var maxLogit = classifierResult[9 * (numOfLogits - 1) + 0]
                                    stageIndex = 0
                                    for (j in 1 until 4) {
                                        if (classifierResult[9 * (numOfLogits - 1) + j] > maxLogit) {
                                            maxLogit = classifierResult[9 * (numOfLogits - 1) + j]
                                            stageIndex = j
                                        }
                                    }
                                    // Covers the three floats at group offsets 4, 5 and 6.
                                    val osaPredTmp = classifierResult.slice(9 * (numOfLogits - 1) + 4 until 9 * numOfLogits - 2)
                                    maxLogit = osaPredTmp[0]
                                    osaIndex = 0
                                    for (j in 1 until osaPredTmp.size) {
                                        if (osaPredTmp[j] > maxLogit) {
                                            maxLogit = osaPredTmp[j]
                                            osaIndex = j
                                        }
                                    }
                                    // Ties go to index 0 because only a strictly greater value
                                    // selects 1.
                                    val snorePredTmp = classifierResult.slice(9 * (numOfLogits - 1) + 7 until 9 * numOfLogits)
                                    maxLogit = snorePredTmp[0]
                                    snoreIndex = 0
                                    if (snorePredTmp[1] > maxLogit) {
                                        snoreIndex = 1
                                    }
                                }
                            } else if (i == updateCountBuffer - 1) {
                                // A mostly silent last sample restores the default indices instead
                                // of keeping the previous prediction.
                                stageIndex = 4
                                osaIndex = 3
                                snoreIndex = 2
                            }
                        }
                    }
                }
                // Buffers are cleared only after a non-empty extractor result; otherwise the
                // frames stay and are sent again next call.
                saveAllLogits()
                // The outer list is new but its inner lists are the same objects as in logits, so
                // later additions show up in both.
                savedLogits = arrayListOf<ArrayList<Float>>().apply { addAll(logits) }
                melMeta = arrayListOf<Float>()
                melBuffer = arrayListOf<Float>()
            }
            // Advances even when the extractor returned nothing, so those samples are not counted
            // as pending again.
            lastIndex = melIndex
        } else {
            // Each frame adds two meta entries, so the 11th buffered frame without a model (22
            // entries) sets the failure flag.
            if (melMeta.size > loadThreshold * 2) {
                isModelLoadFailed = true
            }
        }
        debugLog("${melIndex}, ${mel.size}, ${melMeta.size}, ${melBuffer.size}, ${ssFeatures.size}, ${osFeatures.size}, ${modelLoaded}, ${isModelLoadFailed}")
        // Remote logging happens only on change, unlike the local debug line above.
        if (lastLogMelLength != mel.size || lastLogMetaSize != melMeta.size || lastLogBufferSize != melBuffer.size ||
            lastLogSsSize != ssFeatures.size || lastLogOsSize != osFeatures.size || lastLogModelLoaded != modelLoaded ||
            lastLogLoadFailed != isModelLoadFailed) {
            DatadogLogger.addLog(DatadogLogger.LogLevel.I, "", "appendMel: ${melIndex}, ${mel.size}, ${melMeta.size}, ${melBuffer.size}, ${ssFeatures.size}, ${osFeatures.size}, ${modelLoaded}, ${isModelLoadFailed}")
            lastLogMelLength = mel.size
            lastLogMetaSize = melMeta.size
            lastLogBufferSize = melBuffer.size
            lastLogSsSize = ssFeatures.size
            lastLogOsSize = osFeatures.size
            lastLogModelLoaded = modelLoaded
            lastLogLoadFailed = isModelLoadFailed
        }
    }

    /**
     * Returns three flat lists (4, 3 and 2 floats per sample) built from each sample's averaged
     * groups, or an empty outer list when there are no samples. With isLastSession, stored logits
     * replace the in-memory ones first.
     */
    fun getLogits(isLastSession: Boolean): ArrayList<ArrayList<Float>> {
        val logitsGroups = arrayListOf<ArrayList<Float>>()
        val ssLogits = arrayListOf<Float>()
        val osaLogits = arrayListOf<Float>()
        val snoreLogits = arrayListOf<Float>()
        if (isLastSession && savedLogits.size > 0) {
            logits = arrayListOf<ArrayList<Float>>().apply { addAll(savedLogits) }
        }
        // At most the first 2879 samples are exported.
        val maxLogitSize = if (logits.size > 2879) 2879 else logits.size
        if (maxLogitSize > 0) {
            for (idx in 0 until maxLogitSize) {
                val averageLogit = FloatArray(9) {0f}
                // Element-wise mean over the sample's groups: groups [1..9] and [3..11] give 2, 3,
                // …, 10.
                for (i in 0 until logits[idx].size / 9) {
                    for (j in averageLogit.indices) {
                        averageLogit[j] += logits[idx][i * 9 + j] / (logits[idx].size / 9)
                    }
                }
                // Samples never scored export -1 in all nine positions.
                if (logits[idx].size == 0) {
                    for (j in averageLogit.indices) {
                        averageLogit[j] = -1f
                    }
                }
                ssLogits.add(averageLogit[0])
                ssLogits.add(averageLogit[1])
                ssLogits.add(averageLogit[2])
                ssLogits.add(averageLogit[3])
                osaLogits.add(averageLogit[4])
                osaLogits.add(averageLogit[5])
                osaLogits.add(averageLogit[6])
                snoreLogits.add(averageLogit[7])
                snoreLogits.add(averageLogit[8])
            }
            logitsGroups.add(ssLogits)
            logitsGroups.add(osaLogits)
            logitsGroups.add(snoreLogits)
        }
        return logitsGroups
    }

    /**
     * Returns null when the database helper is not set.
     */
    fun getEtag(): Pair<String?, String?>? {
        return Asleep.dbHelper?.getETags()
    }

    fun setEtag(etagFeatureExtractor: String,
                etagClassifier: String) {
        Asleep.dbHelper?.saveETags(etagFeatureExtractor, etagClassifier)
    }

    /**
     * Returns the indices chosen for the latest processed sample as stage, OSA, snore.
     */
    fun getCurrentStages(): IntArray {
        return intArrayOf(stageIndex, osaIndex, snoreIndex)
    }

    /**
     * Per sample, argmax of stage offsets 0-3 of its newest group, or 4 when it has none; unlike
     * getLogits this ignores older groups.
     */
    fun getCurrentSleepStageList(): IntArray {
        val stageList = IntArray(logits.size)
        for (i in logits.indices) {
            if (logits[i].size == 0) {
                stageList[i] = 4
            } else {
                var maxIndex = 0
                var maxValue = logits[i][logits[i].size - 9]
                // Starts at offset 1 since offset 0 is the initial maximum; maxIndex is the offset
                // within the group, e.g. [0.1, 0.7, 0.3, 0.2] gives 1.
                for (j in logits[i].size - 8 until logits[i].size - 5) {
                    if (logits[i][j] > maxValue) {
                        maxValue = logits[i][j]
                        maxIndex = j - (logits[i].size - 9)
                    }
                }
                stageList[i] = maxIndex
            }
        }
        return stageList
    }

    /**
     * Same scheme over OSA offsets 4-6, giving 0-2, or 3 when the sample has no group.
     */
    fun getCurrentOSAList(): IntArray {
        val osaList = IntArray(logits.size)
        for (i in logits.indices) {
            if (logits[i].size == 0) {
                osaList[i] = 3
            } else {
                var maxIndex = 0
                var maxValue = logits[i][logits[i].size - 5]
                for (j in logits[i].size - 4 until logits[i].size - 2) {
                    if (logits[i][j] > maxValue) {
                        maxValue = logits[i][j]
                        maxIndex = j - (logits[i].size - 5)
                    }
                }
                osaList[i] = maxIndex
            }
        }
        return osaList
    }

    /**
     * Same scheme over snore offsets 7-8, giving 0 or 1 (ties 0), or 2 when the sample has no
     * group.
     */
    fun getCurrentSnoreList(): IntArray {
        val snoreList = IntArray(logits.size)
        for (i in logits.indices) {
            if (logits[i].size == 0) {
                snoreList[i] = 2
            } else {
                var maxIndex = 0
                var maxValue = logits[i][logits[i].size - 2]
                for (j in logits[i].size - 1 until logits[i].size) {
                    if (logits[i][j] > maxValue) {
                        maxValue = logits[i][j]
                        maxIndex = j - (logits[i].size - 2)
                    }
                }
                snoreList[i] = maxIndex
            }
        }
        return snoreList
    }

    /**
     * Writes the averaged scores as three .npy files in filesDir and returns their bare names,
     * even if writing failed.
     */
    fun getLogitFiles(isLastSession: Boolean) : Array<String>{
        var logitGroups = getLogits(isLastSession)
        // With no samples, three empty groups still produce files with zero rows.
        if (logitGroups.size == 0) {
            logitGroups.add(arrayListOf())
            logitGroups.add(arrayListOf())
            logitGroups.add(arrayListOf())
        }
        val logitFileNames = arrayOf<String>("ss_logit.npy", "osa_logit.npy", "snore_logit.npy")

        try {
            // Row counts come from dividing each flat list by its width: 12 stage floats become
            // shape (3, 4).
            writeNpyFile(logitGroups[0], intArrayOf(logitGroups[0].size / 4, 4), Asleep.context.filesDir.toString() + "/" + logitFileNames[0])
            writeNpyFile(logitGroups[1], intArrayOf(logitGroups[1].size / 3, 3), Asleep.context.filesDir.toString() + "/" + logitFileNames[1])
            writeNpyFile(logitGroups[2], intArrayOf(logitGroups[2].size / 2, 2), Asleep.context.filesDir.toString() + "/" + logitFileNames[2])

        } catch (e: IOException) {
            e.printStackTrace()
        }
        return logitFileNames
    }

    /**
     * Always rewrites the logit files, then uploads them for the stored session only when stored
     * session and user ids are non-empty and the user id matches currentUserId.
     */
    fun completePrevSession(isLastSession: Boolean, currentUserId: String){
        val filesDir: File? = Asleep.context.filesDir
        val logitGroups = getLogitFiles(isLastSession)
        val prevSessionId = getPrevSessionId()
        val prevUserId = getPrevUserId()
        if ((prevSessionId != null && prevSessionId.isNotEmpty()) &&
            (prevUserId != null && prevUserId.isNotEmpty()) &&
            (prevUserId == currentUserId) &&
            (filesDir != null)) {
            // Sent with unexpected = true; nothing is sent when apiManager is null.
            apiManager?.completeOndeviceSleepSession(currentUserId, prevSessionId, filesDir, logitGroups[0], logitGroups[1], logitGroups[2], unexpected = true)
            DatadogLogger.addLog(DatadogLogger.LogLevel.W, "", "completePrevSession: $prevSessionId , $prevUserId , $currentUserId")
        }
    }
}
