/*
 * Runs one sleep-tracking session inside a bound service and relays its events to remote clients
 * over IPC. startSleepTracking or continueTracking stores a config, builds a SleepTrackingManager
 * through Asleep and starts it. The manager's listener callbacks update sessionId and upload
 * progress, then broadcast each event to every callback registered through binder. When the
 * manager reports closure, sessionClosed turns true. The config must be set before the manager is
 * built, because it is passed in at creation.
 */
package ai.asleep.asleepsdk.service

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.RemoteService
import ai.asleep.asleepsdk.SleepDataCallback
import ai.asleep.asleepsdk.TrackingCallback
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.ErrorCode
import ai.asleep.asleepsdk.data.Session
import ai.asleep.asleepsdk.db.AsleepDatabaseHelper
import ai.asleep.asleepsdk.tracking.ApiManager
import ai.asleep.asleepsdk.tracking.SleepTrackingManager
import ai.asleep.asleepsdk.tracking.TrackingStatus

import android.os.Handler
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

internal class SleepSessionViewModel : ViewModel() {
    private val userIdData = MutableLiveData<String>()

    private var asleepConfig: AsleepConfig? = null

    private var trackingManager: SleepTrackingManager? = null
    private var sessionId: String? = null

    private val uploadProgress = MutableLiveData<Int?>(null)
    private val listeners = RemoteCallbackList<TrackingCallback>()
    /**
     * AIDL stub handed to clients. Registered callbacks are kept in a RemoteCallbackList. If no
     * manager exists yet, getSleepData makes no call and its callback never fires.
     */
    val binder: RemoteService.Stub = object : RemoteService.Stub() {
        override fun registerListener(listener: TrackingCallback?) {
            listeners.register(listener)
        }

        override fun unregisterListener(listener: TrackingCallback?) {
            listeners.unregister(listener)
        }

        override fun getSleepData(callback: SleepDataCallback?) {
            trackingManager?.requestAnalysis(object : SleepTrackingManager.AnalysisListener {
                override fun onSuccess(session: Session) {
                    // Results are posted to the main looper, so clients are called on the main
                    // thread rather than on the thread the manager reports from.
                    Handler(Looper.getMainLooper()).post {
                        callback?.onSuccess(session)
                    }
                }

                override fun onFail(errorCode: Int, detail: String) {
                    Handler(Looper.getMainLooper()).post {
                        callback?.onFail(errorCode, detail)
                    }
                }

            })
        }
    }

    private val sessionClosed = MutableLiveData(false)

    /**
     * This is the same object as sessionClosed, so observers of this field see the value set in
     * onClose.
     */
    val fgsStopRequested: MutableLiveData<Boolean> = sessionClosed

    val userId: LiveData<String>
        get() = userIdData

    fun startSleepTracking(asleepConfig: AsleepConfig) {
        // The shared ApiManager is created only once, so later calls keep the first baseUrl and
        // apiKey even if a new config differs.
        if (Asleep.apiManager == null) {
            Asleep.apiManager = ApiManager(asleepConfig.baseUrl, asleepConfig.apiKey)
        }

        this.asleepConfig = asleepConfig
        createSleepTrackingManager()
        startTracking()
    }

    private fun createSleepTrackingManager() {
        trackingManager = Asleep.createSleepTrackingManager(
            asleepConfig,
            object : SleepTrackingManager.TrackingListener {

                override fun onCreate() {
                    // The id comes from the manager's current status, not from the callback. A
                    // null id is forwarded to clients unchanged.
                    sessionId = trackingStatus?.sessionId
                    notifyListeners(listeners) {
                        it.onStartTrackingReceived(sessionId)
                    }
                }

                override fun onUpload(sequence: Int) {
                    // LiveData.setValue throws when called off the main thread, so this callback
                    // must arrive on it.
                    uploadProgress.value = sequence
                    notifyListeners(listeners) {
                        it.onSequenceReceived(sequence)
                    }
                }

                override fun onClose(sessionId: String) {
                    this@SleepSessionViewModel.sessionId = sessionId
                    notifyListeners(listeners) {
                        it.onStopTrackingReceived(this@SleepSessionViewModel.sessionId)
                    }
                    // This is set after the broadcast, so clients get the stop event before
                    // observers act on the closed flag.
                    sessionClosed.value = true
                }

                override fun onFail(errorCode: Int, detail: String) {
                    // On these error codes the foreground service is recorded as no longer alive
                    if (errorCode in listOf(11003, 22000, 22401, 22409, 22422, 22500, 23499, 24000, 24400, 24401, 24403, 24404, 24500)) {
                        // If Asleep.dbHelper is null, nothing is saved, but listeners are still
                        // notified.
                        Asleep.dbHelper?.saveFgsAlive(false)
                    }
                    notifyListeners(listeners) {
                        it.onErrorCodeReceived(ErrorCode(errorCode, detail))
                    }
                }

            }
        )
    }

    private fun startTracking() {
        trackingManager?.startSleepTracking()
    }

    private fun notifyListeners(remoteCallbackList: RemoteCallbackList<TrackingCallback>, action: (TrackingCallback) -> Unit) {
        // beginBroadcast and finishBroadcast must be paired. A RemoteException from one client is
        // printed and the loop moves on to the rest.
        val n = remoteCallbackList.beginBroadcast()
        for (i in 0 until n) {
            try {
                action(remoteCallbackList.getBroadcastItem(i))
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        remoteCallbackList.finishBroadcast()
    }

    val trackingStatus: TrackingStatus?
        get() = trackingManager?.getTrackingStatus()

    fun stopSleepTracking() {
        // A stop request without a session id in the current status is ignored.
        if (trackingStatus?.sessionId != null) {
            trackingManager?.stopSleepTracking()
        }
    }

    fun continueTracking() {
        // Resumes after a restart only when no config is in memory and Asleep reports an
        // unfinished session. The config and odaStatus are read back from the database before the
        // manager is rebuilt.
        if (asleepConfig == null && Asleep.hasUnfinishedSession(Asleep.context)) {
            Asleep.dbHelper = AsleepDatabaseHelper(Asleep.context)
            Asleep.dbHelper?.let {
                asleepConfig = it.getAsleepConfig()
                Asleep.odaStatus = it.getOdaStatus()
            }
            createSleepTrackingManager()
            startTracking()
        }
    }
}
