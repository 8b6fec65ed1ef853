/*
 * Sets up the on-device sleep analysis model on a background executor. When enabled, it starts a
 * separate thread that runs ModelDownloadTask with a listener. The listener records the final
 * download state in the database and forwards completion, progress and errors to the constructor's
 * callbacks. When disabled, it reports IDLE without downloading. modelThread keeps a second
 * execute from starting another download while the first thread is still alive.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.AsleepSdk
import ai.asleep.asleepsdk.AsleepSdk.OdaStatus
import ai.asleep.asleepsdk.DownloadListener
import ai.asleep.asleepsdk.data.OndeviceModel
import ai.asleep.asleepsdk.db.DownloadState
import ai.asleep.asleepsdk.recorder.OndeviceHighball
import ai.asleep.asleepsdk.util.DatadogLogger
import ai.asleep.asleepsdk.util.debugLog
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ModelSetupTask(private val enabled: Boolean, private val onComplete: (AsleepSdk.OdaStatus) -> Unit, private val onProgress: (Int) -> Unit, private val onError: (Int) -> Unit) {
    /**
     * A single-thread executor runs execute calls one at a time, in the order they were submitted.
     * Its thread ends after a minute without work, so a finished task leaves no thread behind.
     */
    private val executor: ExecutorService = ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Holds the most recently started download thread; it is read and written only inside executor
     * tasks, and it stays set after the thread ends, which is why the guard also checks isAlive.
     */
    private var modelThread: Thread? = null

    fun execute() {
        executor.submit {
            DatadogLogger.uploadLog()
            try {
                DatadogLogger.addLog(DatadogLogger.LogLevel.I, "setup", "enableODA is $enabled")
                if (enabled) {
                    // A repeated execute during an active download logs a warning and returns
                    // without calling any callback, so the caller only hears from the first
                    // download's listener.
                    if (modelThread != null && modelThread!!.isAlive) {
                        DatadogLogger.addLog(DatadogLogger.LogLevel.W, "setup", "model download is alive")
                        return@submit
                    }

                    val highball = OndeviceHighball.instance
                    modelThread = Thread(ModelDownloadTask(highball, ModelDownloadListener(this)))
                    // Marked DOWNLOADING before the thread starts; the listener later writes
                    // COMPLETED or FAILED.
                    Asleep.dbHelper?.saveModelDownloadState(DownloadState.DOWNLOADING)
                    modelThread!!.start()
                } else {
                    DatadogLogger.addLog(DatadogLogger.LogLevel.I, "setup", "complete")
                    // With the feature disabled, nothing is downloaded and no download state is
                    // written to the database.
                    onComplete(OdaStatus.IDLE)
                }
            } catch (e: InterruptedException) {
                // An interruption during setup is recorded as FAILED and reported with error code
                // -1, the same way a failed download is recorded.
                Asleep.dbHelper?.saveModelDownloadState(DownloadState.FAILED)
                DatadogLogger.addLog(DatadogLogger.LogLevel.E, "setup", "InterruptedException")
                onError(-1)
            }
        }
    }

    private class ModelDownloadListener(private val task: ModelSetupTask) : DownloadListener {
        override fun onSuccess(preSignedURL: OndeviceModel, fileSize: Array<Int>) {
            Asleep.dbHelper?.saveModelDownloadState(DownloadState.COMPLETED)
            DatadogLogger.addLog(DatadogLogger.LogLevel.I, "setup", "complete odaStatus")
            debugLog("ODA available")
            // onComplete runs on whatever thread ModelDownloadTask calls the listener from, not on
            // the executor thread.
            task.onComplete(OdaStatus.AVAILABLE)
        }

        override fun onFail(code: Int, detail: String) {
            Asleep.dbHelper?.saveModelDownloadState(DownloadState.FAILED)
            DatadogLogger.addLog(DatadogLogger.LogLevel.E, "setup", "fail $code - $detail")
            debugLog("ODA is unavailable. $code - $detail")
            task.onError(code)
        }

        override fun onDownloading(downloaded: Int, total: Int) {
            debugLog("ODA is downloading $downloaded / $total")
            // Progress is an integer percentage that truncates: 1000 of 3000 bytes gives 100000 /
            // 3000 = 33.
            task.onProgress(downloaded * 100 / total)
        }
    }
}
