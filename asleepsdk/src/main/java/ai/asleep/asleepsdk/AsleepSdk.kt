/*
 * Exposes the SDK's entry points through the companion object. setup stores the API key, creates
 * the API manager and the database helper, and then either runs model preparation (main process)
 * or reads the stored ODA status (other processes). Tracking starts by sending a start intent to
 * AsleepService and then binding to it. Once connected, the binder is kept in remoteService and
 * trackingCallback is registered, so service events reach the app's listener through main-thread
 * posts. Stop events and terminal error codes mark status Stopped, call onFinish, unbind and stop
 * the service. deleteUser, by contrast, blocks its caller until the HTTP task returns.
 */
package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.ErrorCode
import ai.asleep.asleepsdk.service.AsleepService
import ai.asleep.asleepsdk.tracking.ApiManager
import ai.asleep.asleepsdk.tracking.Reports
import ai.asleep.asleepsdk.tracking.SleepTrackingManager
import ai.asleep.asleepsdk.db.AsleepDatabaseHelper
import ai.asleep.asleepsdk.task.DeleteUserTask
import ai.asleep.asleepsdk.task.InitTask
import ai.asleep.asleepsdk.task.ModelSetupTask
import ai.asleep.asleepsdk.util.DatadogLogger
import ai.asleep.asleepsdk.util.PrefsStore
import ai.asleep.asleepsdk.util.debugLog
import ai.asleep.asleepsdk.util.errorLog
import ai.asleep.asleepsdk.util.warnLog

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.RemoteException

class AsleepSdk {
    /**
     * setup stores VALIDATING before model preparation starts. A non-main process reads the stored
     * value instead, and falls back to IDLE when nothing is stored.
     */
    enum class OdaStatus(val id: Int) {
        IDLE(0),
        VALIDATING(1),
        AVAILABLE(2),
        UNAVAILABLE(3)
    }

