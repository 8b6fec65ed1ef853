package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.StatusLogger
import ai.asleep.asleepsdk.AsleepStatusUtil
import ai.asleep.asleepsdk.task.UploadListener
import ai.asleep.asleepsdk.util.warnLog
import ai.asleep.asleepsdk.util.DatadogLogger
import ai.asleep.asleepsdk.util.PrefsStore

import android.os.Handler
import android.os.Looper

/**
 * Adapter class that wraps the UploadListener interface to handle audio upload events
 * during sleep tracking and forward them to TrackingListener.
 *
 * @param manager The SleepTrackingManager instance managing the sleep tracking session
 * @param cloudThread The CloudTrackingThread whose TrackingListener receives the events
 */
internal class UploadListenerAdapter(
    private val manager: SleepTrackingManager,
    private val cloudThread: SleepTrackingManager.CloudTrackingThread
) : UploadListener {
    /**
     * Called when audio data is successfully uploaded.
     * Forwards the success event to TrackingListener if a session is active.
     *
     * @param index The index of the uploaded audio chunk
     */
    override fun onUpload(index: Int) {
        // Events that arrive after the session is cleared are dropped, so nothing reaches the
        // listener or the upload log.
        if (manager.sessionId == null) return
        Handler(Looper.getMainLooper()).post { cloudThread.trackingListener.onUpload(index) }
        // 1 marks a successful chunk; onFail adds 0, so the buffer is a success and failure
        // bitmap.
        manager.logAudioBuffer.add(1)
        // The bitmap is flushed once per segment, labelled with the index of its first chunk, e.g.
        // startIndex 0, segmentSeconds 60, chunkIndex 2 gives 120.
        if (manager.logAudioBuffer.size >= manager.segmentSeconds) {
            DatadogLogger.addLog(
                DatadogLogger.LogLevel.I,
                "upload",
                (manager.startIndex + manager.segmentSeconds * manager.chunkIndex).toString() + " " + manager.logAudioBuffer.joinToString(
                    ""
                ).replace(("(.{" + manager.logChunkLength + "})").toRegex(), "$1 ")
            )
            manager.logAudioBuffer.clear()
            manager.chunkIndex++
        }
        // Copied to a local so the smart cast holds, since the property may change on another
        // thread.
        val ondeviceHighball = manager.ondeviceHighball
        // The model load failure is only checked on a successful upload, so tracking stops at the
        // next chunk after it fails.
        if (manager.ondeviceMode && ondeviceHighball != null && ondeviceHighball.isModelLoadFailed) {
            // on-device模型加载失败，停止追踪
            warnLog("Failed to load the model.")
            DatadogLogger.addLog(
                DatadogLogger.LogLevel.E,
                "SleepTrackingManager",
                "onUpload ondeviceModelLoadFailed"
            )
            // 停止追踪
            manager.ondeviceHighball?.resetHighball()
            StatusLogger.logStatus(Asleep, AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, Asleep.AsleepStatus.Stopped, "asleepStatus: "))
            // The session id is cleared before stopping, so later upload callbacks return early at
            // the session check above.
            manager.sessionId = null
            // 停止 onDevice 录音
            manager.stopRecord()
            // 清理缓存
            PrefsStore.removeAll(manager.context)
            manager.forceStopSleepTracking()
        }
    }

    /**
     * Called when audio data upload fails.
     * Handles different error codes appropriately:
     * - 11006: Logs "unsilenced" warning and forwards to TrackingListener
     * - 11005: Logs "silenced" warning and forwards to TrackingListener
     * - 23499: Terminates tracking session and notifies TrackingListener
     * - Other errors: Forwards to TrackingListener and records the failed chunk in the upload log
     *
     * @param errorCode The error code indicating the type of failure
     * @param statusCode The HTTP status code if applicable
     * @param detail Detailed error information
     */
    override fun onFail(errorCode: Int, statusCode: Int, detail: String) {
        // 11005 and 11006 report silence state, so they leave the upload log alone; other failures
        // count as a failed chunk.
        when (errorCode) {
            AsleepErrorCode.ERR_AUDIO_UNSILENCED -> {
                Handler(Looper.getMainLooper()).post {
                    cloudThread.trackingListener.onFail(
                        errorCode, detail
                    )
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.W, "audio", "unsilenced")
            }

            AsleepErrorCode.ERR_AUDIO_SILENCED -> {
                Handler(Looper.getMainLooper()).post {
                    cloudThread.trackingListener.onFail(
                        errorCode, detail
                    )
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.W, "audio", "silenced")
            }

            // 23499 ends the session; the teardown runs on its own thread, so this callback
            // returns at once and the listener hears of it only after cleanup.
            AsleepErrorCode.ERR_UPLOAD_TRACKING_TERMINATED -> {
                val thread = Thread(Runnable {
                    val datadogLogger = DatadogLogger

                    datadogLogger.addLog(
                        DatadogLogger.LogLevel.E,
                        "tracking",
                        "HTTP error ($statusCode) during upload"
                    )

                    // Recording and the session task stop first, so no new chunks are added while
                    // the partial log is flushed.
                    manager.stopRecord()
                    manager.sessionTask?.stop()

                    // A partly filled segment is still logged here, unlike the full-segment flush,
                    // so the last chunks are not lost.
                    if (manager.logAudioBuffer.size > 0) {
                        datadogLogger.addLog(
                            DatadogLogger.LogLevel.I,
                            "upload",
                            (manager.startIndex + manager.segmentSeconds * manager.chunkIndex).toString() + " " + manager.logAudioBuffer.joinToString(
                                ""
                            ).replace(("(.{" + manager.logChunkLength + "})").toRegex(), "$1 ")
                        )
                        manager.logAudioBuffer.clear()
                    }
                    // The chunk counter is reset so a new session's log indices start again from
                    // startIndex.
                    manager.chunkIndex = 0

                    manager.closeSessionSilently(1)

                    StatusLogger.logStatus(
                        Asleep,
                        AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, Asleep.AsleepStatus.Stopped, "asleepStatus: ")
                    )
                    // The session id is cleared only after closing, as closeSessionSilently may
                    // still need it.
                    manager.sessionId = null
                    PrefsStore.removeAll(manager.context)
                    val ondeviceHighball = manager.ondeviceHighball
                    if (ondeviceHighball != null) {
                        ondeviceHighball.resetHighball()
                    }

                    datadogLogger.addLog(
                        DatadogLogger.LogLevel.E,
                        "tracking",
                        "Session terminated due to upload error"
                    )
                    // Logs are uploaded before the listener is told, so the failure record is sent
                    // even if the app exits on the callback.
                    datadogLogger.uploadLog()
                    // HTTP status code and its detail will be used for the detail param:
                    // e.g., "Upload failed with HTTP 401: Invalid access token"
                    val detailError: String = if (detail.isEmpty()) {
                        "Upload failed with HTTP $statusCode"
                    } else {
                        "Upload failed with HTTP $statusCode: $detail"
                    }
                    Handler(Looper.getMainLooper()).post {
                        cloudThread.trackingListener.onFail(
                            errorCode,
                            detailError
                        )
                    }
                })
                thread.start()
            }

            else -> {
                Handler(Looper.getMainLooper()).post {
                    cloudThread.trackingListener.onFail(
                        errorCode, detail
                    )
                }
                // 0 marks a failed chunk in the same bitmap that onUpload fills with 1.
                manager.logAudioBuffer.add(0)
                if (manager.logAudioBuffer.size >= manager.segmentSeconds) {
                    DatadogLogger.addLog(
                        DatadogLogger.LogLevel.I,
                        "upload",
                        (manager.startIndex + manager.segmentSeconds * manager.chunkIndex).toString() + " " + manager.logAudioBuffer.joinToString(
                            ""
                        ).replace(("(.{" + manager.logChunkLength + "})").toRegex(), "$1 ")
                    )
                    manager.logAudioBuffer.clear()
                    manager.chunkIndex++
                }
            }
        }
    }
}
