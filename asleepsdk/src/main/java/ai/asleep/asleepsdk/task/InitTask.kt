/*
 * Initializes the SDK as a Runnable. It first stops any tracking session still live on the device.
 * It then either looks up the given user id on the server or creates a new one, and reports the
 * outcome to the listener on the main thread. Each server call runs on its own thread that is
 * joined at once, so run blocks its caller until every request has returned. Every branch that
 * handles a response writes the shared Asleep.asleepStatus, and success also clears PrefsStore and
 * drops Asleep.sleepTrackingManager. Afterwards run tags DatadogLogger with the resulting user id
 * and, when on-device analysis is available, completes the previous on-device session.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.Asleep.AsleepStatus
import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.UserId
import ai.asleep.asleepsdk.data.UserInfo
import ai.asleep.asleepsdk.AsleepSdk.OdaStatus
import ai.asleep.asleepsdk.recorder.OndeviceHighball
import ai.asleep.asleepsdk.tracking.SleepTrackingManager
import ai.asleep.asleepsdk.util.errorLog
import ai.asleep.asleepsdk.util.infoLog
import ai.asleep.asleepsdk.util.warnLog
import ai.asleep.asleepsdk.util.DatadogLogger
import ai.asleep.asleepsdk.util.PrefsStore
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * userId is a var because createUserId replaces it with the server-issued id; a null or empty
 * value at construction selects the create path in run.
 */