    companion object AsleepApi {
        /**
         * Matches this process's pid against the running processes and compares its name with the
         * package name. If runningAppProcesses is null or has no entry for the pid, the name is
         * null and the result is false, so setup takes the non-main path.
         */
        private fun isMainProcess(): Boolean {
            val am = Asleep.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val myPid = Process.myPid()
            val processName = am.runningAppProcesses?.find { it.pid == myPid }?.processName
            return processName == Asleep.context.packageName
        }

        fun setup(apiKey: String, baseUrl: String, isOdaEnabled: Boolean) {
            // The key is stored even when empty. ApiManager is only replaced for a non-empty key,
            // so an empty key leaves any earlier manager in place; if there was none, deleteUser
            // reports ERR_UNINITIALIZED.
            this.apiKey = apiKey
            DatadogLogger.apiKey = apiKey
            if (apiKey.isNotEmpty()) {
                Asleep.apiManager = ApiManager(baseUrl, apiKey)
            }
            Asleep.dbHelper = AsleepDatabaseHelper(Asleep.context)
            // Only the main process writes VALIDATING and runs model preparation. Other processes
            // take whatever status the main process last saved to the database, without rerunning
            // setup.
            if (isMainProcess()) {
                val validatingStatus = OdaStatus.VALIDATING
                Asleep.dbHelper?.saveOdaStatus(validatingStatus)
                val odaStatusSetter = OdaStatusSetter
                val progressPoster = ProgressPoster
                val odaFailureHandler = OdaFailureHandler
                // The three singletons are passed as the task's callbacks. OdaStatusSetter stores
                // each status it is given and signals the setup listener.
                val prepareModelsTask = ModelSetupTask(
                    isOdaEnabled,
                    odaStatusSetter,
                    progressPoster,
                    odaFailureHandler
                )
                prepareModelsTask.execute()
            } else {
                // Falls back to IDLE both when dbHelper is null and when no status is stored.
                val status = Asleep.dbHelper?.getOdaStatus() ?: OdaStatus.IDLE
                Asleep.odaStatus = status
            }
        }

        fun initAsleepConfig(
            apiKey: String,
            baseUrl: String,
            callbackUrl: String,
            service: String,
            userId: String?
        ) {
            // InitTask runs on a new raw thread and this method returns at once. Its outcome
            // reaches the app only through Asleep.asleepConfigListener.
            val initTask = InitTask(
                Asleep.context,
                apiKey,
                userId,
                baseUrl,
                callbackUrl,
                service,
                Asleep.asleepConfigListener,
                Asleep.sleepTrackingManager
            )
            Thread(initTask).start()
        }

        fun beginSleepTracking(
            asleepConfig: AsleepConfig,
            notificationClass: Class<*>?,
            notificationTitle: String?,
            notificationText: String?,
            notificationDrawable: Int?,
            asleepTrackingListener: Asleep.AsleepTrackingListener
        ) {
            // The listener is replaced before any checks, so even the early-return replay path
            // below reports to the new listener.
            trackingListener = asleepTrackingListener

            // A service is reused only when its process is alive and it reports itself running. If
            // either check fails, any old binding is dropped and a fresh start intent is sent.
            val isAlive = AsleepService.isProcessAlive(Asleep.context)
            val isRunning = AsleepService.isAsleepServiceRunning()

            // 서비스가 살아있고 이미 시작된 상태면 onStart만 다시 전달
            if (isAlive && isRunning) {
                // When the service is running but status is not yet Started, no start intent is
                // sent; execution falls through to bindService so callbacks still arrive. When
                // status is Started, onStart is replayed with the stored sessionId, or an empty
                // string if none was recorded.
                if (Asleep.asleepStatus == Asleep.AsleepStatus.Started) {
                    Asleep.onFgsTransitionComplete()
                    Handler(Looper.getMainLooper()).post {
                        asleepTrackingListener.onStart(sessionId ?: "")
                    }
                    return
                }
            } else {
                // 서비스가 없으면 기존 바인딩을 정리하고 서비스를 새로 시작
                if (isServiceBound) {
                    // Errors from unbinding a stale connection are ignored. The flag is reset so
                    // that bindService below performs a real bind.
                    try {
                        Asleep.context.unbindService(serviceConnection)
                    } catch (_: Exception) {
                    }
                    isServiceBound = false
                }
                // Each notification extra is added only when its argument is non-null, so the
                // service sees absent values as missing keys. The config always goes in.
                val intent = Intent(Asleep.context, AsleepService::class.java).apply {
                    action = "ACTION_START_TRACKING"
                    notificationClass?.let { putExtra("ASLEEP_NOTIFICATION_CLASS", it.name) }
                    notificationTitle?.let { putExtra("ASLEEP_NOTIFICATION_TITLE", it) }
                    notificationText?.let { putExtra("ASLEEP_NOTIFICATION_TEXT", it) }
                    notificationDrawable?.let {
                        putExtra(
                            "ASLEEP_NOTIFICATION_ICON",
                            it
                        )
                    }
                    putExtra("ASLEEP_CONFIG", asleepConfig)
                }

                // From Android O onward, a background app must use startForegroundService, and the
                // service must then promote itself to the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Asleep.context.startForegroundService(intent)
                } else {
                    Asleep.context.startService(intent)
                }
            }
            // BIND_AUTO_CREATE creates the service if needed. isServiceBound only turns true in
            // onServiceConnected, so this guard relies on the connection having been reported.
            bindService()
        }

        /**
         * Only swaps the listener; nothing is bound here. Events arrive only if an existing
         * connection has already registered trackingCallback.
         */
        fun connectSleepTracking(asleepTrackingListener: Asleep.AsleepTrackingListener) {
            trackingListener = asleepTrackingListener
        }

        fun getCurrentSleepData(asleepSleepDataListener: Asleep.AsleepSleepDataListener) {
            // Does nothing while no service is connected. Otherwise the result comes back
            // asynchronously through the adapter, on the main thread.
            remoteService?.getSleepData(SleepDataCallbackAdapter(asleepSleepDataListener))
        }

        fun endSleepTracking() {
            // Stopping goes through startService with a stop action rather than stopService. The
            // service performs its own stop and reports it through onStopTrackingReceived, which
            // then unbinds and stops it.
            val intent = Intent(Asleep.context, AsleepService::class.java).apply {
                action = "ACTION_STOP_TRACKING"
            }
            Asleep.context.startService(intent)
        }

        fun createSleepTrackingManager(
            asleepConfig: AsleepConfig,
            trackingListener: SleepTrackingManager.TrackingListener
        ) {
            Asleep.sleepTrackingManager = SleepTrackingManager(Asleep.context, asleepConfig, trackingListener)
        }

