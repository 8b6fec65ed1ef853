package ai.asleep.asleepsdk

/**
 * Result of ModelLoadTask: the model keys were attested and the model is loaded, or not.
 */
interface AttestationListener {
    fun onSuccess()

    /**
     * errorCode is an Int code, and detail carries the reason as text.
     */
    fun onFail(errorCode: Int, detail: String)
}
