/*
 * Downloads two on-device model files, a feature extractor and a classifier, in byte-range chunks
 * into the app's files directory and reports progress and the outcome to a DownloadListener. run()
 * fetches presigned URLs, then ETags and sizes for both files, skips a file whose ETag already
 * matches the one held by highball, and downloads the rest chunk by chunk, retrying failed chunks.
 * A failed download leaves a checkpoint in SharedPreferences keyed by the feature extractor ETag.
 * A later run within 24 hours resumes from it after checking that the earlier chunk files still
 * exist. On full success the checkpoint is cleared, the new ETags are stored on highball and
 * onSuccess receives the model and sizes.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.DownloadListener
import ai.asleep.asleepsdk.data.OndeviceModel
import ai.asleep.asleepsdk.recorder.OndeviceHighball
import ai.asleep.asleepsdk.util.DatadogLogger
import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * highball may be null; then the stored ETags read as null, so both files are downloaded, and the
 * failure flag and setEtag calls are skipped.
 */
class ModelDownloadTask internal constructor(
    private val highball: OndeviceHighball?,
    val downloadListener: DownloadListener,
) : Runnable {
    /**
     * Running count of chunks reported to the listener. It is seeded from a checkpoint so
     * that progress continues across runs.
     */
    private var downloadedChunks = 0
    
    /**
     * Snapshot read back from SharedPreferences: feProgress and clProgress are the chunk indices
     * where each file resumes, and completedChunks seeds downloadedChunks.
     */
    private data class DownloadCheckpoint(
        val etag: String,
        val feProgress: Int,
        val clProgress: Int,
        val completedChunks: Int
    )
    
    /**
     * Returns null when apiManager is null or the call yields nothing; otherwise the HTTP status
     * paired with the model description, which run() only uses on 200.
     */
    private fun fetchPreSignedURLs(): Pair<Int, OndeviceModel?>? {
        val preSignedURLs = Asleep.apiManager?.getModelPreSignedURLs("highball")
        return preSignedURLs?.let { Pair(it.statusCode, it.result as OndeviceModel?) }
    }

    private fun fetchNewEtags(ondeviceModel: OndeviceModel): Pair<String?, String?>? {
        val etagResultFE = ondeviceModel.featureExtractor.presignedUrl?.let { Asleep.apiManager?.getModelEtag(it) }
        val etagResultC = ondeviceModel.classifier.presignedUrl?.let { Asleep.apiManager?.getModelEtag(it) }
        // Both ETag requests must answer 206. A missing presigned URL leaves its result null,
        // which also fails this check, so one bad file rejects the whole pair.
        if ((etagResultFE?.statusCode !=  206) || (etagResultC?.statusCode != 206)) {
            DatadogLogger.addLog(DatadogLogger.LogLevel.W, "download", "getModelEtag failed: FE ${etagResultFE?.statusCode} ${etagResultFE?.detail} CL ${etagResultC?.statusCode} ${etagResultC?.detail}")
            return null
        }
        return Pair(etagResultFE?.detail, etagResultC?.detail)
    }

    /**
     * Any failure returns [0, 0], which run() treats as a size error. The feature extractor is
     * queried first, and its failure skips the classifier request.
     */
    private fun fetchFileSizes(ondeviceModel: OndeviceModel): Array<Int> {
        val fileSizeResultFE = ondeviceModel.featureExtractor.presignedUrl?.let { Asleep.apiManager?.getModelSize(it) }
        if (fileSizeResultFE?.statusCode != 206) {
            DatadogLogger.addLog(DatadogLogger.LogLevel.W, "download", "FE getModelSize failed: ${fileSizeResultFE?.statusCode} ${fileSizeResultFE?.detail}")
            return arrayOf(0, 0)
        }
        // Takes the total after the slash, as in a Content-Range value. For example, "bytes
        // 0-0/1000" gives 1000; a value without a total gives 0.
        val lengthFE = (fileSizeResultFE.detail as String).split("/").getOrNull(1)?.toIntOrNull() ?: 0
        val fileSizeResultC = ondeviceModel.classifier.presignedUrl?.let { Asleep.apiManager?.getModelSize(it) }
        if (fileSizeResultC?.statusCode != 206) {
            DatadogLogger.addLog(DatadogLogger.LogLevel.W, "download", "C getModelSize failed: ${fileSizeResultC?.statusCode} ${fileSizeResultC?.detail}")
            return arrayOf(0, 0)
        }
        val lengthC = (fileSizeResultC.detail as String).split("/").getOrNull(1)?.toIntOrNull() ?: 0
        return arrayOf(lengthFE, lengthC)
    }

    private fun downloadModelForFile(urlString: String, lengthFile: Int, chunkSize: Int, filePrefix: String, startProgress: Int): Int {
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "model", "download: $lengthFile, $chunkSize, $filePrefix, $startProgress")
        // Bytes per chunk by integer division, e.g. lengthFile 1000 with chunkSize 4 gives 250.
        val speedEachChunk = lengthFile / chunkSize
        val maxRetries = 3
        val retryDelays = longArrayOf(1000, 2000, 4000) // Exponential backoff: 1s, 2s, 4s
        
        // Covers chunkSize - 1 ranges: with chunkSize 4 it requests indices 0..2, i.e. bytes
        // 0-249, 250-499 and 500-749.
        for (idx in startProgress until (chunkSize - 1)) {
            var downloadSuccess = false
            var attemptCount = 0
            
            while (attemptCount < maxRetries && !downloadSuccess) {
                try {
                    // Counts before each attempt; 22 is the total of both files' ranges, 3 for the
                    // feature extractor plus 19 for the classifier.
                    downloadListener.onDownloading(downloadedChunks++, 22)
                    val result = Asleep.apiManager?.downloadModelFile(
                        urlString,
                        speedEachChunk * idx,
                        speedEachChunk * (idx + 1) - 1
                    )
                    
                    if (result?.statusCode == 206) {
                        val data = result.result as ByteArray
                        val f_file = File(
                            Asleep.context.filesDir,
                            "$filePrefix$idx.bin"
                        )
                        // Removes a chunk left by an earlier run so the size check below sees only
                        // this attempt's bytes.
                        if (f_file.exists()) {
                            f_file.delete()
                        }
                        FileOutputStream(f_file).use { fileOutputStream ->
                            fileOutputStream.write(data)
                        }
                        
                        // Verify file write success
                        val expectedSize = if (idx == chunkSize - 2) data.size.toLong() else speedEachChunk.toLong()
                        // The last requested range (index chunkSize - 2) is checked against the
                        // bytes actually received, and every other range against the fixed chunk
                        // size.
                        if (f_file.length() == expectedSize) {
                            downloadSuccess = true
                            DatadogLogger.addLog(DatadogLogger.LogLevel.I, "download", "Chunk $idx/$filePrefix downloaded successfully")
                        } else {
                            f_file.delete()
                            throw IOException("File size mismatch: expected $expectedSize, got ${f_file.length()}")
                        }
                    } else {
                        // A null result, including a null apiManager, maps to -1 and so is retried
                        // like a server error.
                        val statusCode = result?.statusCode ?: -1
                        val errorDetail = result?.detail ?: "Unknown error"
                        
                        // Distinguish between HTTP errors and other failures
                        when (statusCode) {
                            in 400..499 -> {
                                // Client error - retry won't help
                                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "download", "Client error $statusCode for chunk $idx/$filePrefix: $errorDetail")
                                // Returns without retrying; the index becomes the resume point
                                // saved in the checkpoint.
                                return idx
                            }
                            in 500..599, -1 -> {
                                // Server error or network error - can retry
                                throw IOException("Server/Network error $statusCode: $errorDetail")
                            }
                            else -> {
                                throw IOException("Unexpected status code $statusCode: $errorDetail")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Catches the IOExceptions thrown above as well as any other failure from the
                    // request, cast or file write.
                    attemptCount++
                    DatadogLogger.addLog(DatadogLogger.LogLevel.W, "download", "Download failed for chunk $idx/$filePrefix, attempt $attemptCount/$maxRetries: ${e.message}")
                    
                    if (attemptCount < maxRetries) {
                        // Wait before retrying with exponential backoff
                        try {
                            // Sleeps 1 s after the first failure and 2 s after the second; no
                            // sleep follows the third, because the loop ends.
                            Thread.sleep(retryDelays[attemptCount - 1])
                        } catch (ie: InterruptedException) {
                            // Restores the interrupt flag and stops at this chunk, leaving the
                            // caller to checkpoint it.
                            Thread.currentThread().interrupt()
                            return idx
                        }
                        
                        // Clean up partial file
                        val f_file = File(Asleep.context.filesDir, "$filePrefix$idx.bin")
                        if (f_file.exists()) {
                            f_file.delete()
                        }
                        
                        // The retry counts the same chunk again, so the failed attempt is taken back
                        downloadedChunks--
                    }
                }
            }
            
            if (!downloadSuccess) {
                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "download", "Failed to download chunk $idx/$filePrefix after $maxRetries attempts")
                // The failed index is returned so that a resumed run starts at this chunk.
                return idx
            }
        }
        // chunkSize - 1 signals that every range succeeded; run() compares against 3 and 19.
        return chunkSize - 1
    }
    
    /**
     * The timestamp written here drives the 24-hour expiry in loadCheckpoint; apply() commits
     * asynchronously.
     */
    private fun saveCheckpoint(etag: String, feProgress: Int, clProgress: Int, completedChunks: Int) {
        val prefs = Asleep.context.getSharedPreferences("AsleepSDKDownload", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("checkpoint_etag", etag)
            putInt("fe_progress", feProgress)
            putInt("cl_progress", clProgress)
            putInt("completed_chunks", completedChunks)
            putLong("checkpoint_time", System.currentTimeMillis())
            apply()
        }
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "download", "Checkpoint saved: FE=$feProgress, CL=$clProgress")
    }
    
    private fun loadCheckpoint(): DownloadCheckpoint? {
        val prefs = Asleep.context.getSharedPreferences("AsleepSDKDownload", Context.MODE_PRIVATE)
        // With no stored etag there is no checkpoint, whatever the other keys hold.
        val etag = prefs.getString("checkpoint_etag", null) ?: return null
        val checkpointTime = prefs.getLong("checkpoint_time", 0)
        
        // Checkpoint expires after 24 hours
        val expirationTime = 24 * 60 * 60 * 1000L // 24 hours in ms
        // The limit is 86,400,000 ms, so a checkpoint saved 25 hours ago is cleared and ignored.
        if (System.currentTimeMillis() - checkpointTime > expirationTime) {
            clearCheckpoint()
            return null
        }
        
        return DownloadCheckpoint(
            etag = etag,
            feProgress = prefs.getInt("fe_progress", 0),
            clProgress = prefs.getInt("cl_progress", 0),
            completedChunks = prefs.getInt("completed_chunks", 0)
        )
    }
    
    private fun clearCheckpoint() {
        // clear() wipes every key in the "AsleepSDKDownload" preferences file, not only the
        // checkpoint keys.
        Asleep.context.getSharedPreferences("AsleepSDKDownload", Context.MODE_PRIVATE)
            .edit().clear().apply()
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "download", "Checkpoint cleared")
    }
    
    /**
     * Returns count when chunk files 0..count-1 all exist and are non-empty. Otherwise it deletes
     * them all and returns 0, so the file restarts from its first chunk; a count of 0 returns 0 at
     * once.
     */
    private fun verifyExistingFiles(filePrefix: String, count: Int): Int {
        // Verify that all checkpoint files exist
        for (i in 0 until count) {
            val file = File(Asleep.context.filesDir, "$filePrefix$i.bin")
            if (!file.exists() || file.length() == 0L) {
                DatadogLogger.addLog(DatadogLogger.LogLevel.W, "download", "Invalid checkpoint: missing $filePrefix$i.bin")
                // Delete all files for this prefix
                for (j in 0 until count) {
                    File(Asleep.context.filesDir, "$filePrefix$j.bin").delete()
                }
                return 0
            }
        }
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "download", "Verified $count existing files for $filePrefix")
        return count
    }

    override fun run() {
        // Check for existing checkpoint
        val checkpoint = loadCheckpoint()
        if (checkpoint != null) {
            DatadogLogger.addLog(DatadogLogger.LogLevel.I, "download", "Resuming download from checkpoint: FE=${checkpoint.feProgress}, CL=${checkpoint.clProgress}")
            // Continues the listener's progress count from where the failed run left off.
            downloadedChunks = checkpoint.completedChunks
        }
        
        // The ETags of the models currently held by highball, compared below to decide which files
        // need downloading.
        val etags = highball?.getEtag()
        val urls = this.fetchPreSignedURLs()
        if (urls == null) {
            highball?.isModelLoadFailed = true
            downloadListener.onFail(10101, "preSignedURL is null.")
            clearCheckpoint()
            return
        }
        else when (urls.first) {
            200 -> {}
            403 -> {
                highball?.isModelLoadFailed = true
                downloadListener.onFail(AsleepErrorCode.ERR_UNABLE_ODA, "ODA is unavailable.")
                clearCheckpoint()
                return
            }
            else -> {
                highball?.isModelLoadFailed = true
                downloadListener.onFail(10102, "An error occurred in ODA (${urls.first})")
                clearCheckpoint()
                return
            }
        }
        
        val ondeviceModel = urls.second
        if (ondeviceModel == null) {
            highball?.isModelLoadFailed = true
            downloadListener.onFail(10100, "unknown error")
            clearCheckpoint()
            return
        }

        // Both ETags and sizes are fetched before either is checked, so a failed ETag request
        // still costs the size requests.
        var etagPairCandidate = fetchNewEtags(ondeviceModel)
        val fileSizes = fetchFileSizes(ondeviceModel)
        if (etagPairCandidate == null) {
            highball?.isModelLoadFailed = true
            downloadListener.onFail(10600, "ETag is null.")
            clearCheckpoint()
            return
        }
        // Either size being 0 also covers fetchFileSizes failing, since that returns [0, 0].
        if (fileSizes[0] == 0 || fileSizes[1] == 0) {
            highball?.isModelLoadFailed = true
            downloadListener.onFail(10601, "FilSize is 0.")
            clearCheckpoint()
            return
        }
        
        val etagPair = etagPairCandidate
        // Downloads when highball holds no feature extractor ETag or it differs from the server's.
        if (etags?.first == null || (etags.first != etagPair.first)) {
            // Resumes only when the checkpoint was saved for the same feature extractor ETag;
            // otherwise it starts at chunk 0.
            val startProgress = if (checkpoint != null && checkpoint.etag == etagPair.first) {
                verifyExistingFiles("f_file", checkpoint.feProgress)
            } else {
                0
            }
            
            val progress = downloadModelForFile(ondeviceModel.featureExtractor.presignedUrl!!, fileSizes[0], 4, "f_file", startProgress)
            if (progress != 3) {
                // Records the failed index as FE progress and 0 for the classifier, so the next
                // run restarts the classifier from chunk 0.
                saveCheckpoint(etagPair.first!!, progress, 0, downloadedChunks)
                highball?.isModelLoadFailed = true
                downloadListener.onFail(10602, "Failed downloading feature extractor model($progress).")
                return
            }
        }
        
        if (etags?.second == null || (etags.second != etagPair.second)) {
            // The checkpoint is always saved with the feature extractor etag
            val startProgress = if (checkpoint != null && checkpoint.etag == etagPair.first) {
                verifyExistingFiles("c_file", checkpoint.clProgress)
            } else {
                0
            }
            
            val progress = downloadModelForFile(ondeviceModel.classifier.presignedUrl!!, fileSizes[1], 20, "c_file", startProgress)
            if (progress != 19) {
                // Saves 3 as FE progress, so a resumed run that downloads the feature extractor
                // again verifies f_file0..2 and then starts past its last range.
                saveCheckpoint(etagPair.first!!, 3, progress, downloadedChunks)
                highball?.isModelLoadFailed = true
                downloadListener.onFail(10603, "Failed downloading classifier model($progress).")
                return
            }
        }
        
        // Runs only after both files are current, so no stale checkpoint survives a success.
        clearCheckpoint()
        highball?.setEtag(etagPair.first!!, etagPair.second!!)
        if (downloadedChunks > 0) {
            // A final progress report with the accumulated count before success.
            downloadListener.onDownloading(downloadedChunks, 22)
        }
        downloadListener.onSuccess(ondeviceModel, fileSizes)
    }
}
