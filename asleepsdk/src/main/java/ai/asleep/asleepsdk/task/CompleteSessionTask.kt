/*
 * Runnable that asks the shared Asleep.apiManager to complete the given session for the configured
 * user; responseContent stays null until run returns, or if apiManager is null.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.tracking.TrackingResult

class CompleteSessionTask(
    val asleepConfig: AsleepConfig,
    val sessionId: String
) : Runnable {
    var responseContent: TrackingResult? = null
        private set

    override fun run() {
        responseContent = Asleep.apiManager?.completeSleepSession(asleepConfig.userId, sessionId, 1)
    }
}
