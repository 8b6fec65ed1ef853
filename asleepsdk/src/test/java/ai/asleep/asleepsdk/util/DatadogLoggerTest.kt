/*
 * Checks that DatadogLogger.addLog leaks no file handles: the first log is written before counting
 * so one-time opens are excluded, and the next 300 logs must add fewer than 30 entries under
 * /proc/self/fd.
 */
package ai.asleep.asleepsdk.util

import ai.asleep.asleepsdk.TestHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DatadogLoggerTest {
    @Test
    fun loggingLeavesNoFileOpen() {
        TestHost.setup()
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "test", "first line")
        val open = File("/proc/self/fd").list()!!.size
        repeat(300) { DatadogLogger.addLog(DatadogLogger.LogLevel.I, "test", "line $it") }
        val leaked = File("/proc/self/fd").list()!!.size - open
        assertTrue("$leaked more files open", leaked < 30)
    }
}
