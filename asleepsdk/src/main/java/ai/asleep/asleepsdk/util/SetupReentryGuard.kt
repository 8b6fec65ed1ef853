/*
 * Lets only one setup run at a time: tryBegin atomically claims the flag, and finish frees it for
 * the next caller.
 */
package ai.asleep.asleepsdk.util

import androidx.annotation.Keep

import java.util.concurrent.atomic.AtomicBoolean

@Keep
internal class SetupReentryGuard {
    private val inProgress = AtomicBoolean(false)

    fun tryBegin(): Boolean = inProgress.compareAndSet(false, true)

    fun finish() {
        inProgress.set(false)
    }

    fun isInProgress(): Boolean = inProgress.get()
}