class InitTask(
    val context: Context,
    val apiKey: String,
    var userId: String?,
    val baseUrl: String?,
    private val extra: String?,
    val service: String?,
    private val listener: Asleep.AsleepConfigListener?,
    private val sleepTrackingManager: SleepTrackingManager?
) : Runnable {

    override fun run() {
        // DatadogLogger is referenced as a single shared object, so setting apiKey here changes it
        // for every later logging call, not just this task's.
        val datadogLogger = DatadogLogger
        datadogLogger.apiKey = apiKey
        datadogLogger.uploadLog()

        // 단말에 초기화가 추적 상태인 경우 중단처리
        if (null != sleepTrackingManager && null != sleepTrackingManager.getTrackingStatus().sessionId) {
            // This happens before the lookup or create, whose success paths set
            // Asleep.sleepTrackingManager to null, so the manager passed in is stopped first.
            sleepTrackingManager.forceStopSleepTracking()
        }

        // isNullOrEmpty sends both null and "" to createUserId, so an empty id is never sent to
        // the server lookup and fetchUserId can rely on a non-empty userId.
        if (!userId.isNullOrEmpty()) {
            // DB 데이터 초기화 필요한지 확인
            fetchUserId()
        } else {
            createUserId()
        }

        datadogLogger.addBatteryLog()
        // On the create path createUserId has set userId to the id the server issued.
        datadogLogger.userId = userId ?: ""

        // fetchUserId leaves open ON_DEVICE sessions alone, so this call handles them, only when
        // Asleep.odaStatus is AVAILABLE; it passes "" if userId is still null, for example after a
        // failed create.
        if (OdaStatus.AVAILABLE == Asleep.odaStatus) {
            OndeviceHighball.instance.completePrevSession(true, userId ?: "")
        }
    }

    /**
     * Runs CreateUserIdTask on a worker thread and waits for it, then maps the status code to
     * asleepStatus and one listener callback. If responseContent is null, for example when the
     * join was interrupted before the task finished, the let block is skipped and no callback is
     * posted.
     */
    private fun createUserId() {
        // The !! throws NullPointerException on the calling thread if Asleep.apiManager has not
        // been set before this task runs.
        val task = CreateUserIdTask(Asleep.apiManager!!)
        val thread = Thread(task)
        thread.start()
        try {
            thread.join()
        } catch (e: InterruptedException) {
            // The interruption is passed on to the worker, status is reset to Uninitialized, and
            // execution still continues to the response check below.
            thread.interrupt()
            warnLog("createUserId", e)
            Asleep.asleepStatus = AsleepStatus.Uninitialized
            infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
        }

        task.responseContent?.let { response ->
            if (response.statusCode in 200..299) {
                // A 2xx response must carry a UserId result; any other type makes this cast throw
                // ClassCastException.
                val userIdResult = response.result as UserId
                userId = userIdResult.userId
                // Built after userId is reassigned, so the config handed to onSuccess carries the
                // newly issued id rather than the null or empty one passed in.
                val asleepConfig = AsleepConfig(
                    apiKey,
                    userId,
                    baseUrl,
                    extra,
                    service
                )

                // userIDRegistry
                userId?.let { Asleep.setUserId(it) }
                // Every success path in this class clears all PrefsStore entries and drops the
                // shared tracking manager before reporting Initialized.
                PrefsStore.removeAll(context)
                Asleep.asleepStatus = AsleepStatus.Initialized
                Asleep.sleepTrackingManager = null
                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                // Posting to the main looper runs the listener on the main thread whichever thread
                // executes run; the lambda reads the userId property when it runs.
                Handler(Looper.getMainLooper()).post {
                    listener?.onSuccess(userId, asleepConfig)
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.I, "init", "create $userId")
            } else if (401 == response.statusCode) {
                Asleep.asleepStatus = AsleepStatus.Uninitialized
                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                Handler(Looper.getMainLooper()).post {
                    listener?.onFail(AsleepErrorCode.ERR_COMMON_UNAUTHORIZED, response.detail ?: "")
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "create ERR_COMMON_UNAUTHORIZED")
            } else if (403 == response.statusCode) {
                Asleep.asleepStatus = AsleepStatus.Uninitialized
                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                Handler(Looper.getMainLooper()).post {
                    listener?.onFail(AsleepErrorCode.ERR_COMMON_EXPIRED, response.detail ?: "")
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "create ERR_COMMON_EXPIRED")
            } else if (response.statusCode in 500..599) {
                Asleep.asleepStatus = AsleepStatus.Uninitialized
                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                Handler(Looper.getMainLooper()).post {
                    listener?.onFail(AsleepErrorCode.ERR_INIT_SERVER_ERROR, response.detail ?: "")
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "create ERR_INIT_SERVER_ERROR")
                errorLog("createUserId http ${response.statusCode}")
            } else {
                Asleep.asleepStatus = AsleepStatus.Uninitialized
                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                Handler(Looper.getMainLooper()).post {
                    listener?.onFail(AsleepErrorCode.ERR_INIT_FAILED, response.detail ?: "")
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "create ERR_INIT_FAILED")
            }
        }
    }

    private fun fetchUserId() {
        // The !! on userId cannot fail here because run calls this method only when userId is
        // non-empty.
        val task = UserInfoTask(Asleep.apiManager!!, userId!!)
        val thread = Thread(task)
        thread.start()
        try {
            thread.join()
        } catch (e: InterruptedException) {
            thread.interrupt()
            warnLog("createUserId", e)
            Asleep.asleepStatus = AsleepStatus.Uninitialized
            infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
        }

        task.responseContent?.let { response ->
            if (response.statusCode in 200..299) {
                val userInfoResult = response.result as UserInfo
                val asleepConfig = AsleepConfig(
                    apiKey,
                    userId,
                    baseUrl,
                    extra,
                    service
                )
                // A null lastSessionInfo makes the comparison false and goes straight to success.
                // Example: state OPEN with inferenceType ON_DEVICE also skips the close; OPEN with
                // any other type closes the session via CompleteSessionTask.
                if ("OPEN" == userInfoResult.lastSessionInfo?.state &&
                    "ON_DEVICE" != userInfoResult.lastSessionInfo?.inferenceType
                ) {
                    // If the open session has no sessionId, let is skipped: no callback is posted
                    // and asleepStatus is not changed by this method.
                    userInfoResult.lastSessionInfo?.sessionId?.let { sessionId ->
                        // 열린 SessionId 강제로 닫아준다.
                        val closeSessionForOpenThread =
                            CompleteSessionTask(
                                asleepConfig,
                                sessionId
                            )
                        // Joined like the lookup, so onSuccess or onFail is posted only after the
                        // close request has finished.
                        val thread = Thread(closeSessionForOpenThread)
                        thread.start()
                        try {
                            thread.join()
                        } catch (e: InterruptedException) {
                            thread.interrupt()
                            errorLog("closeSessionForOpenThread", e)
                            Asleep.asleepStatus = AsleepStatus.Uninitialized
                            infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                        }

                        // This response is the close request's result and shadows the lookup
                        // response in the outer let.
                        closeSessionForOpenThread.responseContent?.let { response ->
                            if (response.statusCode in 200..299 || response.statusCode == 403 || response.statusCode == 404) {
                                // Reached for 2xx, 403 or 404 from the close request; all three
                                // let init succeed, logged at warning level as force_close.
                                PrefsStore.removeAll(context)
                                Asleep.asleepStatus = AsleepStatus.Initialized
                                Asleep.sleepTrackingManager = null
                                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                                Handler(Looper.getMainLooper()).post {
                                    listener?.onSuccess(userId, asleepConfig)
                                }
                                DatadogLogger.addLog(DatadogLogger.LogLevel.W, "init", "force_close $userId")
                            } else if (response.statusCode == 400 || response.statusCode == 401) {
                                // A 400 or 401 from the close maps to ERR_INIT_FAILED, not to
                                // ERR_COMMON_UNAUTHORIZED as a 401 from the lookup does.
                                Asleep.asleepStatus = AsleepStatus.Uninitialized
                                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                                Handler(Looper.getMainLooper()).post {
                                    listener?.onFail(AsleepErrorCode.ERR_INIT_FAILED, response.detail ?: "")
                                }
                                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "force_close ERR_INIT_FAILED")
                            } else if (response.statusCode in 500..599) {
                                Asleep.asleepStatus = AsleepStatus.Uninitialized
                                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                                Handler(Looper.getMainLooper()).post {
                                    listener?.onFail(AsleepErrorCode.ERR_INIT_SERVER_ERROR, response.detail ?: "")
                                }
                                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "force_close ERR_INIT_SERVER_ERROR")
                                errorLog("closeSessionForOpen http ${response.statusCode}")
                            } else {
                                Asleep.asleepStatus = AsleepStatus.Uninitialized
                                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                                Handler(Looper.getMainLooper()).post {
                                    listener?.onFail(AsleepErrorCode.ERR_INIT_FAILED, response.detail ?: "")
                                }
                                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "force_close ERR_INIT_FAILED")
                            }
                        }
                    }
                } else {
                    // No open session outside on-device inference, so success is reported with no
                    // close request.
                    PrefsStore.removeAll(context)
                    Asleep.asleepStatus = AsleepStatus.Initialized
                    Asleep.sleepTrackingManager = null
                    infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                    Handler(Looper.getMainLooper()).post {
                        listener?.onSuccess(userId, asleepConfig)
                    }
                    DatadogLogger.addLog(DatadogLogger.LogLevel.I, "init", "get $userId")
                }
            } else if (401 == response.statusCode) {
                Asleep.asleepStatus = AsleepStatus.Uninitialized
                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                Handler(Looper.getMainLooper()).post {
                    listener?.onFail(AsleepErrorCode.ERR_COMMON_UNAUTHORIZED, response.detail ?: "")
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "get ERR_COMMON_UNAUTHORIZED")
            } else if (403 == response.statusCode) {
                Asleep.asleepStatus = AsleepStatus.Uninitialized
                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                Handler(Looper.getMainLooper()).post {
                    listener?.onFail(AsleepErrorCode.ERR_COMMON_EXPIRED, response.detail ?: "")
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "get ERR_COMMON_EXPIRED")
            } else if (404 == response.statusCode) {
                // A 404 for this userId fails init with ERR_COMMON_NOT_FOUND; unlike the empty-id
                // path, no new id is created.
                Asleep.asleepStatus = AsleepStatus.Uninitialized
                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                Handler(Looper.getMainLooper()).post {
                    listener?.onFail(AsleepErrorCode.ERR_COMMON_NOT_FOUND, response.detail ?: "")
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "get ERR_COMMON_NOT_FOUND")
            } else if (response.statusCode in 500..599) {
                Asleep.asleepStatus = AsleepStatus.Uninitialized
                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                Handler(Looper.getMainLooper()).post {
                    listener?.onFail(AsleepErrorCode.ERR_INIT_SERVER_ERROR, response.detail ?: "")
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "get ERR_INIT_SERVER_ERROR")
                errorLog("getUserId http ${response.statusCode}")
            } else {
                // Covers codes such as 400 or 3xx from the lookup, which all report
                // ERR_INIT_FAILED.
                Asleep.asleepStatus = AsleepStatus.Uninitialized
                infoLog("asleepStatus: ${Asleep.asleepStatus.name}")
                Handler(Looper.getMainLooper()).post {
                    listener?.onFail(AsleepErrorCode.ERR_INIT_FAILED, response.detail ?: "")
                }
                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", "get ERR_INIT_FAILED")
            }
        }
    }
}
