/*
 * Runs one sleep-tracking session from start to close. startSleepTracking checks the global Asleep
 * status, mic permission and odaStatus, then launches a CloudTrackingThread. That thread creates
 * or resumes a server session, starts an UploadTask on its own thread and starts the AudioRecorder
 * with that task's file queue. stopSleepTracking and forceStopSleepTracking launch a
 * StopTrackingThread that stops the upload thread and recorder, completes the session on the
 * server and clears stored state. The threads share the manager's sessionId, sessionTask,
 * trackingThread, ondeviceMode and index fields, and each listener call made in this class is
 * posted to the main looper. Status moves from TrackingReady or Stopped to Starting and then
 * Started, and from Started to Stopping and then Stopped; most failed starts fall back to
 * TrackingReady.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.Asleep.AsleepStatus
import ai.asleep.asleepsdk.AsleepSdk
import ai.asleep.asleepsdk.AttestationListener
import ai.asleep.asleepsdk.StatusLogger
import ai.asleep.asleepsdk.AsleepStatusUtil
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.Session
import ai.asleep.asleepsdk.data.SessionId
import ai.asleep.asleepsdk.db.DownloadState
import ai.asleep.asleepsdk.recorder.AudioRecorder
import ai.asleep.asleepsdk.recorder.OndeviceHighball
import ai.asleep.asleepsdk.recorder.RecordListener
import ai.asleep.asleepsdk.task.ModelLoadTask
import ai.asleep.asleepsdk.task.SessionAnalysisTask
import ai.asleep.asleepsdk.task.UploadTask
import ai.asleep.asleepsdk.util.errorLog
import ai.asleep.asleepsdk.util.infoLog
import ai.asleep.asleepsdk.util.warnLog
import ai.asleep.asleepsdk.util.DatadogLogger
import ai.asleep.asleepsdk.util.DatadogLogger.LogLevel
import ai.asleep.asleepsdk.util.PrefsStore

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

import androidx.annotation.Keep
import androidx.core.app.ActivityCompat

/**
 * One instance owns a single AudioRecorder, created in init and writing under the app's external
 * files directory. A non-null sessionId marks a session in progress, and startSleepTracking will
 * not start another while it is set.
 */
