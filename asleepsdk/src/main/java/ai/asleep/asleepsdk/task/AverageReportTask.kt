/*
 * Runs one average-report request for the configured user over a date range and turns the outcome
 * into one listener callback on the main thread. run() reads the shared Asleep.apiManager, calls
 * getAverageReport, then checks in order for no result, 2xx, 400, 404, 5xx, or anything else, and
 * maps each case to its own AsleepErrorCode. Every callback is posted through a Handler on the
 * main looper, so run() can execute on a worker thread while the listener still receives results
 * on the UI thread.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.AverageReport
import ai.asleep.asleepsdk.tracking.Reports
import ai.asleep.asleepsdk.tracking.TrackingResult
import ai.asleep.asleepsdk.util.errorLog
import android.os.Looper

/**
 * The listener is nullable; with a null listener the request is still made and a callback is still
 * posted, but it does nothing.
 */
internal class AverageReportTask(
    private val config: AsleepConfig,
    private val fromDate: String,
    private val toDate: String,
    private val listener: Reports.AverageReportListener?
) : Runnable {

    override fun run() {
        val apiManager = Asleep.apiManager
        // Stays null when Asleep.apiManager is null, which leads to ERR_AVERAGE_REPORT_FAILED with
        // an empty detail.
        var result: TrackingResult? = null
        if (apiManager != null) {
            // Precondition: config.userId is asserted non-null, so a config without a user id
            // throws here instead of producing a callback.
            result = apiManager.getAverageReport(config.userId!!, fromDate, toDate)
        }
        if (result == null) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener?.onFail(AsleepErrorCode.ERR_AVERAGE_REPORT_FAILED, "")
            }
        } else if (result.getStatusCode() in 200..299) {
            // A 2xx response with a null body is reported as 34000.
            (result.getResult() as AverageReport?)?.let {
                android.os.Handler(Looper.getMainLooper()).post {
                    listener?.onSuccess(it)
                }
            } ?: android.os.Handler(Looper.getMainLooper()).post {
                // A missing detail becomes an empty string, so onFail always gets a non-null
                // message.
                listener?.onFail(AsleepErrorCode.ERR_AVERAGE_REPORT_FAILED, result.getDetail() ?: "")
            }
        } else if (result.getStatusCode() == 400) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener?.onFail(AsleepErrorCode.ERR_AVERAGE_REPORT_BAD_REQUEST, result.getDetail() ?: "")
            }
        } else if (result.getStatusCode() == 404) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener?.onFail(AsleepErrorCode.ERR_AVERAGE_REPORT_NOT_FOUND, result.getDetail() ?: "")
            }
        } else if (result.getStatusCode() in 500..599) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener?.onFail(AsleepErrorCode.ERR_AVERAGE_REPORT_SERVER_ERROR, result.getDetail() ?: "")
            }
            // Only 5xx statuses are logged, e.g. a 503 logs "getAverageReport http 503"; the log
            // runs on the calling thread right after the post and does not wait for the listener.
            errorLog("getAverageReport http " + result.getStatusCode())
        } else {
            // This task has no 401 branch, so statuses such as 401, 403 or 302 all end here as
            // ERR_AVERAGE_REPORT_FAILED.
            android.os.Handler(Looper.getMainLooper()).post {
                listener?.onFail(AsleepErrorCode.ERR_AVERAGE_REPORT_FAILED, result.getDetail() ?: "")
            }
        }
    }
}
