/*
 * Holds the SDK's process-wide state in one companion object: context, credentials, URLs,
 * listeners, the tracking status and a guard for foreground-service transitions. Each public call
 * checks its inputs and the current status, updates the shared fields, and then hands the work to
 * AsleepSdk. The usual order is setup or initAsleepConfig first, because the context getter throws
 * until a context has been stored. After that come createSleepTrackingManager, beginSleepTracking
 * and endSleepTracking. Every onFail call made here is posted to the main looper, and the begin
 * and end calls claim fgsTransitionState under one lock with a 30-second timeout.
 */
package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.Session
import ai.asleep.asleepsdk.db.AsleepDatabaseHelper
import ai.asleep.asleepsdk.service.AsleepService
import ai.asleep.asleepsdk.tracking.ApiManager
import ai.asleep.asleepsdk.tracking.Reports
import ai.asleep.asleepsdk.tracking.SleepTrackingManager
import ai.asleep.asleepsdk.util.DatadogLogger
import ai.asleep.asleepsdk.util.infoLog
import ai.asleep.asleepsdk.util.warnLog

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Patterns

import androidx.annotation.Keep
import androidx.core.app.ActivityCompat

import kotlin.jvm.JvmOverloads

/**
 * Has no instance members, so every caller in the process shares the single set of configuration,
 * status and listeners kept in the companion object.
 */
@Keep
class Asleep {
    /**
     * Entry guards read this value. initAsleepConfig refuses while Initializing, Starting or
     * Stopping. createSleepTrackingManager and beginSleepTracking accept only Initialized,
     * TrackingReady or Stopped. createReports refuses only Uninitialized.
     */
    enum class AsleepStatus {
        Uninitialized,
        Initializing,
        Initialized,
        TrackingReady,
        Starting,
        Started,
        Stopping,
        Stopped
    }

    /**
     * beginSleepTracking sets BEGINNING and endSleepTracking sets ENDING. It returns to IDLE
     * through onFgsTransitionComplete, through an early return in beginSleepTracking, or when a
     * later call finds it older than the timeout.
     */
    enum class FgsTransitionState {
        IDLE,
        BEGINNING,
        ENDING
    }

    @Keep
    interface AsleepLogger {
        fun d(tag: String, msg: String, throwable: Throwable?)
        fun i(tag: String, msg: String, throwable: Throwable?)
        fun w(tag: String, msg: String, throwable: Throwable?)
        fun e(tag: String, msg: String, throwable: Throwable?)
    }

    /**
     * Kept across initAsleepConfig calls that pass null. This file invokes only its onFail, for an
     * invalid baseUrl.
     */
    @Keep
    interface AsleepConfigListener {
        fun onSuccess(userId: String?, asleepConfig: AsleepConfig?)
        fun onFail(errorCode: Int, detail: String)
    }

    /**
     * Forwarded to AsleepSdk.deleteUser. It receives nothing when the stored userId is null.
     */
    @Keep
    interface DeleteUserIdListener {
        fun onSuccess(userId: String?)
        fun onFail(errorCode: Int, detail: String)
    }

    /**
     * Stored by setup. This file invokes only its onFail, for an empty apiKey or an invalid
     * baseUrl.
     */
    @Keep
    interface AsleepSetupListener {
        fun onProgress(progress: Int)
        fun onComplete()
        fun onFail(errorCode: Int, detail: String)
    }

    /**
     * beginSleepTracking posts onFail itself for a missing mic permission, for ODA still
     * validating and for ODA unavailable. Otherwise it passes the listener on to AsleepSdk.
     */
    @Keep
    interface AsleepTrackingListener {
        fun onStart(sessionId: String)
        fun onPerform(sequence: Int)
        fun onFail(errorCode: Int, detail: String)
        fun onFinish(sessionId: String?)
    }

    @Keep
    interface AsleepSleepDataListener {
        fun onSleepDataReceived(session: Session)
        fun onFail(errorCode: Int, detail: String)
    }

