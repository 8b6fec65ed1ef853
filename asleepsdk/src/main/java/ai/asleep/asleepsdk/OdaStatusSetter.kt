/*
 * Stores each ODA status it receives, in memory and in the database, then calls the setup
 * listener's onComplete on the main thread.
 */
package ai.asleep.asleepsdk

import android.os.Handler
import android.os.Looper

object OdaStatusSetter : (AsleepSdk.OdaStatus) -> Unit {
    override fun invoke(odaStatus: AsleepSdk.OdaStatus) {
        Asleep.odaStatus = odaStatus
        Asleep.dbHelper?.saveOdaStatus(odaStatus)
        Handler(Looper.getMainLooper()).post {
            Asleep.asleepSetupListener?.onComplete()
        }
    }
}
