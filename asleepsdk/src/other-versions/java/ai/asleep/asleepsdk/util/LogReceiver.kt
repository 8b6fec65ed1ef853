/*
 * Writes each received broadcast's action as an info line tagged "receiver"; a null action is
 * logged as the text "null".
 */
package ai.asleep.asleepsdk.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val level = LogUploader.Level.I
        val tag = "receiver"
        val message = intent?.action.toString()
        LogUploader.addLog(level, tag, message)
    }
}
