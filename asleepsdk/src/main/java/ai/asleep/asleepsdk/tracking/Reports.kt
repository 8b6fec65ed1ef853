package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.AverageReport
import ai.asleep.asleepsdk.data.Report
import ai.asleep.asleepsdk.data.SleepSession
import ai.asleep.asleepsdk.task.AverageReportTask
import ai.asleep.asleepsdk.task.DeleteSessionTask
import ai.asleep.asleepsdk.task.ReportTask
import ai.asleep.asleepsdk.task.ReportsTask
import ai.asleep.asleepsdk.util.infoLog
import ai.asleep.asleepsdk.util.DatadogLogger

import android.os.Handler
import android.os.Looper

import androidx.annotation.Keep

/**
 * Use Reports to access to sleep reports.
 */
class Reports(@JvmField val config: AsleepConfig?) {
    /**
     * Get the sleep-tracking result.
     * @param sessionId A session id
     * @param reportListener A callback
     */
    @Keep
    fun getReport(sessionId: String, reportListener: ReportListener) {
        // Without a config no request is sent, and the caller gets error 11001 instead.
        if (config == null) {
            // The failure is posted to the main looper even when called from the main thread, so
            // onFail always runs later and never inside getReport itself.
            Handler(Looper.getMainLooper()).post {
                reportListener.onFail(
                    AsleepErrorCode.ERR_UNINITIALIZED,
                    "AsleepConfig is empty."
                )
            }
            return
        }
        infoLog("Reports: get report, sessionId = $sessionId")
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "report", "getReport $sessionId")
        // The task does the network call off the caller's thread; each call starts a new unpooled
        // thread.
        val reportTask = ReportTask(config, sessionId, reportListener)
        val thread = Thread(reportTask)
        thread.start()
    }

    /**
     * Get a list of sleep sessions
     * @param fromDate The start date to get sessions
     * @param toDate The end date to get sessions
     * @param orderBy The ordering of sessions
     * @param offset The starting index of the data to fetch
     * @param limit The maximum number of sessions to fetch
     * @param reportsListener A callback
     */
    @Keep
    fun getReports(fromDate: String, toDate: String, orderBy: String, offset: Int, limit: Int, reportsListener: ReportsListener?) {
        // The listener is nullable here, so a missing config with no listener fails silently.
        if (config == null) {
            Handler(Looper.getMainLooper()).post {
                reportsListener?.onFail(
                    AsleepErrorCode.ERR_UNINITIALIZED,
                    "AsleepConfig is empty."
                )
            }
            return
        }
        infoLog("Reports: get sessions, from: $fromDate to: $toDate")
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "report", "getReports $fromDate $toDate")
        // orderBy, offset and limit go to the task unchecked; no range or value validation happens
        // here.
        val reportsTask = ReportsTask(config, fromDate, toDate, orderBy, offset, limit, reportsListener)
        val thread = Thread(reportsTask)
        thread.start()
    }

    /**
     * Get a list of sleep sessions
     * @param fromDate The start date to get sessions
     * @param toDate The end date to get sessions
     * @param reportsListener A callback
     */
    @Keep
    fun getReports(fromDate: String, toDate: String, reportsListener: ReportsListener?) {
        // Defaults: newest first, first page, at most 20 sessions.
        val order = "DESC"
        val offset = 0
        val limit = 20
        getReports(fromDate, toDate, order, offset, limit, reportsListener)
    }

    /**
     * Get the daily average stats
     * @param fromDate The start date
     * @param toDate The end date
     * @param averageReportListener A callback
     */
    @Keep
    fun getAverageReport(fromDate: String, toDate: String, averageReportListener: AverageReportListener?) {
        // Same 11001 path as getReport, skipped silently when the listener is null.
        if (config == null) {
            Handler(Looper.getMainLooper()).post {
                averageReportListener?.onFail(
                    AsleepErrorCode.ERR_UNINITIALIZED,
                    "AsleepConfig is empty."
                )
            }
            return
        }
        // Unlike getReport and getReports, this call writes no Datadog log entry.
        infoLog("Reports: get average stats, from: $fromDate to: $toDate")
        val averageReportTask = AverageReportTask(config, fromDate, toDate, averageReportListener)
        val thread = Thread(averageReportTask)
        thread.start()
    }

    /**
     * Delete a sleep session
     * @param sessionId A session id
     * @param deleteReportListener A callback
     */
    @Keep
    fun deleteReport(sessionId: String, deleteReportListener: DeleteReportListener) {
        // The listener is non-null here, so a missing config always reports 11001.
        if (config == null) {
            Handler(Looper.getMainLooper()).post {
                deleteReportListener.onFail(
                    AsleepErrorCode.ERR_UNINITIALIZED,
                    "AsleepConfig is empty."
                )
            }
            return
        }
        infoLog("Reports: delete report, sessionId = $sessionId")
        val deleteSessionTask = DeleteSessionTask(config, sessionId, deleteReportListener)
        val thread = Thread(deleteSessionTask)
        thread.start()
    }

    /** Callback of getReport() */
    @Keep
    interface ReportListener {
        /**
         * Called when the sleep-tracking result is successfully received.
         * @param report The result of sleep tracking
         */
        fun onSuccess(report: Report?)

        /**
         * Called when there is a problem encountered such as a network error.
         * @param errorCode The variable indicating the error
         * @param detail The human-readable description of errorCode
         */
        fun onFail(errorCode: Int, detail: String)
    }

    /** Callback of getReports() */
    @Keep
    interface ReportsListener {
        /** Called when the list of sessions is successfully received. */
        fun onSuccess(reports: List<SleepSession>?)

        /** Called when there is a problem encountered such as a network error. */
        fun onFail(errorCode: Int, detail: String)
    }

    /** Callback of getAverageReport() */
    @Keep
    interface AverageReportListener {
        /** Called when the average stats are successfully received. */
        fun onSuccess(averageReport: AverageReport?)

        /** Called when there is a problem encountered such as a network error. */
        fun onFail(errorCode: Int, detail: String)
    }

    /** Callback of deleteReport() */
    @Keep
    interface DeleteReportListener {
        /**
         * Called when the session is successfully deleted.
         * @param sessionId A session id
         */
        fun onSuccess(sessionId: String?)

        /**
         * Called when there is a problem encountered such as a network error.
         * @param errorCode The variable indicating the error
         * @param detail The human-readable description of errorCode
         */
        fun onFail(errorCode: Int, detail: String)
    }
}
