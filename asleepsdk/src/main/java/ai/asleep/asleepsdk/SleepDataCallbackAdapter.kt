/*
 * Bridges the service's sleep-data binder callback to the app's listener by reposting each result
 * on the main thread. A null session is dropped without calling the listener, and a null failure
 * message becomes an empty string.
 */
package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.data.Session

import android.os.Handler
import android.os.Looper

class SleepDataCallbackAdapter(
    private val listener: Asleep.AsleepSleepDataListener
) : SleepDataCallback.Stub() {

    override fun onSuccess(session: Session?) {
        session?.let {
            Handler(Looper.getMainLooper()).post {
                listener.onSleepDataReceived(it)
            }
        }
    }

    override fun onFail(code: Int, message: String?) {
        Handler(Looper.getMainLooper()).post {
            listener.onFail(code, message ?: "")
        }
    }
}
