/*
 * Records an ODA failure: sets and persists the shared ODA status, then reports failure to the
 * setup listener on the main thread.
 */
package ai.asleep.asleepsdk

import android.os.Handler
import android.os.Looper

object OdaFailureHandler : (Int) -> Unit {
    override fun invoke(statusCode: Int) {
        // Only this code marks ODA unavailable; any other code resets it to IDLE, though both
        // report ERR_UNABLE_ODA, the latter with the raw code.
        if (statusCode == AsleepErrorCode.ERR_UNABLE_ODA) {
            Asleep.odaStatus = AsleepSdk.OdaStatus.UNAVAILABLE
            Asleep.dbHelper?.saveOdaStatus(Asleep.odaStatus)
            Handler(Looper.getMainLooper()).post {
                Asleep.asleepSetupListener?.onFail(
                    AsleepErrorCode.ERR_UNABLE_ODA,
                    "ODA is unavailable."
                )
            }
        } else {
            Asleep.odaStatus = AsleepSdk.OdaStatus.IDLE
            Asleep.dbHelper?.saveOdaStatus(Asleep.odaStatus)
            Handler(Looper.getMainLooper()).post {
                Asleep.asleepSetupListener?.onFail(
                    AsleepErrorCode.ERR_UNABLE_ODA,
                    "Failed to configuration ODA. ($statusCode)"
                )
            }
        }
    }
}
