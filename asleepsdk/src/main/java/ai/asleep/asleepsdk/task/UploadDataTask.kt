/*
 * Drains a queue of sequence files on a worker thread, uploading each through the shared API
 * manager and deleting it after its attempt, then reporting to the tracking listener on the main
 * looper. run takes files in queue order and calls uploadData for each. A true result moves on to
 * the next file, while false deletes every file still queued and ends the run. The stop flag and
 * the global Asleep status are checked before and after each API call, so either can end the work
 * between attempts.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.recorder.FileQueue
import ai.asleep.asleepsdk.recorder.SeqFilePath
import ai.asleep.asleepsdk.tracking.SleepTrackingManager
import ai.asleep.asleepsdk.util.DatadogLogger
import ai.asleep.asleepsdk.util.DatadogLogger.LogLevel
import ai.asleep.asleepsdk.util.errorLog
import ai.asleep.asleepsdk.util.warnLog
import android.os.Handler
import android.os.Looper
import java.io.File

class UploadDataTask(
    private val asleepConfig: AsleepConfig,
    val sessionId: String,
    private val sequenceOffset: Int,
    private val trackingListener: SleepTrackingManager.TrackingListener,
    private val skipUpload: Boolean = false,
) : Runnable {

    /**
     * Nothing here enqueues files, and run ends as soon as it finds the queue empty, so files
     * added after that need another run.
     */
    internal val fileQueue: FileQueue = FileQueue()

    /**
     * Milliseconds slept before each retry. With maxRetries of 3, a file that keeps failing takes
     * three sleeps, about 9 seconds plus call time, before onFail is posted.
     */
    private val retryDelay = 3000
    private val maxRetries = 3

    @Volatile
    private var stopRequested = false

    /**
     * Returns true to go on with the next file: on success, on a 4xx other than 401/403/404, or
     * when retries are used up. Returns false to end the whole run: on stop, on a status other
     * than Started, on 401/403/404, or on an interrupted sleep.
     */
    private fun uploadData(seqFile: SeqFilePath): Boolean {
        var attempts = 0
        var lastErrorCode = 0
        var lastErrorDetail: String? = null

        while (!stopRequested) {
            if (Asleep.asleepStatus != Asleep.AsleepStatus.Started) {
                DatadogLogger.addLog(LogLevel.W, "UploadDataTask", "Status is ${Asleep.asleepStatus.name}. Stopping task silently.")
                return false
            }

            val uploadDataResponse = Asleep.apiManager?.uploadMelSpectrogramData(
                asleepConfig.userId!!,
                sessionId,
                seqFile,
                sequenceOffset
            )

            // Rechecked because the call can take long; a stop or status change during it drops
            // the response without any callback.
            if (stopRequested || Asleep.asleepStatus != Asleep.AsleepStatus.Started) {
                DatadogLogger.addLog(
                    LogLevel.W, "UploadDataTask",
                    "Status changed during API call. Stopping task silently. (status=${Asleep.asleepStatus.name}, shouldStop=$stopRequested)"
                )
                return false
            }

            // A null response counts as a retryable failure. lastErrorDetail is left as it was, so
            // it stays null unless an earlier attempt set it.
            if (uploadDataResponse == null) {
                lastErrorCode = AsleepErrorCode.ERR_UPLOAD_FAILED
                try {
                    Thread.sleep(retryDelay.toLong())
                } catch (e: InterruptedException) {
                    return false
                }
            } else {
                val statusCode = uploadDataResponse.statusCode

                when {
                    statusCode in 200..299 -> {
                        // Success - all 2xx are successful status codes
                        Handler(Looper.getMainLooper()).post {
                            // The listener gets the sequence number plus the offset, e.g. seqNum 5
                            // with sequenceOffset 10 reports 15.
                            trackingListener.onUpload(seqFile.seqNum + sequenceOffset)
                        }
                        return true
                    }

                    // These errors end the run, so run deletes this file and every file still
                    // queued.
                    statusCode == 401 -> {
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(AsleepErrorCode.ERR_UPLOAD_UNAUTHORIZED, uploadDataResponse.detail ?: "")
                        }
                        return false
                    }

                    statusCode == 403 -> {
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(AsleepErrorCode.ERR_UPLOAD_FORBIDDEN, uploadDataResponse.detail ?: "")
                        }
                        return false
                    }

                    statusCode == 404 -> {
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(AsleepErrorCode.ERR_UPLOAD_NOT_FOUND, uploadDataResponse.detail ?: "")
                        }
                        return false
                    }

                    // Errors tied to this one file are reported but not retried; the file is still
                    // deleted and the next one is tried.
                    statusCode == 400 -> {
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(AsleepErrorCode.ERR_UPLOAD_BAD_REQUEST, uploadDataResponse.detail ?: "")
                        }
                        return true // Continue with next file
                    }

                    statusCode == 413 -> {
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(AsleepErrorCode.ERR_UPLOAD_TOO_LARGE, uploadDataResponse.detail ?: "")
                        }
                        return true // Continue with next file
                    }

                    statusCode == 422 -> {
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(AsleepErrorCode.ERR_UPLOAD_UNPROCESSABLE, uploadDataResponse.detail ?: "")
                        }
                        return true // Continue with next file
                    }

                    // Must stay after the specific 4xx cases, since when takes the first branch
                    // that matches.
                    statusCode in 400..499 -> {
                        // Other 4xx errors - always continue
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(AsleepErrorCode.ERR_UPLOAD_FAILED, uploadDataResponse.detail ?: "")
                        }
                        return true
                    }

                    statusCode in 500..599 -> {
                        try {
                            Thread.sleep(retryDelay.toLong())
                        } catch (e: InterruptedException) {
                            return false
                        }
                        lastErrorCode = AsleepErrorCode.ERR_UPLOAD_SERVER_ERROR
                        lastErrorDetail = uploadDataResponse.detail
                        errorLog("uploadData http " + uploadDataResponse.statusCode)
                    }

                    else -> {
                        // Unknown status codes
                        try {
                            Thread.sleep(retryDelay.toLong())
                        } catch (e: InterruptedException) {
                            return false
                        }
                        lastErrorCode = AsleepErrorCode.ERR_UPLOAD_FAILED
                        lastErrorDetail = uploadDataResponse.detail
                    }
                }
            }

            // Only the null, 5xx and unknown-status branches reach this count; every other branch
            // has already returned.
            attempts++
            if (attempts >= maxRetries) {
                Handler(Looper.getMainLooper()).post {
                    trackingListener.onFail(lastErrorCode, lastErrorDetail ?: "")
                }
                return true // Continue with next file after max retries
            }
        }

        // Reached only when stop was requested at the top of the retry loop.
        return false
    }

    /**
     * A null path or an already missing file is skipped, and the result of delete is not checked.
     */
    private fun deleteFile(filePath: String?) {
        filePath?.let {
            val file = File(it)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    /**
     * Deletes the file of every entry still queued after a run that ended early.
     */
    private fun clearRemainingFiles() {
        while (fileQueue.queueLength > 0) {
            val seqFile = fileQueue.dequeue()
            seqFile?.let { deleteFile(it.filePath) }
        }
    }

    /**
     * Does not interrupt a running call or retry sleep. The flag is seen at the next check, and if
     * that check is inside uploadData, run also deletes the remaining files.
     */
    fun stop() {
        stopRequested = true
    }

    override fun run() {
        try {
            while (!stopRequested) {
                if (fileQueue.queueLength <= 0) {
                    break
                }
                // A null dequeue loops back to the checks rather than ending the run.
                val seqFile = fileQueue.dequeue() ?: continue

                // With skipUpload, each file is reported as uploaded and deleted without a network
                // call; this onUpload runs on the worker thread, not on the main looper.
                if (skipUpload.not()) {
                    val uploadResult = uploadData(seqFile)
                    // Deleted whatever the result, so a file that failed all its retries is never
                    // uploaded again.
                    deleteFile(seqFile.filePath)

                    if (uploadResult == false) {
                        clearRemainingFiles()
                        break
                    }
                } else {
                    // Simulate upload without actual API call
                    trackingListener.onUpload(seqFile.seqNum + sequenceOffset)

                    deleteFile(seqFile.filePath)
                }
            }
        } catch (e: InterruptedException) {
            // Exceptions end the run and are only logged, and files still queued are left in
            // place.
            warnLog("UploadDataTask", e)
            DatadogLogger.addLog(LogLevel.E, "UploadDataTask", "(InterruptedException)${e.message}")
        } catch (e: Exception) {
            warnLog("UploadDataTask", e)
            DatadogLogger.addLog(LogLevel.E, "UploadDataTask", "(Exception)${e.message}")
        }
    }
}
