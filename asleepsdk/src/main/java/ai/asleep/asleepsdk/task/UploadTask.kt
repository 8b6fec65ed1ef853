/*
 * Drains a session's FileQueue, uploading each sequence file through the API manager and deleting
 * the local file afterwards. In normal mode, uploadData tries each file up to three times and
 * posts success or failure to the listener on the main looper. A false return (stop, status
 * change, 4xx or interrupt) makes run delete every remaining queued file and end. In immediate
 * mode, each file is reported as uploaded and deleted without a network call. stop() sets a
 * volatile flag that is checked between files and before and after every API call.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.Asleep.AsleepStatus
import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.recorder.FileQueue
import ai.asleep.asleepsdk.recorder.SeqFilePath
import ai.asleep.asleepsdk.util.DatadogLogger
import ai.asleep.asleepsdk.util.errorLog
import ai.asleep.asleepsdk.util.warnLog
import java.io.File

/**
 * Uploads the queued spectrogram files of a session, retrying failed uploads.
 */
class UploadTask(
    private val asleepConfig: AsleepConfig,
    val sessionId: String,
    private val startSeqNum: Int,
    private val uploadTaskListener: UploadListener,
    private val immediate: Boolean = false
) : Runnable {

    /**
     * Filled by other code before or while run is executing; run does not wait for new entries.
     */
    internal val fileQueue = FileQueue()
    /**
     * Pause before each retry, so a file that fails three times can hold the worker for about nine
     * seconds.
     */
    private val retryDelayMs = 3000
    private val maxRetries = 3

    /**
     * Volatile because stop() is called from another thread while run loops on the worker thread.
     */
    @Volatile
    private var stopRequested = false

    fun stop() {
        stopRequested = true
    }

    /**
     * Returns true to move on to the next file, either after success or after reporting that all
     * retries failed. Returns false to end the whole run.
     */
    private fun uploadData(seqFilePath: SeqFilePath): Boolean {
        var errorCode = 0
        var detail: String? = null

        for (attempt in 0 until maxRetries) {
            if (stopRequested) return false
            if (Asleep.asleepStatus !== AsleepStatus.Started) {
                DatadogLogger.addLog(DatadogLogger.LogLevel.W, "UploadDataTask", "Status is ${Asleep.asleepStatus.name}. Stopping task silently.")
                return false
            }

            val result = Asleep.apiManager?.uploadMelSpectrogramData(
                asleepConfig.userId!!, sessionId, seqFilePath, startSeqNum
            )

            // Rechecked after the call because stop() or a status change may happen while the
            // request is in flight; the result is then discarded silently.
            if (stopRequested || Asleep.asleepStatus !== AsleepStatus.Started) {
                DatadogLogger.addLog(DatadogLogger.LogLevel.W, "UploadDataTask",
                    "Status changed during API call. Stopping task silently. (status=${Asleep.asleepStatus.name}, shouldStop=$stopRequested)")
                return false
            }

            when {
                // A null result counts as a failed attempt and keeps any detail from an earlier
                // attempt.
                result == null -> {
                    errorCode = AsleepErrorCode.ERR_UPLOAD_FAILED
                    try { Thread.sleep(retryDelayMs.toLong()) } catch (_: InterruptedException) { return false }
                }
                result.statusCode in 200..299 -> {
                    // Post to main thread
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        // The reported sequence is relative to startSeqNum: file seqNum 4 with
                        // startSeqNum 100 gives 104.
                        uploadTaskListener.onUpload(seqFilePath.seqNum + startSeqNum)
                    }
                    return true
                }
                // Client errors are not retried; they report that tracking was terminated, and the
                // false return clears the queue.
                result.statusCode in 400..499 -> {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        uploadTaskListener.onFail(AsleepErrorCode.ERR_UPLOAD_TRACKING_TERMINATED, result.statusCode, result.detail ?: "")
                    }
                    return false
                }
                result.statusCode in 500..599 -> {
                    try { Thread.sleep(retryDelayMs.toLong()) } catch (_: InterruptedException) { return false }
                    errorCode = AsleepErrorCode.ERR_UPLOAD_SERVER_ERROR
                    detail = result.detail
                    errorLog("uploadData http ${result.statusCode}")
                }
                else -> {
                    try { Thread.sleep(retryDelayMs.toLong()) } catch (_: InterruptedException) { return false }
                    errorCode = AsleepErrorCode.ERR_UPLOAD_FAILED
                    detail = result.detail
                }
            }
        }

        // All attempts failed: reports the last error code with HTTP status 0 and still returns
        // true, so run continues with the next file.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            uploadTaskListener.onFail(errorCode, 0, detail ?: "")
        }
        return true
    }

    private fun deleteFile(path: String?) {
        path?.let {
            val file = File(it)
            if (file.exists()) file.delete()
        }
    }

    private fun clearRemainingFiles() {
        while (fileQueue.queueLength > 0) {
            val seqFile = fileQueue.dequeue()
            seqFile?.let { deleteFile(it.filePath) }
        }
    }

    override fun run() {
        try {
            while (!stopRequested) {
                // Ends as soon as the queue is empty, so files queued afterwards need another run.
                if (fileQueue.queueLength <= 0) break
                val seqFilePath = fileQueue.dequeue() ?: continue

                if (!immediate) {
                    val finished = uploadData(seqFilePath)
                    // The file is deleted whether or not its upload succeeded.
                    deleteFile(seqFilePath.filePath)
                    if (!finished) {
                        clearRemainingFiles()
                        break
                    }
                } else {
                    // In immediate mode, onUpload is called directly on the worker thread rather
                    // than posted to the main looper.
                    uploadTaskListener.onUpload(seqFilePath.seqNum + startSeqNum)
                    deleteFile(seqFilePath.filePath)
                }
            }
        } catch (e: InterruptedException) {
            warnLog("UploadDataTask", e)
            DatadogLogger.addLog(DatadogLogger.LogLevel.E, "UploadDataTask", "(InterruptedException)${e.message}")
        } catch (e: Exception) {
            warnLog("UploadDataTask", e)
            DatadogLogger.addLog(DatadogLogger.LogLevel.E, "UploadDataTask", "(Exception)${e.message}")
        }
    }
}