        fun createReports(configuration: AsleepConfig?): Reports? {
            // Returns null when the SDK is Uninitialized or when configuration is null; otherwise
            // a new Reports built from the configuration.
            return when (Asleep.asleepStatus) {
                Asleep.AsleepStatus.Uninitialized -> {
                    warnLog("Cannot start createReports because the current state is ${Asleep.asleepStatus.name}")
                    return null
                }

                else -> configuration?.let { Reports(it) }
            }
        }

        fun deleteUser(userId: String, listener: Asleep.DeleteUserIdListener?) {
            // An empty user id reports 11001 through the fallback below, as a missing manager does.
            Asleep.apiManager?.takeIf { userId.isNotEmpty() }?.let {
                if (userId.isNotEmpty()) {
                    // The task runs on its own thread, but join blocks the caller until the
                    // request finishes. If the caller is interrupted, the worker is interrupted
                    // too; a null responseContent then reports ERR_DELETE_USER_FAILED.
                    val task = DeleteUserTask(it, userId)
                    val thread = Thread(task)
                    thread.start()
                    try {
                        thread.join()
                    } catch (e: InterruptedException) {
                        thread.interrupt()
                    }

                    task.responseContent?.let {
                        // Status mapping: 2xx means success; 401 means unauthorized; 404 means not
                        // found; 5xx means server error and is also logged; any other status means
                        // generic failure. A null detail becomes an empty message.
                        if (it.statusCode in 200..299) {
                            Handler(Looper.getMainLooper()).post {
                                listener?.onSuccess(userId)
                            }
                        } else {
                            if (it.statusCode == 401) {
                                Handler(Looper.getMainLooper()).post {
                                    listener?.onFail(
                                        AsleepErrorCode.ERR_DELETE_USER_UNAUTHORIZED,
                                        it.detail ?: ""
                                    )
                                }
                            } else if (it.statusCode == 404) {
                                Handler(Looper.getMainLooper()).post {
                                    listener?.onFail(
                                        AsleepErrorCode.ERR_COMMON_NOT_FOUND,
                                        it.detail ?: ""
                                    )
                                }
                            } else if (it.statusCode in 500..599) {
                                Handler(Looper.getMainLooper()).post {
                                    listener?.onFail(
                                        AsleepErrorCode.ERR_DELETE_USER_SERVER_ERROR,
                                        it.detail ?: ""
                                    )
                                }
                                errorLog("deleteUser http ${it.statusCode}")
                            } else {
                                Handler(Looper.getMainLooper()).post {
                                    listener?.onFail(
                                        AsleepErrorCode.ERR_DELETE_USER_FAILED,
                                        it.detail ?: ""
                                    )
                                }
                            }
                        }
                    } ?: run {
                        // Without any response content, the failure is reported with an empty
                        // message.
                        Handler(Looper.getMainLooper()).post {
                            listener?.onFail(AsleepErrorCode.ERR_DELETE_USER_FAILED, "")
                        }
                    }
                }
            } ?: run {
                Handler(Looper.getMainLooper()).post {
                    listener?.onFail(AsleepErrorCode.ERR_UNINITIALIZED, "")
                }
            }
        }

        /**
         * Answers from the persisted tracking flag alone, without checking whether the service is
         * running.
         */
        fun hasUnfinishedSession(context: Context): Boolean =
            PrefsStore.isTracking(context)


        /**
         * 저장된 AsleepConfig 복원
         */
        fun getSavedAsleepConfig(context: Context, apiKey: String): AsleepConfig? {
            // The logger key is set before loading, so logs carry the key even if restoring fails.
            DatadogLogger.apiKey = apiKey
            val cfg = PrefsStore.loadAsleepConfig(context, apiKey)
            // Both apiKey and userId must be non-empty. For example, a config with key "k" but an
            // empty userId returns null, and asleepStatus is left unchanged.
            val ok = (cfg.apiKey != "" && cfg.userId != "")
            if (!ok) return null

            DatadogLogger.userId = cfg.userId ?: ""

            // A successful restore marks the SDK Initialized and clears any in-process
            // SleepTrackingManager.
            Asleep.asleepStatus = Asleep.AsleepStatus.Initialized
            Asleep.sleepTrackingManager = null

            debugLog("asleepStatus: ${Asleep.asleepStatus}")
            return cfg
        }

