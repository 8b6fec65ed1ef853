package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.tracking.ApiManager
import ai.asleep.asleepsdk.tracking.TrackingResult

/**
 * It is a class that implements Runnable and
 * processes the request to delete user.
 *
 * @property apiManager A instance that communicates with the backend.
 * @property userId ID of the user you want to delete.
 *
 * @see[ApiManager]
 */
class DeleteUserTask(private val apiManager: ApiManager, private val userId: String) : Runnable {

    /**
     * Stays null until run() finishes; a null value afterwards means the call returned nothing.
     */
    var responseContent: TrackingResult? = null
        private set

    /**
     * Blocks on the network call, so run this off the main thread.
     */
    override fun run() {
        responseContent = apiManager.deleteUserId(userId)
    }
}