class SleepTrackingManager (
    val context: Context,
    private val asleepConfig: AsleepConfig,
    val trackingListener: TrackingListener
) {
    /**
     * Server id of the current session. CloudTrackingThread sets it after a create or resume, and
     * StopTrackingThread clears it once the close request returns a response. onRecord,
     * startSleepTracking and requestAnalysis all treat null as no session.
     */
    internal var sessionId: String? = null

    /**
     * StopTrackingThread and stopRecord join this thread, so a stop waits for a create or resume
     * that is still running.
     */
    private var cloudThread: CloudTrackingThread? = null
    private var stopThread: StopTrackingThread? = null
    /**
     * Runs sessionTask. When the previous thread has ended, onRecord replaces it with a fresh
     * Thread over the same task.
     */
    private var trackingThread: Thread? = null
    private var ondeviceModelDownloadThread: Thread? = null
    /**
     * Upload task of the current session, built at the end of CloudTrackingThread.run from the
     * session id and startIndex. Its fileQueue is handed to the recorder.
     */
    internal var sessionTask: UploadTask? = null
    /**
     * Values gathered for one log line. StopTrackingThread writes them out in groups of
     * logChunkLength characters and then empties the list.
     */
    internal val logAudioBuffer = mutableListOf<Int>()
    /**
     * Segment length in seconds. startIndex counts quarter segments, so one index step is 120 *
     * 1000 / 4 = 30000 ms.
     */
    internal val segmentSeconds = 120
    internal val logChunkLength = 10
    /**
     * Each new CloudTrackingThread resets chunkIndex and startIndex to 0. startIndex becomes
     * non-zero only when a stored session is resumed.
     */
    internal var chunkIndex = 0
    internal var startIndex = 0

    private val audioRecorder: AudioRecorder
    /**
     * Set to false for IDLE and to true only after attestation succeeds in the AVAILABLE branch.
     * When true, closing uses the on-device completion call with logit files, and analysis
     * receives ondeviceHighball.
     */
    internal var ondeviceMode = false
    internal var ondeviceHighball: OndeviceHighball? = null

    init {
        // Recorder failures are re-posted to the main looper, so trackingListener.onFail runs on
        // the main thread like the other callbacks here.
        audioRecorder = AudioRecorder(context.getExternalFilesDir(null)?.path.toString(), object : RecordListener {
                override fun onRecord(bufferVolume: Int, fileName: String) {
                    // restart the upload task if it has finished while a session is running
                    if((sessionId != null) && trackingThread?.isAlive == false && sessionTask != null) {
                        // A Thread cannot be started twice, so a new Thread is wrapped around the
                        // same sessionTask. isAlive == false is false while trackingThread is
                        // null, so nothing restarts before CloudTrackingThread has started the
                        // first upload thread.
                        trackingThread = Thread(sessionTask)
                        trackingThread?.start()
                    }
                }

                override fun onFail(errorCode: Int, detail: String) {
                    Handler(Looper.getMainLooper()).post { trackingListener.onFail(errorCode, detail) }
                }
            },
            context
        )
    }

    /**
     * Sends the close request for the current session without stopping threads, posting callbacks
     * or changing status, and only logs an exception. In on-device mode it passes the three logit
     * paths (three empty strings when ondeviceHighball is null) and a trailing true, then clears
     * the saved on-device data. Otherwise it passes unexpected, which defaults to 1, where the
     * regular stop passes 0. sessionId is left as it is.
     */
    internal fun closeSessionSilently(unexpected: Int = 1) {
        val id = sessionId
        if (id != null) {
            try {
                if (ondeviceMode) {
                    val path = context.filesDir
                    val paths = getOndeviceAILogitFiles(false)
                    Asleep.apiManager?.completeOndeviceSleepSession(
                        asleepConfig.userId, id, path,
                        paths[0], paths[1], paths[2],
                        true
                    )
                    ondeviceHighball?.clearSavedData()
                } else {
                    Asleep.apiManager?.completeSleepSession(asleepConfig.userId, id, unexpected)
                }
            } catch (e: Exception) {
                errorLog("closeSessionSilently", e)
            }
        }
    }

    /**
     * Worker that brings a session up. It checks the recorder, creates a new server session or
     * resumes the one stored in PrefsStore, then starts uploading and recording. Constructing it
     * resets the shared chunkIndex and startIndex, so a new run does not inherit the previous
     * session's offsets.
     */
    internal inner class CloudTrackingThread(
        private val recorder: AudioRecorder,
        private val asleepConfig: AsleepConfig,
        val trackingListener: TrackingListener
    ) : Thread() {
        init {
            chunkIndex = 0
            startIndex = 0
        }

        override fun run() {
            // A failed recorder check resets status to TrackingReady and reports
            // ERR_TRACKING_FAILED_CHECK_RECORDING before any server call is made.
            if (!recorder.checkRecording()) {
                infoLog(
                    AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                        .append(Asleep.asleepStatus.name).toString()
                )
                Handler(Looper.getMainLooper()).post {
                    trackingListener.onFail(
                        TrackingListener.ERR_TRACKING_FAILED_CHECK_RECORDING,
                        "Failed to check recording"
                    )
                }
                DatadogLogger.addLog(LogLevel.E, "audio", "fail check recording")
                return
            }

            // When odaStatus is AVAILABLE, the previous on-device session for this user is
            // completed first. A null userId skips this step.
            if(Asleep.odaStatus == AsleepSdk.OdaStatus.AVAILABLE) {
                asleepConfig.userId?.let { ondeviceHighball?.completePrevSession(true, it) }
            }

            // http request - start
            if (!PrefsStore.isTracking(context)) {
                // No stored session, so a new one is created. Every failure branch below resets
                // status to TrackingReady and leaves sessionId null, so run ends at the sessionId
                // check after the callback is posted.
                val result: TrackingResult? =
                    Asleep.apiManager?.createSleepSession(
                        asleepConfig.userId,
                        asleepConfig.service,
                        asleepConfig.callbackUrl,
                        ondeviceMode
                    )
                if (result == null) {
                    infoLog(
                        AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                            .append(Asleep.asleepStatus.name).toString()
                    )
                    Handler(Looper.getMainLooper()).post {
                        trackingListener.onFail(
                            TrackingListener.ERR_CREATE_FAILED,
                            ""
                        )
                    }
                } else if (result.statusCode in 200..299) {
                    // A 2xx result is cast to SessionId. The id, user, URLs and service are stored
                    // so a later run can resume through the else branch below. Status becomes
                    // Started before onCreate is posted.
                    val session = result.result as SessionId
                    sessionId = session.sessionId
                    PrefsStore.saveAsleepConfigAndSessionId(
                        context,
                        asleepConfig.userId ?: "",
                        asleepConfig.baseUrl,
                        asleepConfig.callbackUrl,
                        asleepConfig.service,
                        sessionId ?: ""
                    )
                    infoLog(
                        AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Started, "asleepStatus: ")
                            .append(Asleep.asleepStatus.name).toString()
                    )
                    Handler(Looper.getMainLooper()).post { trackingListener.onCreate() }
                    DatadogLogger.addLog(LogLevel.I, "tracking", "create $sessionId")
                } else {
                    // Non-2xx statuses map to ERR_CREATE constants whose last three digits repeat
                    // the HTTP status, e.g. 409 becomes 22409 ERR_CREATE_CONFLICT. Statuses
                    // without their own constant, such as 404, fall through to ERR_CREATE_FAILED
                    // 22000.
                    if (result.statusCode == 401) {
                        infoLog(
                            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                                .append(Asleep.asleepStatus.name).toString()
                        )
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(
                                TrackingListener.ERR_CREATE_UNAUTHORIZED,
                                result.detail ?: ""
                            )
                        }
                        DatadogLogger.addLog(LogLevel.E, "tracking", "create ERR_CREATE_UNAUTHORIZED")
                    } else if (result.statusCode == 409) {
                        infoLog(
                            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                                .append(Asleep.asleepStatus.name).toString()
                        )
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(
                                TrackingListener.ERR_CREATE_CONFLICT,
                                result.detail ?: ""
                            )
                        }
                        DatadogLogger.addLog(LogLevel.E, "tracking", "create ERR_CREATE_CONFLICT")
                    } else if (result.statusCode == 422) {
                        infoLog(
                            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                                .append(Asleep.asleepStatus.name).toString()
                        )
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(
                                TrackingListener.ERR_CREATE_VALIDATION,
                                result.detail ?: ""
                            )
                        }
                        DatadogLogger.addLog(LogLevel.E, "tracking", "create ERR_CREATE_VALIDATION")
                    } else if (result.statusCode in 500..599) {
                        infoLog(
                            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                                .append(Asleep.asleepStatus.name).toString()
                        )
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(
                                TrackingListener.ERR_CREATE_SERVER_ERROR,
                                result.detail ?: ""
                            )
                        }
                        DatadogLogger.addLog(
                            LogLevel.E,
                            "tracking",
                            "create ERR_CREATE_SERVER_ERROR"
                        )
                        errorLog("createSleepSession http ${result.statusCode}")
                    } else {
                        infoLog(
                            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                                .append(Asleep.asleepStatus.name).toString()
                        )
                        Handler(Looper.getMainLooper()).post {
                            trackingListener.onFail(
                                TrackingListener.ERR_CREATE_FAILED,
                                result.detail ?: ""
                            )
                        }
                        DatadogLogger.addLog(LogLevel.E, "tracking", "create ERR_CREATE_FAILED")
                    }
                }
            } else {
                // Resuming a stored session sends no create request and posts no onCreate.
                // startIndex is the elapsed time in quarter segments: 10 minutes since the stored
                // start gives 600000 / 30000 = 20. A null stored start time leaves startIndex at
                // 0.
                val startedTime = PrefsStore.loadSessionStartedTime(context)
                if (startedTime != null) startIndex = ((System.currentTimeMillis() - startedTime) / (segmentSeconds * 1000 / 4)).toInt() // 1/4 of segment length;
                StatusLogger.logStatus(Asleep,
                    AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Started, "asleepStatus: ")
                )
                // sessionId is read back from PrefsStore. If none is stored it stays null, and run
                // ends at the check below.
                sessionId = PrefsStore.loadSessionId(context)
                DatadogLogger.addLog(LogLevel.I, "tracking", "continue $sessionId")
            }
            // http request - end

            if (sessionId == null) {
                // Reached after any create failure or a missing stored id. run ends here, before
                // the upload task or the recorder is started.
                DatadogLogger.addLog(LogLevel.E, "tracking", "fail start")
                return
            }

            // The on-device component receives the user, the session and startIndex before the
            // upload task is built.
            if (ondeviceMode) {
                if (asleepConfig.userId != null) ondeviceHighball?.setUserId(asleepConfig.userId)
                if (sessionId != null) ondeviceHighball?.setSessionId(sessionId!!)
                ondeviceHighball?.setStartIndex(startIndex)
                // If the model download thread is still running, the component is reset and this
                // thread polls once a second until that thread ends. An interrupt is only logged,
                // and the wait continues.
                ondeviceModelDownloadThread?.let { thread ->
                    if (thread.isAlive) {
                        DatadogLogger.addLog(
                            LogLevel.I,
                            "SleepTrackingManager",
                            "StartTrackingThread waiting for ondeviceModelDownloadThread to finish"
                        )
                        ondeviceHighball?.resetHighball()
                        while (ondeviceModelDownloadThread!!.isAlive) {
                            try {
                                sleep(1000) // wait for 1 second
                            } catch (e: InterruptedException) {
                                warnLog("ondeviceModelDownloadThread", e)
                            }
                        }
                        DatadogLogger.addLog(
                            LogLevel.I,
                            "SleepTrackingManager",
                            "ondeviceModelDownloadThread finished"
                        )
                    }
                }
            }
            // The upload task starts on its own thread before recording. The recorder's fileQueue
            // is then set to the task's queue, so both use one queue object, and startRecording
            // comes last.
            sessionTask = UploadTask(asleepConfig, sessionId!!, startIndex, UploadListenerAdapter(this@SleepTrackingManager, this), ondeviceMode)
            trackingThread = Thread(sessionTask)
            trackingThread!!.start()
            audioRecorder.fileQueue = sessionTask?.fileQueue
            audioRecorder.startRecording()
        }
    }

    /**
     * Worker that ends a session. It stops the upload thread and recorder, sends the close request
     * and reports the result to trackingListener. forceStopSleepTracking passes a null listener,
     * so no callback is made in that case.
     */
    private inner class StopTrackingThread(
        private val recorder: AudioRecorder?,
        private val cloudThread: CloudTrackingThread?,
        val asleepConfig: AsleepConfig,
        val trackingListener: TrackingListener?
    ) : Thread() {
        override fun run() {
            // A recorder already marked stopped sends no close request. The on-device component is
            // reset, and status is set to Stopped only in on-device mode.
            if (recorder != null && recorder.recordStopped) {
                if (ondeviceMode) {
                    ondeviceHighball?.resetHighball()
                    Asleep.asleepStatus = AsleepStatus.Stopped
                }
                warnLog("Tracking: already stopped")
                return
            }
            if (cloudThread != null) {
                // Stops the upload task, gives its thread 100 ms to end and then interrupts it.
                // The recorder is flagged stopped before cloudThread is joined, and the join waits
                // for a create or resume that is still running.
                sessionTask?.stop()
                if (trackingThread?.isAlive == true) {
                    trackingThread?.join(100)
                    trackingThread?.interrupt()
                }
                recorder?.setRecordStopped()

                // log audio redundant string
                if(logAudioBuffer.size > 0) {
                    // Pending logAudioBuffer values are logged at offset chunkIndex *
                    // segmentSeconds + startIndex, e.g. chunkIndex 3 and startIndex 20 give 380.
                    // The values are joined with no separator, and a space follows every
                    // logChunkLength = 10 characters, so a 25-character string is logged as groups
                    // of 10, 10 and 5.
                    DatadogLogger.addLog(LogLevel.I, "upload", "${chunkIndex * segmentSeconds + startIndex} ${logAudioBuffer.joinToString("").replace(("(.{${logChunkLength}})").toRegex(), "$1 ")}")
                    logAudioBuffer.clear()
                }
                chunkIndex = 0
                
                try {
                    cloudThread.join()
                } catch (e: InterruptedException) {
                    cloudThread.interrupt()
                    warnLog("startTrackingThread", e)
                }
            }
            // stopRecording runs on every path past the early return, including when no
            // cloudThread exists.
            recorder?.stopRecording()

            // A close request is sent only when a session id exists. On-device mode sends the
            // completion with the logit file paths. Cloud mode passes 0 as the third argument,
            // where closeSessionSilently defaults to 1.
            val tempSessionId = sessionId
            if (tempSessionId != null) {
                val result: TrackingResult? = if(ondeviceMode) {
                    val path = context.filesDir
                    var paths = getOndeviceAILogitFiles(false)
                    Asleep.apiManager?.completeOndeviceSleepSession(asleepConfig.userId, tempSessionId, path, paths[0], paths[1], paths[2])
                } else {
                    Asleep.apiManager?.completeSleepSession(asleepConfig.userId, tempSessionId, 0)
                }

                // A null result reports ERR_CLOSE_FAILED with an empty detail. It is the only path
                // that keeps sessionId, so the Stopped status log further down is skipped.
                // PrefsStore is still cleared at the end.
                if (result == null) {
                    infoLog(
                        AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Stopped, "asleepStatus: ")
                            .append(Asleep.asleepStatus.name).toString()
                    )
                    Handler(Looper.getMainLooper()).post { trackingListener?.onFail(
                        TrackingListener.ERR_CLOSE_FAILED,
                        ""
                    ) }
                } else if (result.statusCode in 200..299) {
                    // Success clears the session id and stored prefs, drops the on-device saved
                    // data and sets Stopped. onClose is then posted with the id captured before
                    // clearing.
                    sessionId = null
                    PrefsStore.removeAll(context)
                    if(ondeviceMode) ondeviceHighball?.clearSavedData()
                    infoLog(
                        AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Stopped, "asleepStatus: ")
                            .append(Asleep.asleepStatus.name).toString()
                    )
                    Handler(Looper.getMainLooper()).post { trackingListener?.onClose(tempSessionId) }
                    DatadogLogger.addLog(LogLevel.I, "tracking", "close $tempSessionId")
                } else {
                    // Error codes follow the create pattern with prefix 24, e.g. 404 becomes 24404
                    // ERR_CLOSE_NOT_FOUND, and unmatched statuses give ERR_CLOSE_FAILED 24000.
                    // Every branch in this group ends with sessionId set to null. All of them
                    // except the fallback also clear the on-device saved data.
                    if (result.statusCode == 401) {
                        if(ondeviceMode) ondeviceHighball?.clearSavedData()
                        infoLog(
                            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Stopped, "asleepStatus: ")
                                .append(Asleep.asleepStatus.name).toString()
                        )
                        Handler(Looper.getMainLooper()).post {
                            trackingListener?.onFail(
                                TrackingListener.ERR_CLOSE_UNAUTHORIZED,
                                result.detail ?: ""
                            )
                        }
                        DatadogLogger.addLog(LogLevel.I, "tracking", "close ERR_CLOSE_UNAUTHORIZED")
                    } else if (result.statusCode == 403) {
                        sessionId = null
                        if(ondeviceMode) ondeviceHighball?.clearSavedData()
                        infoLog(
                            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Stopped, "asleepStatus: ")
                                .append(Asleep.asleepStatus.name).toString()
                        )
                        Handler(Looper.getMainLooper()).post {
                            trackingListener?.onFail(
                                TrackingListener.ERR_CLOSE_FORBIDDEN,
                                result.detail ?: ""
                            )
                        }
                        DatadogLogger.addLog(LogLevel.I, "tracking", "close ERR_CLOSE_FORBIDDEN")
                    } else if (result.statusCode == 400) {
                        if(ondeviceMode) ondeviceHighball?.clearSavedData()
                        infoLog(
                            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Stopped, "asleepStatus: ")
                                .append(Asleep.asleepStatus.name).toString()
                        )
                        Handler(Looper.getMainLooper()).post {
                            trackingListener?.onFail(
                                TrackingListener.ERR_CLOSE_BAD_REQUEST,
                                result.detail ?: ""
                            )
                        }
                        DatadogLogger.addLog(LogLevel.I, "tracking", "close ERR_CLOSE_BAD_REQUEST")
                    } else if (result.statusCode == 404) {
                        sessionId = null
                        if(ondeviceMode) ondeviceHighball?.clearSavedData()
                        infoLog(
                            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Stopped, "asleepStatus: ")
                                .append(Asleep.asleepStatus.name).toString()
                        )
                        Handler(Looper.getMainLooper()).post {
                            trackingListener?.onFail(
                                TrackingListener.ERR_CLOSE_NOT_FOUND,
                                result.detail ?: ""
                            )
                        }
                        DatadogLogger.addLog(LogLevel.I, "tracking", "close ERR_CLOSE_NOT_FOUND")
                    } else if (result.statusCode in 500..599) {
                        if(ondeviceMode) ondeviceHighball?.clearSavedData()
                        infoLog(
                            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Stopped, "asleepStatus: ")
                                .append(Asleep.asleepStatus.name).toString()
                        )
                        Handler(Looper.getMainLooper()).post {
                            trackingListener?.onFail(
                                TrackingListener.ERR_CLOSE_SERVER_ERROR,
                                result.detail ?: ""
                            )
                        }
                        DatadogLogger.addLog(
                            LogLevel.I,
                            "tracking",
                            "close ERR_CLOSE_SERVER_ERROR"
                        )
                        errorLog("completeSleepSession http ${result.statusCode}")
                    } else {
                        infoLog(
                            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Stopped, "asleepStatus: ")
                                .append(Asleep.asleepStatus.name).toString()
                        )
                        Handler(Looper.getMainLooper()).post { trackingListener?.onFail(
                            TrackingListener.ERR_CLOSE_FAILED,
                            result.detail ?: ""
                        ) }
                        DatadogLogger.addLog(LogLevel.I, "tracking", "close ERR_CLOSE_FAILED")
                    }
                    sessionId = null
                }
            }
            // Logs Stopped when no session id remains, that is, when there was no session to close
            // or the close returned any non-null result.
            if (sessionId == null) {
                StatusLogger.logStatus(
                    Asleep,
                    AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Stopped, "asleepStatus: ")
                )
            }
            // These last steps run whatever the close result: logs are uploaded, stored prefs are
            // removed and the on-device component is reset.
            DatadogLogger.uploadLog()
            PrefsStore.removeAll(context)
            ondeviceHighball?.resetHighball()
        }
    }

    /**
     * Stops recording without sending anything to the server. It marks the recorder stopped, waits
     * for cloudThread to finish and then stops the recorder. It does nothing when the recorder is
     * already marked stopped.
     */
    internal fun stopRecord() {
        if (!audioRecorder.recordStopped) {
            audioRecorder.setRecordStopped()
            if (cloudThread != null) {
                try {
                    cloudThread!!.join()
                } catch (e: InterruptedException) {
                    cloudThread!!.interrupt()
                    warnLog("stopRecord", e)
                }
            }
            audioRecorder.stopRecording()
        }
    }

    /**
     * Public entry point to start tracking, allowed only from TrackingReady or Stopped. It moves
     * status to Starting, then requires mic permission and no current sessionId. The session
     * itself is set up on CloudTrackingThread: at once for IDLE, or after attestation succeeds for
     * AVAILABLE. VALIDATING and UNAVAILABLE return status to TrackingReady and report an error.
     */
    @Keep
    fun startSleepTracking() {
        if (Asleep.asleepStatus != AsleepStatus.TrackingReady && Asleep.asleepStatus != AsleepStatus.Stopped) {
            warnLog("Cannot start because the current state is ${Asleep.asleepStatus.name}")
            return
        }

        StatusLogger.logStatus(
            Asleep,
            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Starting, "asleepStatus: ")
        )
        // request record audio permission - start
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            infoLog(
                AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                    .append(Asleep.asleepStatus.name).toString()
            )
            Handler(Looper.getMainLooper()).post {
                trackingListener.onFail(
                    TrackingListener.ERR_START_NO_MIC_PERMISSION,
                    "No mic permission"
                )
            }
            return
        }
        // request record audio permission - end

        if (sessionId != null) {
            warnLog("Tracking: already started")
            return
        }
        // The receiver is registered before branching on odaStatus, so it is also registered when
        // the branch then reports a failure. stopSleepTracking unregisters it.
        DatadogLogger.registerReceiver()
        when (Asleep.odaStatus) {
            AsleepSdk.OdaStatus.VALIDATING -> {
                StatusLogger.logStatus(
                    Asleep,
                    AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                )
                warnLog("Setup has not been completed yet")
                Handler(Looper.getMainLooper()).post {
                    trackingListener.onFail(
                        TrackingListener.ERR_START_SETUP_IS_NOT_COMPLETED,
                        "Setup has not been completed yet."
                    )
                }
            }
            AsleepSdk.OdaStatus.UNAVAILABLE -> {
                StatusLogger.logStatus(
                    Asleep,
                    AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                )
                warnLog("ODA is unavailable.")
                Handler(Looper.getMainLooper()).post {
                    trackingListener.onFail(
                        TrackingListener.ERR_START_ODA_IS_UNAVAILABLE,
                        "ODA is unavailable."
                    )
                }
            }
            // Without on-device analysis the night is tracked in the cloud.
            AsleepSdk.OdaStatus.IDLE -> {
                ondeviceMode = false
                infoLog("Tracking: request start tracking - Cloud")
                cloudThread = CloudTrackingThread(audioRecorder, asleepConfig, trackingListener)
                cloudThread?.start()
            }
            AsleepSdk.OdaStatus.AVAILABLE -> {
                // On-device tracking needs a completed model download. Model loading and
                // attestation then run on a separate thread, and only onSuccess sets ondeviceMode
                // and starts CloudTrackingThread. A null userId returns from startSleepTracking at
                // this point with no callback.
                ondeviceHighball = OndeviceHighball.instance
                val dbHelper = Asleep.dbHelper
                if(dbHelper?.modelDownloadState == DownloadState.COMPLETED) {
                    val ondeviceModelLoadThread = Thread(ModelLoadTask(asleepConfig.userId ?: return, ondeviceHighball, object : AttestationListener {
                        override fun onSuccess() {
                            DatadogLogger.addLog(LogLevel.I, "attestation", "success")
                            ondeviceMode = true
                            infoLog("Tracking: succeeded attestation and request start tracking - ODA")
                            cloudThread = CloudTrackingThread(audioRecorder, asleepConfig, trackingListener)
                            cloudThread?.start()
                        }

                        // Attestation failure resets status to TrackingReady and does not change
                        // ondeviceMode.
                        override fun onFail(errorCode: Int, detail: String) {
                            errorLog("Tracking: failed attestation")
                            DatadogLogger.addLog(LogLevel.E, "attestation", "fail $errorCode - $detail")
                            StatusLogger.logStatus(
                                Asleep,
                                AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                            )
                            // Only attestation error 10003 is reported to the listener, as
                            // ERR_CREATE_FAILED. Other attestation errors only log and reset the
                            // status.
                            if(errorCode == 10003) {
                                Handler(Looper.getMainLooper()).post {
                                    trackingListener.onFail(
                                        TrackingListener.ERR_CREATE_FAILED,
                                        detail
                                    )
                                }
                            }
                        }
                    }))
                    ondeviceModelLoadThread.start()
                } else {
                    // Without a completed download the start is dropped: status goes back to
                    // TrackingReady and no listener callback is made.
                    warnLog("Tracking: attestation is not prepared yet.")
                    DatadogLogger.addLog(LogLevel.E, "attestation", "Attestation is not prepared yet.")
                    StatusLogger.logStatus(
                        Asleep,
                        AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.TrackingReady, "asleepStatus: ")
                    )
                }
            }
        }
    }

    /**
     * Public entry point to stop, accepted only in Started. It moves status to Stopping,
     * unregisters the receiver registered at start and runs the close on StopTrackingThread. It
     * returns before the close finishes.
     */
    @Keep
    fun stopSleepTracking() {
        if (Asleep.asleepStatus != AsleepStatus.Started) {
            warnLog("Cannot start because the current state is ${Asleep.asleepStatus.name}")
            return
        }

        StatusLogger.logStatus(
            Asleep,
            AsleepStatusUtil.setStatusAndCreateBuilder(Asleep, AsleepStatus.Stopping, "asleepStatus: ")
        )
        infoLog("Tracking: request stop")
        DatadogLogger.unregisterReceiver()
        stopThread = StopTrackingThread(
            audioRecorder, cloudThread, asleepConfig, trackingListener
        )
        stopThread?.start()
    }

    /**
     * Runs the same StopTrackingThread with no listener, so no callbacks are posted, and blocks
     * the caller until it ends. It checks no status first. If the wait is interrupted, the stop
     * thread is interrupted too.
     */
    fun forceStopSleepTracking() {
        stopThread = StopTrackingThread(audioRecorder, cloudThread, asleepConfig, null)
        stopThread?.start()
        try {
            stopThread!!.join()
        } catch (e: InterruptedException) {
            stopThread!!.interrupt()
            warnLog("forceStopSleepTracking", e)
        }
    }

    /**
     * Starts a SessionAnalysisTask on a new thread for the current session. A null or empty
     * session id posts ERR_ANALYSIS_NO_SESSION_ID instead. The on-device component is passed only
     * in on-device mode, and null otherwise.
     */
    @Keep
    fun requestAnalysis(analysisListener: AnalysisListener) {
        if (sessionId == null || sessionId!!.isEmpty()) {
            Handler(Looper.getMainLooper()).post { analysisListener.onFail(
                TrackingListener.ERR_ANALYSIS_NO_SESSION_ID,
                "SessionId is empty."
            ) }

            return
        }
        infoLog("Tracking: request analysis")
        val analysisTask = SessionAnalysisTask(
            asleepConfig,
            sessionId!!,
            analysisListener,
            if (ondeviceMode) ondeviceHighball else null
        )
        val analysisThread = Thread(analysisTask)
        analysisThread.start()
    }

    @Keep
    interface AnalysisListener {
        fun onSuccess(session: Session)
        fun onFail(errorCode: Int, detail: String)
    }

    /**
     * Error codes are grouped by step: 10000 to 11003 for checks while starting, 22xxx for create,
     * 23xxx for upload, 24xxx for close, 25000 for tracking and 31000 for analysis.
     */
    @Keep
    interface TrackingListener {
        fun onCreate()

        fun onUpload(sequence: Int)

        fun onClose(sessionId: String)

        fun onFail(errorCode: Int, detail: String)

        companion object {
            const val ERR_START_NO_MIC_PERMISSION = 11002

            const val ERR_START_SETUP_IS_NOT_COMPLETED = 10000
            const val ERR_START_ODA_IS_UNAVAILABLE = 10001

            // Create codes are 22 followed by the HTTP status. ERR_CREATE_FAILED 22000 covers
            // other statuses, a missing response and attestation error 10003.
            const val ERR_CREATE_UNAUTHORIZED = 22401
            const val ERR_CREATE_CONFLICT = 22409
            const val ERR_CREATE_FAILED = 22000
            const val ERR_CREATE_VALIDATION = 22422
            const val ERR_CREATE_SERVER_ERROR = 22500

            // Upload codes use the same pattern with prefix 23.
            const val ERR_UPLOAD_UNAUTHORIZED = 23401
            const val ERR_UPLOAD_CONFLICT = 23409
            const val ERR_UPLOAD_FAILED = 23000
            const val ERR_UPLOAD_FORBIDDEN = 23403
            const val ERR_UPLOAD_BAD_REQUEST = 23400
            const val ERR_UPLOAD_TOO_MANY_REQUESTS = 23429
            const val ERR_UPLOAD_SERVER_ERROR = 23500

            const val ERR_TRACKING_EXCEPTION = 25000
            const val ERR_TRACKING_FAILED_CHECK_RECORDING = 11003

            // Close codes use prefix 24. ERR_CLOSE_FAILED 24000 also covers a missing response.
            const val ERR_CLOSE_UNAUTHORIZED = 24401
            const val ERR_CLOSE_FORBIDDEN = 24403
            const val ERR_CLOSE_BAD_REQUEST = 24400
            const val ERR_CLOSE_NOT_FOUND = 24404
            const val ERR_CLOSE_SERVER_ERROR = 24500
            const val ERR_CLOSE_FAILED = 24000

            const val ERR_ANALYSIS_NO_SESSION_ID = 31000
        }
    }

    /**
     * Wraps the current sessionId, which is null before a session is created and after most
     * closes.
     */
    @Keep
    fun getTrackingStatus(): TrackingStatus {
        return TrackingStatus(sessionId)
    }

    /**
     * Returns the three logit file paths from the on-device component, or three empty strings when
     * there is no component.
     */
    fun getOndeviceAILogitFiles(isLastSession: Boolean): Array<String> {
        return (ondeviceHighball?.getLogitFiles(isLastSession) ?: arrayOf("","",""))
    }

    /**
     * HTTP status values by name.
     */
    private object StatusCodes {
        const val CONFLICT = 409
        const val FORBIDDEN = 403
        const val UNAUTHORIZED = 401
        const val BAD_REQUEST = 400
        const val TOO_MANY_REQUESTS = 429
    }
}
