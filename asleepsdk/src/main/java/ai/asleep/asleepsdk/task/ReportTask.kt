/*
 * Fetches a single sleep report by session id and delivers either the report or a mapped error
 * code to the listener on the main thread. run() reads the shared Asleep.apiManager, calls
 * getReport with the configured user id, and checks the status in order: missing result, 2xx, 400,
 * 401, 404, 5xx, then anything else. Each branch posts one callback through a Handler on the main
 * looper, so the task may run off the UI thread.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.Report
import ai.asleep.asleepsdk.tracking.ApiManager
import ai.asleep.asleepsdk.tracking.Reports
import ai.asleep.asleepsdk.tracking.TrackingResult
import ai.asleep.asleepsdk.util.errorLog
import android.os.Looper

/**
 * The listener here is non-null, so every posted callback reaches it.
 */
internal class ReportTask(
    private val config: AsleepConfig,
    private val sessionId: String,
    private val listener: Reports.ReportListener
) : Runnable {

    override fun run() {

        val apiManager: ApiManager? = Asleep.apiManager
        // Stays null when there is no apiManager, which is reported as ERR_REPORT_FAILED with an
        // empty detail.
        var result: TrackingResult? = null

        if (apiManager != null) {
            // config.userId is passed as it is, without the non-null assertion that the date-range
            // tasks use.
            result = apiManager.getReport(config.userId, sessionId)
        }
        if (result == null) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener.onFail(AsleepErrorCode.ERR_REPORT_FAILED, "")
            }
        } else if (result.getStatusCode() in 200..299) {
            // A 2xx response with a null body is reported as 32000.
            (result.getResult() as Report?)?.let {
                android.os.Handler(Looper.getMainLooper()).post {
                    listener.onSuccess(it)
                }
            } ?: android.os.Handler(Looper.getMainLooper()).post {
                // Runs when the 2xx body casts to null; the server detail is forwarded if there is
                // one, otherwise an empty string.
                listener.onFail(AsleepErrorCode.ERR_REPORT_FAILED, result.getDetail() ?: "")
            }
        } else if (result.getStatusCode() == 400) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener.onFail(AsleepErrorCode.ERR_REPORT_BAD_REQUEST, result.getDetail() ?: "")
            }

        } else if (result.getStatusCode() == 401) {
            // 401 has its own code here, but a 403, for example, has no branch and ends up as
            // ERR_REPORT_FAILED.
            android.os.Handler(Looper.getMainLooper()).post {
                listener.onFail(AsleepErrorCode.ERR_REPORT_UNAUTHORIZED, result.getDetail() ?: "")
            }
        } else if (result.getStatusCode() == 404) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener.onFail(AsleepErrorCode.ERR_REPORT_NOT_FOUND, result.getDetail() ?: "")
            }
        } else if (result.getStatusCode() in 500..599) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener.onFail(AsleepErrorCode.ERR_REPORT_SERVER_ERROR, result.getDetail() ?: "")
            }
            // Logging happens only for 5xx and after the callback is posted, so the listener may
            // run before or after the log line.
            errorLog("getReport http " + result.getStatusCode())
        } else {
            android.os.Handler(Looper.getMainLooper()).post {
                // Any status not matched above, including 1xx, 3xx and other 4xx codes, maps to
                // ERR_REPORT_FAILED.
                listener.onFail(AsleepErrorCode.ERR_REPORT_FAILED, result.getDetail() ?: "")
            }
        }
    }
}
