/*
 * Deletes one session's report on the backend and sends the result to a listener on the main
 * thread. run asks the shared api manager to delete the session for the configured user ID, then
 * turns the HTTP status code into success or an error code. Each listener callback is posted
 * through a main-looper Handler.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.AsleepErrorCode
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.tracking.Reports
import ai.asleep.asleepsdk.util.errorLog

import android.os.Handler
import android.os.Looper

import javax.net.ssl.HttpsURLConnection

/**
 * It is a class that implements Runnable and
 * processes the request to delete report.
 *
 * @property asleepConfig AsleepConfig instance.
 * @property sessionId ID of the session whose report is deleted.
 * @property deleteReportListener This is the listener object for the request to delete report.
 *
 * @see[AsleepConfig]
 * @see[Reports.DeleteReportListener]
 */
class DeleteSessionTask(private val asleepConfig: AsleepConfig,
                        private val sessionId: String,
                        private val deleteReportListener: Reports.DeleteReportListener
) : Runnable {

    override fun run() {
        // If Asleep.apiManager is null, the safe call gives null, which is handled the same as a
        // failed request.
        val responseContent = Asleep.apiManager?.deleteSession(asleepConfig.userId, sessionId)
        if (responseContent == null) {
            Handler(Looper.getMainLooper()).post {
                deleteReportListener.onFail(AsleepErrorCode.ERR_DELETE_FAILED,
                    "userId is ${asleepConfig.userId}")

            }
            // Returning here keeps the status mapping below from running when there is no
            // response.
            return
        }

        // 200..299 succeed (for example, 204 calls onSuccess). 500..599 are server errors and are
        // also logged. 401 means unauthorized. Anything else, such as 404 or a 3xx, becomes
        // ERR_DELETE_FAILED.
        when (responseContent.statusCode) {
            in HttpsURLConnection.HTTP_OK..HttpsURLConnection.HTTP_MULT_CHOICE - 1 -> {
                Handler(Looper.getMainLooper()).post {
                    deleteReportListener.onSuccess(sessionId)
                }

            }
            in HttpsURLConnection.HTTP_INTERNAL_ERROR..599 -> {
                Handler(Looper.getMainLooper()).post {
                    // A missing detail is passed as an empty string.
                    deleteReportListener.onFail(AsleepErrorCode.ERR_DELETE_SERVER_ERROR,
                        responseContent.detail ?: "")
                }
                errorLog("deleteReport http ${responseContent.statusCode}")
            }
            HttpsURLConnection.HTTP_UNAUTHORIZED -> {
                Handler(Looper.getMainLooper()).post {
                    deleteReportListener.onFail(AsleepErrorCode.ERR_DELETE_UNAUTHORIZED,
                        responseContent.detail ?: "")
                }
            }
            else -> {
                Handler(Looper.getMainLooper()).post {
                    deleteReportListener.onFail(AsleepErrorCode.ERR_DELETE_FAILED,
                        responseContent.detail ?: "")
                }
            }
        }
    }
}
