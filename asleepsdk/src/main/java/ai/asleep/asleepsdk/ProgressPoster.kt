/*
 * Forwards setup progress values to the setup listener, posting each one onto the main thread.
 */
package ai.asleep.asleepsdk

import android.os.Handler
import android.os.Looper

internal object ProgressPoster : (Int) -> Unit {

    override fun invoke(progress: Int) {
        Handler(Looper.getMainLooper()).post {
            Asleep.asleepSetupListener?.onProgress(progress)
        }
    }
}
