/*
 * Runnable that stores the result of apiManager.createUserId(); responseContent is null until run
 * has returned.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.tracking.ApiManager
import ai.asleep.asleepsdk.tracking.TrackingResult

class CreateUserIdTask(private val apiManager: ApiManager) : Runnable {
    var responseContent: TrackingResult? = null
        private set

    override fun run() {
        responseContent = apiManager.createUserId()
    }
}
