/*
 * Receives the model downloader's callbacks, saves the matching download state through the shared
 * database helper, logs the event, and forwards it to the lambdas of the ModelSetupTask it was
 * built with.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.DownloadCallback
import ai.asleep.asleepsdk.data.OndeviceModel
import ai.asleep.asleepsdk.db.ModelDownloadState
import ai.asleep.asleepsdk.status.OndeviceStatus
import ai.asleep.asleepsdk.util.AsleepLogger
import ai.asleep.asleepsdk.util.AsleepLogger.LogLevel
import ai.asleep.asleepsdk.util.debugLog

class ModelDownloadListener(private val setupTask: ModelSetupTask) : DownloadCallback {

    override fun onSuccess(preSignedURL: OndeviceModel, fileSize: Array<Int>) {
        Asleep.dbHelper?.saveModelDownloadState(ModelDownloadState.COMPLETED)
        AsleepLogger.instance.addLog(LogLevel.I, "setup", "complete odaStatus")
        debugLog("ODA available")
        setupTask.onComplete.invoke(OndeviceStatus.AVAILABLE)
    }

    override fun onDownloading(current: Int, total: Int) {
        debugLog("ODA is downloading $current / $total")
        // Percent by integer division, e.g. 3 of 8 gives 300 / 8 = 37.
        setupTask.onProgress.invoke((current * 100) / total)
    }

    override fun onFail(code: Int, detail: String) {
        // FAILED is saved before onError, so the stored state is already final when the caller is
        // told.
        Asleep.dbHelper?.saveModelDownloadState(ModelDownloadState.FAILED)
        AsleepLogger.instance.addLog(LogLevel.E, "setup", "fail $code - $detail")
        debugLog("ODA is unavailable. $code - $detail")
        setupTask.onError.invoke(code)
    }
}
