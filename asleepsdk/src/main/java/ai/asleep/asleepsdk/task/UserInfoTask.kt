/*
 * Wraps one getUserInfo call as a Runnable: run() stores the TrackingResult in responseContent,
 * which the caller reads after run() finishes.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.tracking.ApiManager
import ai.asleep.asleepsdk.tracking.TrackingResult

internal class UserInfoTask(private val apiManager: ApiManager, private val userId: String) :
    Runnable {

    var responseContent: TrackingResult? = null
        private set

    override fun run() {
        responseContent = apiManager.getUserInfo(userId)
    }


}