    companion object {
        /**
         * Replaced by setup, by initAsleepConfig with a non-null context, by hasUnfinishedSession
         * and getSavedAsleepConfig, and by the first isSleepTrackingAlive call. It lives for the
         * whole process, hence the lint suppression.
         */
        @SuppressLint("StaticFieldLeak")
        private var _context: Context? = null

        /**
         * Throws until _context is set. Any method that reads context fails with
         * IllegalStateException if none of those setters has run yet: the permission check,
         * endSleepTracking, initAsleepConfig's service default and createSleepTrackingManager's
         * dbHelper.
         */
        internal var context: Context
            get() = _context ?: throw IllegalStateException(
                "Asleep is not initialized. Call initAsleepConfig(context) first."
            )
            set(value) {
                _context = value
            }

        /**
         * An empty string means not set. createSleepTrackingManager tests these with isEmpty and
         * fills only the blank ones from its AsleepConfig.
         */
        private var apiKey: String = ""
        /**
         * Nullable, unlike the other credentials. initAsleepConfig may store null here, and
         * deleteUser then does nothing.
         */
        private var userId: String? = ""
        private var baseUrl: String = ""
        private var callbackUrl: String = ""
        private var service: String = ""
        /**
         * Read only by setup, which forwards it to AsleepSdk.setup.
         */
        private var enableODA: Boolean = false
        internal var asleepSetupListener: AsleepSetupListener? = null
        internal var asleepLogger: AsleepLogger? = null
        internal var asleepConfigListener: AsleepConfigListener? = null
        @SuppressLint("StaticFieldLeak")
        internal var sleepTrackingManager: SleepTrackingManager? = null

        // ODA 실행 상태.
        internal var odaStatus: AsleepSdk.OdaStatus = AsleepSdk.OdaStatus.IDLE
        // Sleep Tracking 상태.
        internal var asleepStatus: AsleepStatus = AsleepStatus.Uninitialized

        /**
         * Every write happens inside synchronized(fgsTransitionLock). Volatile lets the unlocked
         * read in endSleepTracking's log message see the latest value.
         */
        @Volatile
        internal var fgsTransitionState: FgsTransitionState = FgsTransitionState.IDLE
        /**
         * Makes the check of fgsTransitionState and the claim of it one step, so concurrent begin
         * and end calls cannot both see IDLE and both proceed.
         */
        private val fgsTransitionLock = Any()
        /**
         * Example: BEGINNING set at 1,000,000 ms; an end call at 1,031,000 finds elapsed 31,000 >
         * 30,000, resets to IDLE and proceeds; at 1,020,000 it returns instead.
         */
        private val FGS_TRANSITION_TIMEOUT_MS = 30000L // 30초 타임아웃
        /**
         * Read only while fgsTransitionState is not IDLE, and it is written every time that state
         * is claimed, so its initial zero is never used in an elapsed calculation.
         */
        private var fgsTransitionStartTime: Long = 0

        /**
         * initAsleepConfig rebuilds this on each accepted call. createSleepTrackingManager builds
         * one only when it is null.
         */
        internal var apiManager: ApiManager? = null
        /**
         * Created lazily by initAsleepConfig, createSleepTrackingManager or isSleepTrackingAlive,
         * then reused and never replaced.
         */
        @SuppressLint("StaticFieldLeak")
        internal var dbHelper: AsleepDatabaseHelper? = null

        /**
         * URL 검증 함수
         */
        private fun isValidUrl(url: String?): Boolean {
            if (url.isNullOrEmpty()) return true // 빈 URL 또는 null이 전달되면 에러 없이 리턴합니다.
            // matches() requires the whole string to fit Android's WEB_URL pattern, not just a
            // substring.
            return Patterns.WEB_URL.matcher(url).matches()
        }

        /**
         * Forwards only apiKey, baseUrl and enableODA to AsleepSdk.setup. callbackUrl and service
         * are stored for later calls. The posted Runnables read this.asleepSetupListener when they
         * run, so a listener set by a newer setup call in the meantime receives the failure.
         */
        @Keep
        @JvmOverloads
        fun setup(
            context: Context,
            apiKey: String,
            baseUrl: String? = null,
            callbackUrl: String? = null,
            service: String? = null,
            enableODA: Boolean? = null,
            asleepSetupListener: AsleepSetupListener? = null,
            asleepLogger: AsleepLogger? = null,
        ) {
            _context = context
            this.apiKey = apiKey
            this.callbackUrl = callbackUrl ?: ""
            this.service = service ?: ""
            this.enableODA = enableODA ?: false
            this.asleepSetupListener = asleepSetupListener
            this.asleepLogger = asleepLogger

            // Failures are posted to the main looper, so listeners always get onFail on the main
            // thread. The call returns before anything reaches AsleepSdk, but the fields above are
            // already overwritten; baseUrl is kept only once it is valid.
            if (apiKey.isEmpty()) {
                Handler(Looper.getMainLooper()).post {
                    this.asleepSetupListener?.onFail(
                        AsleepErrorCode.ERR_UNKNOWN,
                        "apiKey is empty"
                    )
                }
                return
            }

            // URL 유효성 검증
            if (!isValidUrl(baseUrl)) {
                Handler(Looper.getMainLooper()).post {
                    this.asleepSetupListener?.onFail(
                        AsleepErrorCode.ERR_INVALID_URL,
                        "Invalid URL format: $baseUrl"
                    )
                }
                return
            }
            // A null baseUrl passed the check above and is stored as "", which
            // createSleepTrackingManager later treats as not set.
            this.baseUrl = baseUrl ?: ""
            AsleepSdk.setup(this.apiKey, this.baseUrl, this.enableODA)
        }

        /**
         * @param context [context]
         * @param apiKey API 키
         * @param userId 사용자 ID
         * @param baseUrl 서버 URL, nullable
         * @param callbackUrl 콜백 URL, nullable
         * @param service 서비스 이름, null이면 앱 패키지 이름을 사용합니다
         * @param asleepConfigListener [AsleepConfigListener]
         */
        @Keep
        @JvmOverloads
        fun initAsleepConfig(
            context: Context? = null,
            apiKey: String? = null,
            userId: String? = null,
            baseUrl: String? = null,
            callbackUrl: String? = null,
            service: String? = null,
            asleepConfigListener: AsleepConfigListener? = null,
            asleepLogger: AsleepLogger? = null,
        ) {
            // Null arguments keep the value stored earlier, except userId, which is always
            // overwritten, even with null. An invalid baseUrl is not stored.
            context?.let { _context = it }
            apiKey?.let { this.apiKey = it }
            this.userId = userId
            baseUrl?.takeIf { isValidUrl(it) }?.let { this.baseUrl = it }
            callbackUrl?.let { this.callbackUrl = it }
            // Reading this.context throws if no context was given now or earlier. By that point
            // apiKey, userId, baseUrl and callbackUrl have already been written.
            this.service = service ?: this.context.packageName ?: ""
            asleepConfigListener?.let { this.asleepConfigListener = it }
            asleepLogger?.let { this.asleepLogger = it }

            // Uninitialized, Initialized, TrackingReady, Started and Stopped all proceed. Only the
            // three in-between states are refused.
            if (!(asleepStatus == AsleepStatus.Initializing || asleepStatus == AsleepStatus.Stopping || asleepStatus == AsleepStatus.Starting)) {
                StatusLogger.logStatus(
                    companion = this,
                    builder = AsleepStatusUtil.setStatusAndCreateBuilder(
                        this,
                        AsleepStatus.Initializing,
                        "asleepStatus: "
                    )
                )
                // baseUrl 유효성 검증
                if (!isValidUrl(baseUrl)) {
                    // The check uses the argument, not this.baseUrl. A null argument passes and
                    // the earlier stored URL is used, while an invalid string was already left
                    // unstored above.
                    val msg = "Invalid URL format: $baseUrl"
                    DatadogLogger.addLog(DatadogLogger.LogLevel.E, "init", msg)
                    Handler(Looper.getMainLooper()).post {
                        this.asleepConfigListener?.onFail(AsleepErrorCode.ERR_INVALID_URL, msg)
                    }
                    return
                }
                // Rebuilt every time so that a changed baseUrl or apiKey takes effect. dbHelper,
                // by contrast, is kept once created.
                apiManager = ApiManager(this.baseUrl, this.apiKey)
                if (dbHelper == null) {
                    dbHelper = AsleepDatabaseHelper(this.context)
                }
                // Receives the resolved fields, not the raw arguments, so a null argument here
                // means the earlier stored value.
                AsleepSdk.initAsleepConfig(
                    this.apiKey,
                    this.baseUrl,
                    this.callbackUrl,
                    this.service,
                    this.userId
                )
            } else {
                // A refused call only logs. asleepConfigListener is not called, so callers see no
                // callback.
                warnLog("Cannot start initAsleepConfig because the current state is ${asleepStatus.name}")
            }
        }


        /**
         * Changes only the stored value, which deleteUser and createSleepTrackingManager read.
         * Nothing is forwarded to AsleepSdk here.
         */
        fun setUserId(userId: String) {
            this.userId = userId
        }

        @Keep
        fun createSleepTrackingManager(
            asleepConfig: AsleepConfig?,
            trackingListener: SleepTrackingManager.TrackingListener,
        ): SleepTrackingManager? {
            // With a wrong status, the call returns whatever manager is currently held, possibly
            // null, and trackingListener gets no callback.
            if (asleepStatus != AsleepStatus.Initialized && asleepStatus != AsleepStatus.TrackingReady && asleepStatus != AsleepStatus.Stopped) {
                warnLog("Cannot start createSleepTrackingManager because the current state is ${asleepStatus.name} ${asleepStatus.name}")
                return sleepTrackingManager
            }

            // A null config is reported through the listener and also returns null. The status
            // check runs first, so this is reached only in an accepted state.
            if (asleepConfig == null) {
                Handler(Looper.getMainLooper()).post {
                    trackingListener.onFail(
                        AsleepErrorCode.ERR_UNINITIALIZED,
                        "AsleepConfig is null."
                    )
                }
                return null
            }

            // Values already set by setup or initAsleepConfig take precedence. Example: baseUrl ""
            // with a non-null config.baseUrl adopts the config's value. With config.baseUrl null
            // it stays "".
            if (apiKey.isEmpty()) apiKey = asleepConfig.apiKey
            if (baseUrl.isEmpty()) baseUrl = asleepConfig.baseUrl ?: baseUrl
            if (userId.isNullOrEmpty()) userId = asleepConfig.userId ?: userId
            if (callbackUrl.isEmpty()) callbackUrl = asleepConfig.callbackUrl ?: callbackUrl
            if (service.isEmpty()) service = asleepConfig.service ?: service
            // Built only when missing, using the values just filled in, so this path can run from
            // a saved AsleepConfig plus a stored context without initAsleepConfig.
            if (apiManager == null) {
                apiManager = ApiManager(baseUrl, apiKey)
            }
            if (dbHelper == null) {
                dbHelper = AsleepDatabaseHelper(context)
            }

            AsleepSdk.createSleepTrackingManager(asleepConfig, trackingListener)
            // Passes TrackingReady to AsleepStatusUtil after the AsleepSdk call, then logs the
            // builder with the current asleepStatus name appended.
            infoLog(
                AsleepStatusUtil.setStatusAndCreateBuilder(
                    this,
                    AsleepStatus.TrackingReady,
                    "asleepStatus: "
                ).append(asleepStatus.name).toString()
            )
            return sleepTrackingManager
        }

        @Keep
        fun createReports(
            asleepConfig: AsleepConfig?,
        ): Reports? {
            // Uninitialized is the only refused status; Starting, Started and Stopping all pass.
            if (asleepStatus == AsleepStatus.Uninitialized) {
                warnLog("Cannot start createReports because the current state is ${asleepStatus.name}")
                return null
            }
            // A null config returns null with no callback or log.
            if (asleepConfig == null) return null
            return Reports(asleepConfig)
        }

        @Keep
        fun deleteUser(deleteUserIdListener: DeleteUserIdListener?) {
            // Nothing happens, and the listener is never called, when userId is null.
            this.userId?.let { AsleepSdk.deleteUser(it, deleteUserIdListener) }
        }

        @Keep
        fun hasUnfinishedSession(context: Context): Boolean {
            _context = context
            // Stores the context first, so later calls that read context work even if setup was
            // never called.
            return AsleepSdk.hasUnfinishedSession(context)
        }

        @Keep
        fun getSavedAsleepConfig(context: Context, apiKey: String): AsleepConfig? {
            _context = context
            // Also overwrites the stored apiKey, which later calls such as
            // createSleepTrackingManager then use.
            this.apiKey = apiKey
            return AsleepSdk.getSavedAsleepConfig(context, apiKey)
        }

        /**
         * Steps run in a fixed order: permission check, FGS claim, status check, then the ODA
         * branch. Each failure after the claim releases it before returning.
         */
        @Keep
        @JvmOverloads
        fun beginSleepTracking(
            asleepConfig: AsleepConfig,
            notificationClass: Class<*>? = null,
            notificationTitle: String? = null,
            notificationText: String? = null,
            notificationIcon: Int? = null,
            asleepTrackingListener: AsleepTrackingListener,
        ) {
            val logger = DatadogLogger
            logger.addLog(DatadogLogger.LogLevel.I, "fgs", "beginSleepTracking")

            // 권한 체크
            if (ActivityCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO")
                    != PackageManager.PERMISSION_GRANTED
            ) {
                // Checked before the FGS lock, so a missing permission returns without leaving the
                // transition claimed.
                Handler(Looper.getMainLooper()).post {
                    asleepTrackingListener.onFail(AsleepErrorCode.ERR_MIC_PERMISSION, "No mic permission")
                }
                return
            }

            // FGS 전환 원자적 체크
            synchronized(fgsTransitionLock) {
                if (fgsTransitionState != FgsTransitionState.IDLE) {
                    val elapsed = System.currentTimeMillis() - fgsTransitionStartTime
                    if (elapsed > FGS_TRANSITION_TIMEOUT_MS) {
                        warnLog("FGS transition timeout, forcing reset to IDLE")
                        logger.addLog(DatadogLogger.LogLevel.W, "fgs", "transition timeout reset")
                        fgsTransitionState = FgsTransitionState.IDLE
                        // IDLE 상태로 리셋되었으므로 계속 진행
                    } else {
                        warnLog("Cannot beginSleepTracking: FGS transition in progress (${fgsTransitionState.name})")
                        return  // 이미 진행중이면 무시
                    }
                }
                // The claim is taken before the status check, so every later early return below
                // must reset it to IDLE.
                fgsTransitionState = FgsTransitionState.BEGINNING
                fgsTransitionStartTime = System.currentTimeMillis()
            }

            // 기본 상태 체크
            if (asleepStatus != AsleepStatus.Initialized &&
                asleepStatus != AsleepStatus.TrackingReady &&
                asleepStatus != AsleepStatus.Stopped) {
                warnLog("Cannot beginSleepTracking() because the current state is ${asleepStatus.name}")
                // Releases the claim just taken. No listener callback is made for a wrong status.
                synchronized(fgsTransitionLock) { fgsTransitionState = FgsTransitionState.IDLE }
                return
            }

            // Set directly, not through AsleepStatusUtil. While Starting, initAsleepConfig refuses
            // to run and a further beginSleepTracking is refused by the status check.
            asleepStatus = AsleepStatus.Starting

            if (odaStatus == AsleepSdk.OdaStatus.IDLE || odaStatus == AsleepSdk.OdaStatus.AVAILABLE) {
                // On this path fgsTransitionState stays BEGINNING until onFgsTransitionComplete
                // runs or a later call finds it past the 30-second timeout.
                AsleepSdk.beginSleepTracking(
                    asleepConfig = asleepConfig,
                    notificationClass = notificationClass,
                    notificationTitle = notificationTitle,
                    notificationText = notificationText,
                    notificationDrawable = notificationIcon,
                    asleepTrackingListener = asleepTrackingListener
                )
            } else if (odaStatus == AsleepSdk.OdaStatus.VALIDATING) {
                // ODA still validating: TrackingReady is passed to AsleepStatusUtil, the claim is
                // released and ERR_SETUP_INCOMPLETE is posted.
                StatusLogger.logStatus(
                    companion = this,
                    builder = AsleepStatusUtil.setStatusAndCreateBuilder(
                        this,
                        AsleepStatus.TrackingReady,
                        "asleepStatus: "
                    )
                )
                warnLog("Setup has not been completed yet")
                synchronized(fgsTransitionLock) { fgsTransitionState = FgsTransitionState.IDLE }
                Handler(Looper.getMainLooper()).post {
                    asleepTrackingListener.onFail(AsleepErrorCode.ERR_SETUP_INCOMPLETE, "Setup has not been completed yet.")
                }
                return
            } else {
                // Any odaStatus other than IDLE, AVAILABLE or VALIDATING ends here with
                // ERR_UNABLE_ODA, after the same reset of status and claim.
                StatusLogger.logStatus(
                    companion = this,
                    builder = AsleepStatusUtil.setStatusAndCreateBuilder(
                        this,
                        AsleepStatus.TrackingReady,
                        "asleepStatus: "
                    )
                )
                warnLog("ODA is unavailable.")
                synchronized(fgsTransitionLock) { fgsTransitionState = FgsTransitionState.IDLE }
                Handler(Looper.getMainLooper()).post {
                    asleepTrackingListener.onFail(AsleepErrorCode.ERR_UNABLE_ODA, "ODA is unavailable.")
                }
                return
            }
        }

        /**
         * FGS 전환 완료 콜백
         */
        internal fun onFgsTransitionComplete() {
            synchronized(fgsTransitionLock) {
                // fgsTransitionStartTime is left as it is, which is harmless because it is read
                // only while the state is not IDLE.
                fgsTransitionState = FgsTransitionState.IDLE
                DatadogLogger.addLog(DatadogLogger.LogLevel.I, "fgs", "transition complete")
            }
        }

        /**
         * Both liveness checks are taken once and the cases are tried in order. Only the last case
         * claims ENDING and calls AsleepSdk; the first three only pass Stopped to
         * AsleepStatusUtil.
         */
        @Keep
        fun endSleepTracking() {
            val logger = DatadogLogger
            logger.addLog(DatadogLogger.LogLevel.I, "fgs", "endSleepTracking")

            val isServiceAlive = AsleepService.isProcessAlive(context)
            val isTrackingAlive = AsleepService.isAsleepServiceRunning()

            // 서비스 상태 함께 기록
            logger.addLog(
                DatadogLogger.LogLevel.I, "fgs",
                "endSleepTracking isServiceAlive=$isServiceAlive, isTrackingAlive=$isTrackingAlive, asleepStatus=${asleepStatus.name}, fgsTransitionState=${fgsTransitionState.name}"
            )

            // CASE 1: tracking already ended but service still alive → send ACTION_STOP_FGS
            if (isServiceAlive && !isTrackingAlive) {
                warnLog("Cannot endSleepTracking() because tracking already ended (sending ACTION_STOP_FGS)")
                logger.addLog(DatadogLogger.LogLevel.W, "fgs", "endSleepTracking: tracking ended, cleanup service")
                // Tracking has ended but the process is alive, so only ACTION_STOP_FGS is sent.
                // The FGS lock is not touched on this path.
                val intent = Intent(context, AsleepService::class.java)
                intent.action = "ACTION_STOP_FGS"
                context.startService(intent)
                StatusLogger.logStatus(
                    companion = this,
                    builder = AsleepStatusUtil.setStatusAndCreateBuilder(
                        this,
                        AsleepStatus.Stopped,
                        "asleepStatus: "
                    )
                )
                return
            }

            // CASE 2: service dead and state is neither Started nor Starting → mark as stopped
            if (!isServiceAlive && asleepStatus != AsleepStatus.Started && asleepStatus != AsleepStatus.Starting) {
                // Reached when the service process is dead and the status is anything other than
                // Started or Starting, for example TrackingReady or Stopped.
                warnLog("Cannot endSleepTracking() because service is not alive and state is ${asleepStatus.name}")
                logger.addLog(DatadogLogger.LogLevel.W, "fgs", "endSleepTracking blocked: service dead & state=${asleepStatus.name}")
                StatusLogger.logStatus(
                    companion = this,
                    builder = AsleepStatusUtil.setStatusAndCreateBuilder(
                        this,
                        AsleepStatus.Stopped,
                        "asleepStatus: "
                    )
                )
                return
            }

            // CASE 3: service not alive → cannot proceed
            if (!isServiceAlive) {
                // Because the case above took every other status, this one is reached only when
                // the process is dead while the status is Started or Starting.
                warnLog("Cannot endSleepTracking() because service process is not alive")
                logger.addLog(DatadogLogger.LogLevel.W, "fgs", "endSleepTracking blocked: service dead (state was ${asleepStatus.name})")
                StatusLogger.logStatus(
                    companion = this,
                    builder = AsleepStatusUtil.setStatusAndCreateBuilder(
                        this,
                        AsleepStatus.Stopped,
                        "asleepStatus: "
                    )
                )
                return
            }

            // CASE 4: service alive → proceed normally
            synchronized(fgsTransitionLock) {
                // Same 30-second rule as beginSleepTracking. An ENDING or BEGINNING claim younger
                // than the timeout blocks this call.
                if (fgsTransitionState != FgsTransitionState.IDLE) {
                    val elapsed = System.currentTimeMillis() - fgsTransitionStartTime
                    if (elapsed > FGS_TRANSITION_TIMEOUT_MS) {
                        warnLog("FGS transition timeout, forcing reset to IDLE")
                        logger.addLog(DatadogLogger.LogLevel.W, "fgs", "transition timeout reset")
                        fgsTransitionState = FgsTransitionState.IDLE
                        // IDLE 상태로 리셋되었으므로 계속 진행
                    } else {
                        warnLog("Cannot endSleepTracking: FGS transition in progress (${fgsTransitionState.name})")
                        logger.addLog(DatadogLogger.LogLevel.W, "fgs", "endSleepTracking blocked: transition in progress (${fgsTransitionState.name})")
                        return  // 이미 진행중이면 무시
                    }
                }
                fgsTransitionState = FgsTransitionState.ENDING
                fgsTransitionStartTime = System.currentTimeMillis()
            }

            logger.addLog(DatadogLogger.LogLevel.I, "fgs", "endSleepTracking proceeding to AsleepCore.endSleepTracking()")
            // Stopping is passed to AsleepStatusUtil before AsleepSdk.endSleepTracking is called,
            // and initAsleepConfig refuses to run while Stopping.
            StatusLogger.logStatus(
                companion = this,
                builder = AsleepStatusUtil.setStatusAndCreateBuilder(
                    this,
                    AsleepStatus.Stopping,
                    "asleepStatus: "
                )
            )
            AsleepSdk.endSleepTracking()
        }

        @Keep
        fun getCurrentSleepData(asleepSleepDataListener: AsleepSleepDataListener) {
            // Forwarded without any status check, unlike the tracking calls above.
            AsleepSdk.getCurrentSleepData(asleepSleepDataListener)
        }

        /**
         * Returns true only when the tracking flag and the process check are both true. The first
         * branch runs once per process, when no context has been stored yet.
         */
        @Keep
        fun isSleepTrackingAlive(context: Context): Boolean {
            if (_context == null) {
                _context = context
                if (dbHelper == null) dbHelper = AsleepDatabaseHelper(context)
                val isTrackingAlive = AsleepService.isAsleepServiceRunning()
                val isServiceAlive = AsleepService.isProcessAlive(context)
                // Example: tracking running and process alive binds the service and returns true.
                // Tracking running with the process dead saves fgsAlive false and returns false.
                // Tracking not running returns false and changes nothing.
                if (isTrackingAlive) {
                    if (isServiceAlive) {
                        AsleepSdk.bindService()
                    } else {
                        dbHelper?.saveFgsAlive(false)
                    }
                }
                return isTrackingAlive && isServiceAlive
            } else {
                // _context가 이미 있어도 상태 확인
                val isTrackingAlive = AsleepService.isAsleepServiceRunning()
                // This branch never binds; it only records fgsAlive false when the two checks
                // disagree. It uses dbHelper only if one was already created.
                val isServiceAlive = AsleepService.isProcessAlive(context)

                // 불일치 감지 시 상태 정리
                if (isTrackingAlive && !isServiceAlive) {
                    dbHelper?.saveFgsAlive(false)
                }

                return isTrackingAlive && isServiceAlive
            }
        }

        @Keep
        fun connectSleepTracking(asleepTrackingListener: AsleepTrackingListener) {
            val logger = DatadogLogger
            logger.addLog(DatadogLogger.LogLevel.I, "fgs", "connectSleepTracking")
            // Only logs before forwarding, with no status or FGS check.
            AsleepSdk.connectSleepTracking(asleepTrackingListener)
        }
    }
}
