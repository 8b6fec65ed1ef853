package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.util.infoLog

/**
 * The class only holds a static helper. It is abstract so it is never instantiated.
 */
abstract class StatusLogger {
    companion object {
        // Appends the current SDK status to the message and logs it.
        @JvmStatic
        internal fun logStatus(companion: Asleep.Companion, builder: StringBuilder,
                               e: Throwable? = null) {
            // The status name is appended to the caller's builder, which changes that builder. The
            // message should therefore end with a separator before the call. e may be null when
            // there is no exception to log.
            infoLog(builder.append(companion.asleepStatus.name).toString(), e)
        }
    }
}
