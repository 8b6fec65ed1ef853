/*
 * Fetches the server report for a session and hands its Session to the analysis listener on the
 * main thread, optionally merging in on-device results. run() calls getReport on the shared
 * Asleep.apiManager and checks the status as missing result, 2xx, 400, 401, 404, 5xx, then
 * anything else, each with its own ERR_ANALYSE code. On 2xx the report's session is required. When
 * an OndeviceHighball is supplied, its OSA, sleep-stage and snore lists replace breathStages,
 * sleepStages and snoringStages through copy, while every other session field comes from the
 * server.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.data.Report
import ai.asleep.asleepsdk.data.Session
import ai.asleep.asleepsdk.recorder.OndeviceHighball
import ai.asleep.asleepsdk.tracking.ApiManager
import ai.asleep.asleepsdk.tracking.SleepTrackingManager
import ai.asleep.asleepsdk.tracking.TrackingResult
import ai.asleep.asleepsdk.util.errorLog
import android.os.Looper

/**
 * highball defaults to null, and in that case the server session is delivered without changes.
 */
internal class SessionAnalysisTask(
    private val config: AsleepConfig,
    private val sessionId: String,
    private val listener: SleepTrackingManager.AnalysisListener,
    private val highball: OndeviceHighball? = null
) : Runnable {
    override fun run() {
        val apiManager: ApiManager? = Asleep.apiManager
        // Null here, from a missing apiManager, becomes ERR_ANALYSE_FAILED with an empty detail.
        var result: TrackingResult? = null

        if (apiManager != null) {
            result = apiManager.getReport(config.userId, sessionId)
        }

        if (result == null) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener.onFail(AsleepErrorCode.ERR_ANALYSE_FAILED, "")
            }
        } else if (result.getStatusCode() in 200..299) {
            // A 2xx response may come without a body, so the report can be null.
            val report: Report? = result.getResult() as Report?
            // The server session is still required when highball is present. A null report or
            // session is reported as 31000.
            if (report?.session == null) {
                android.os.Handler(Looper.getMainLooper()).post {
                    listener.onFail(AsleepErrorCode.ERR_ANALYSE_FAILED, result.getDetail() ?: "")
                }
            } else if (highball != null) {
                // At this point report and its session passed the null check above. toList() takes
                // a new list of each highball list at this moment, so items added to highball
                // afterwards do not appear in the delivered session.
                report.session?.let {
                    // Replace the server lists with the on-device analysis results
                    val session: Session = it.copy(
                        breathStages = highball.getCurrentOSAList().toList(),
                        sleepStages = highball.getCurrentSleepStageList().toList(),
                        snoringStages = highball.getCurrentSnoreList().toList())
                    android.os.Handler(Looper.getMainLooper()).post {
                        listener.onSuccess(session)
                    }
                }
            } else {
                // Without highball the server's own Session object is passed to onSuccess.
                report.session?.let {
                    android.os.Handler(Looper.getMainLooper()).post {
                        listener.onSuccess(it)
                    }
                }
            }
        } else if (result.getStatusCode() == 400) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener.onFail(
                    AsleepErrorCode.ERR_ANALYSE_BAD_REQUEST, result.getDetail() ?: ""
                )
            }
        } else if (result.getStatusCode() == 401) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener.onFail(
                    AsleepErrorCode.ERR_ANALYSE_UNAUTHORIZED, result.getDetail() ?: ""
                )
            }
        } else if (result.getStatusCode() == 404) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener.onFail(
                    AsleepErrorCode.ERR_ANALYSE_NOT_FOUND, result.getDetail() ?: ""
                )
            }
        } else if (result.getStatusCode() in 500..599) {
            android.os.Handler(Looper.getMainLooper()).post {
                listener.onFail(
                    AsleepErrorCode.ERR_ANALYSE_SERVER_ERROR, result.getDetail() ?: ""
                )
            }
            // Only 5xx statuses are logged, e.g. a 502 logs "liveAnalysis http 502", after the
            // callback has been posted.
            errorLog("liveAnalysis http " + result.getStatusCode())
        } else {
            android.os.Handler(Looper.getMainLooper()).post {
                // Statuses such as 403 or 302 fall through to ERR_ANALYSE_FAILED.
                listener.onFail(
                    AsleepErrorCode.ERR_ANALYSE_FAILED, result.getDetail() ?: ""
                )
            }
        }
    }

}
