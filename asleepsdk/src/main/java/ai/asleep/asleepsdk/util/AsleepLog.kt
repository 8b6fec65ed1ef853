/*
 * Four helpers hand each message to the main thread's handler, where the SDK's optional logger
 * receives it under one fixed tag.
 */
package ai.asleep.asleepsdk.util

import ai.asleep.asleepsdk.Asleep

import android.os.Handler
import android.os.Looper

fun debugLog(message: String, tr: Throwable? = null) {
  // Logging happens later, after the caller returns; nothing is written while the logger is null.
  Handler(Looper.getMainLooper()).post {
    Asleep.asleepLogger?.d("[Asleep SDK]", message, tr)
  }
}

fun errorLog(message: String, tr: Throwable? = null) {
  Handler(Looper.getMainLooper()).post {
    Asleep.asleepLogger?.e("[Asleep SDK]", message, tr)
  }
}

fun warnLog(message: String, tr: Throwable? = null) {
  Handler(Looper.getMainLooper()).post {
    Asleep.asleepLogger?.w("[Asleep SDK]", message, tr)
  }
}

fun infoLog(message: String, tr: Throwable? = null) {
  Handler(Looper.getMainLooper()).post {
    Asleep.asleepLogger?.i("[Asleep SDK]", message, tr)
  }
}
