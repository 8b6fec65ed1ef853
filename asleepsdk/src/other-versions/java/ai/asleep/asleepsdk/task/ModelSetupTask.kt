/*
 * Runs model setup on a one-thread executor. Each execute call uploads pending logs, then either
 * starts a background download wired to a ModelDownloadListener or, with on-device analysis off,
 * reports IDLE at once. Download results arrive later through onComplete, onProgress or onError,
 * called by that listener. Because all setup work runs on the single executor thread, two execute
 * calls are handled in order, and the isAlive check keeps a second download from starting while
 * one runs.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.db.ModelDownloadState
import ai.asleep.asleepsdk.recorder.OndeviceHighball
import ai.asleep.asleepsdk.status.OndeviceStatus
import ai.asleep.asleepsdk.util.AsleepLogger
import ai.asleep.asleepsdk.util.AsleepLogger.LogLevel
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ModelSetupTask(
    val enableOda: Boolean,
    val onComplete: (OndeviceStatus) -> Unit,
    val onProgress: (Int) -> Unit,
    val onError: (Int) -> Unit,
) {
    // One thread at most, which ends after a minute without work, so a finished task leaves none.
    val executor: ExecutorService = ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())
    var downloadThread: Thread? = null

    fun execute() {
        executor.submit {
            val logger = AsleepLogger.instance
            logger.uploadLog()
            try {
                logger.addLog(LogLevel.I, "setup", "enableODA is $enableOda")
                if (enableOda) {
                    // A finished thread does not block this check, so calling execute again after
                    // a failed download starts a new one.
                    if (downloadThread != null && downloadThread!!.isAlive) {
                        logger.addLog(LogLevel.W, "setup", "model download is alive")
                        return@submit
                    }
                    downloadThread = Thread(
                        ModelDownloader(
                            OndeviceHighball.getInstance(),
                            ModelDownloadListener(this)
                        )
                    )
                    // The state is saved before start(), so the downloader's COMPLETED or FAILED
                    // always comes after DOWNLOADING.
                    Asleep.dbHelper?.saveModelDownloadState(ModelDownloadState.DOWNLOADING)
                    downloadThread?.start()
                } else {
                    logger.addLog(LogLevel.I, "setup", "complete")
                    onComplete.invoke(OndeviceStatus.IDLE)
                }
            } catch (e: InterruptedException) {
                // An interrupt is reported as error code -1 after FAILED is saved.
                Asleep.dbHelper?.saveModelDownloadState(ModelDownloadState.FAILED)
                logger.addLog(LogLevel.E, "setup", "InterruptedException")
                onError(-1)
            }
        }
    }
}
