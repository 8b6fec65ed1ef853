/*
 * Requests a page of sleep-session summaries for a date range and passes the resulting list, or a
 * mapped error, to the listener on the main thread. The constructor captures the range, sort order
 * and paging values, and run() forwards them unchanged to getReportsTask on the shared
 * Asleep.apiManager. The status is checked as missing result, 2xx, 400, 401, 5xx, then anything
 * else. There is no 404 branch, so a 404 is reported with ERR_REPORTS_FAILED.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.ReportsData
import ai.asleep.asleepsdk.tracking.Reports
import ai.asleep.asleepsdk.tracking.TrackingResult
import ai.asleep.asleepsdk.util.errorLog
import android.os.Looper

/**
 * run() does not check orderBy, page or pageSize before sending them, and the listener may be
 * null, in which case the posted callbacks do nothing.
 */
internal class ReportsTask(
    private val config: AsleepConfig,
    private val fromDate: String,
    private val toDate: String,
    private val orderBy: String,
    private val page: Int,
    private val pageSize: Int,
    private val listener: Reports.ReportsListener?
) : Runnable {

    override fun run() {
        val apiManager = Asleep.apiManager
        // Stays null without an apiManager and then produces ERR_REPORTS_FAILED with an empty
        // detail.
        var result: TrackingResult? = null
        if (apiManager != null) {
            // Precondition: config.userId is asserted non-null, so a missing user id throws here
            // instead of producing a callback.
            result = apiManager.getReportsTask(
                config.userId!!, fromDate, toDate, orderBy, page, pageSize
            )
        }
        if (result == null) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener?.onFail(AsleepErrorCode.ERR_REPORTS_FAILED, "")
            }
        } else if (result.getStatusCode() in 200..299) {
            // A 2xx response with no body is reported as 33000.
            (result.getResult() as ReportsData?)?.let {
                android.os.Handler(Looper.getMainLooper()).post {
                    // Only sleep_session_list is handed to the listener; the rest of ReportsData
                    // is not passed on.
                    listener?.onSuccess(it.sleep_session_list)
                }
            } ?: android.os.Handler(Looper.getMainLooper()).post {
                // Posted when the 2xx body casts to null, with the server detail or an empty
                // string.
                listener?.onFail(AsleepErrorCode.ERR_REPORTS_FAILED, result.getDetail() ?: "")
            }
        } else if (result.getStatusCode() == 400) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener?.onFail(AsleepErrorCode.ERR_REPORTS_BAD_REQUEST, result.getDetail() ?: "")
            }
        } else if (result.getStatusCode() == 401) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener?.onFail(AsleepErrorCode.ERR_REPORTS_UNAUTHORIZED, result.getDetail() ?: "")
            }
        } else if (result.getStatusCode() in 500..599) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener?.onFail(AsleepErrorCode.ERR_REPORTS_SERVER_ERROR, result.getDetail() ?: "")
            }
            // Only 5xx statuses are logged, e.g. a 503 logs "getReports http 503".
            errorLog("getReports http " + result.getStatusCode())
        } else {
            android.os.Handler(Looper.getMainLooper()).post {
                // Statuses such as 404, 403 or 302 end here as ERR_REPORTS_FAILED.
                listener?.onFail(AsleepErrorCode.ERR_REPORTS_FAILED, result.getDetail() ?: "")
            }
        }
    }
}