        fun bindService() {
            // Binds only when no connection has been reported yet.
            if (!isServiceBound) {
                val serviceIntent = Intent(Asleep.context, AsleepService::class.java)
                Asleep.context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        }

        fun unbindService() {
            // A no-op unless onServiceConnected has set the flag, so it is safe to call twice.
            if (isServiceBound) {
                Asleep.context.unbindService(serviceConnection)
                isServiceBound = false
            }
        }

        // 세션 ID
        private var sessionId: String? = null

        // 콜백 등록
        private var trackingListener: Asleep.AsleepTrackingListener? = null

        // 서비스 객체 보관
        private var remoteService: RemoteService? = null

        /**
         * True from a successful onServiceConnected until unbindService runs or the service
         * disconnects cleanly.
         */
        private var isServiceBound = false
        private var apiKey: String? = null

        // 서비스 연결 관리
        private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                // Wraps the raw binder in the AIDL proxy, so calls on remoteService become IPC.
                remoteService = RemoteService.Stub.asInterface(service)

                try {
                    // 콜백 전달
                    remoteService?.registerListener(trackingCallback)
                    // The flag is set only after the listener registers successfully. A
                    // RemoteException leaves remoteService set while the flag stays false.
                    isServiceBound = true
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }

            override fun onServiceDisconnected(className: ComponentName) {
                // 서비스 해제 관리
                try {
                    // Unregistering from a dead service can throw; in that case the flag keeps its
                    // value. remoteService is cleared either way.
                    remoteService?.unregisterListener(trackingCallback)
                    isServiceBound = false
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                remoteService = null
            }
        }

        // 콜백 구현
        private val trackingCallback = object : TrackingCallback.Stub() {
            // Only logs; the user id is not stored or forwarded.
            override fun onUserIdReceived(userId: String) {
                debugLog("onUserIdReceived userId: $userId")

            }

            override fun onStartTrackingReceived(sessionId: String) {
                debugLog("onStartTrackingReceived sessionId: $sessionId")
                Asleep.onFgsTransitionComplete()
                // The status change, the onStart call and storing sessionId happen together in one
                // main-thread post.
                Handler(Looper.getMainLooper()).post {
                    Asleep.asleepStatus = Asleep.AsleepStatus.Started
                    trackingListener?.onStart(sessionId)
                    this@AsleepApi.sessionId = sessionId
                }
            }

            override fun onSequenceReceived(sequenceIndex: Int) {
                // Each sequence index is forwarded to onPerform on the main thread.
                debugLog("onSequenceReceived sessionId: $sequenceIndex")
                Handler(Looper.getMainLooper()).post {
                    trackingListener?.onPerform(sequenceIndex)
                }
            }

            override fun onErrorCodeReceived(errorCode: ErrorCode) {
                debugLog("onErrorCodeReceived errorCode: $errorCode")
                // Codes in this set are treated as terminal for the session. Any other code is
                // only forwarded through onFail, and tracking continues.
                if (errorCode.code in setOf(11003, 22000, 22401, 22409, 22422, 22500, 23499, 24000, 24400, 24401, 24403, 24404, 24500)) {
                    Asleep.onFgsTransitionComplete()
                }
                Handler(Looper.getMainLooper()).post {
                    trackingListener?.onFail(errorCode.code, errorCode.message)
                    // onFail always comes first. For terminal codes it is followed by onFinish
                    // with the stored sessionId (possibly null), then unbinding and stopping the
                    // service.
                    if (errorCode.code in setOf(11003, 22000, 22401, 22409, 22422, 22500, 23499, 24000, 24400, 24401, 24403, 24404, 24500)) {
                        Asleep.asleepStatus = Asleep.AsleepStatus.Stopped
                        trackingListener?.onFinish(sessionId)
                        unbindService()
                        val serviceIntent = Intent(Asleep.context, AsleepService::class.java)
                        Asleep.context.stopService(serviceIntent)
                    }
                }
            }

            override fun onStopTrackingReceived(sessionId: String) {
                debugLog("onStopTrackingReceived sessionId: $sessionId")
                Asleep.onFgsTransitionComplete()
                // The stop path mirrors the terminal-error path without an onFail. It uses the
                // session id sent by the service rather than the stored one.
                Handler(Looper.getMainLooper()).post {
                    Asleep.asleepStatus = Asleep.AsleepStatus.Stopped
                    trackingListener?.onFinish(sessionId)
                    unbindService()
                    val serviceIntent = Intent(Asleep.context, AsleepService::class.java)
                    Asleep.context.stopService(serviceIntent)
                }
            }
        }
    }
}
