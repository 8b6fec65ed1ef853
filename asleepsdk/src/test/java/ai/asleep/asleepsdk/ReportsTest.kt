/*
 * Tests the Reports API against the shared server. Three nights tracked under a pinned server
 * clock are read back one at a time, listed by range with and without paging, averaged and
 * deleted. A socket that drops in the middle of a body checks the network failure code, and a
 * Reports built without a config checks the missing-config code. Answers implements all four
 * Reports listener interfaces and keeps the latest outcome of each in a volatile field, so await
 * can poll it from the test thread.
 */
package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.TestHost.app
import ai.asleep.asleepsdk.TestHost.await
import ai.asleep.asleepsdk.TestHost.server
import ai.asleep.asleepsdk.data.AverageReport
import ai.asleep.asleepsdk.data.Report
import ai.asleep.asleepsdk.data.SleepSession
import ai.asleep.asleepsdk.tracking.ApiManager
import ai.asleep.asleepsdk.tracking.Reports
import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private class Answers : Reports.ReportListener, Reports.ReportsListener, Reports.AverageReportListener,
        Reports.DeleteReportListener {
        @Volatile var report: Report? = null
        @Volatile var reports: List<SleepSession>? = null
        @Volatile var average: AverageReport? = null
        @Volatile var deleted: String? = null
        @Volatile var failure: Int? = null

        /**
         * onSuccess is overloaded by parameter type, so each Reports call lands in the field that
         * matches its listener.
         */
        override fun onSuccess(report: Report?) {
            this.report = report
        }

        override fun onSuccess(reports: List<SleepSession>?) {
            this.reports = reports
        }

        override fun onSuccess(averageReport: AverageReport?) {
            average = averageReport
        }

        override fun onSuccess(sessionId: String?) {
            deleted = sessionId
        }

        override fun onFail(errorCode: Int, detail: String) {
            failure = errorCode
        }
    }

    @Test
    fun readsListsAveragesAndDeletesTheUsersReports() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val config = TestHost.initialise()
        // Pinning the server clock puts each night on its own day, and setNow(null) restores the
        // real clock.
        server.setNow(Instant.parse("2026-03-01T12:00:00Z"))
        val first = trackNight(config, 0.5f, 0.05f, 0.005f)
        server.setNow(Instant.parse("2026-03-02T12:00:00Z"))
        val second = trackNight(config, 0.005f, 0.0f)
        server.setNow(Instant.parse("2026-03-05T12:00:00Z"))
        val third = trackNight(config, 0.05f)
        server.setNow(null)
        val reports = Asleep.createReports(config)!!

        val report = Answers().also { reports.getReport(first, it) }
        assertEquals(listOf(0, 3, 1), await { report.report }.session!!.sleepStages)
        // Three 30-s epochs give 90 in bed. Two of them count as sleep, which gives 60.
        assertEquals(90, report.report!!.stat!!.timeInBed)
        assertEquals(60, report.report!!.stat!!.timeInSleep)

        // With no order or paging, the list is newest first, and the third night falls outside the
        // range.
        val newestFirst = Answers().also { reports.getReports("2026-03-01", "2026-03-02", it) }
        assertEquals(listOf(second, first), await { newestFirst.reports }.map { it.sessionId })
        // Ascending, with 1 and 10 as the paging arguments: the first night is skipped, leaving
        // the second and then the third.
        val page = Answers().also { reports.getReports("2026-03-01", "2026-03-05", "ASC", 1, 10, it) }
        assertEquals(listOf(second, third), await { page.reports }.map { it.sessionId })

        val average = Answers().also { reports.getAverageReport("2026-03-01", "2026-03-02", it) }
        // Average time in bed over the first two nights: (90 + 60) / 2 = 75.
        assertEquals(75, await { average.average }.averageStats!!.timeInBed)
        assertEquals(setOf(first, second), average.average!!.sleptSession.map { it.id }.toSet())

        val deletion = Answers().also { reports.deleteReport(first, it) }
        assertEquals(first, await { deletion.deleted })
        val gone = Answers().also { reports.getReport(first, it) }
        // Once the report is deleted, reading it again fails with 32404.
        assertEquals(32404, await { gone.failure })
    }

    @Test
    fun aConnectionLostWhileTheReportIsReadFailsWith32000() {
        val config = TestHost.initialise()
        val apiManager = Asleep.apiManager
        // A server that sends the headers and the start of the body, then drops the connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { dropping ->
            thread {
                // Content-Length promises 100 bytes, but far fewer are sent before the socket
                // closes, so reading the body fails partway.
                dropping.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"result\"".toByteArray()) }
            }
            // Points the SDK at the dropping socket. The previous ApiManager is put back
            // afterwards because later tests share it.
            Asleep.apiManager = ApiManager("http://127.0.0.1:${dropping.localPort}", TestHost.API_KEY)
            val answers = Answers()
            Reports(config).getReport("any", answers)
            assertEquals(32000, await { answers.failure })
        }
        Asleep.apiManager = apiManager
    }

    @Test
    fun withoutAConfigEveryCallFailsWith11001() {
        val answers = Answers()
        // With a null config, the call fails with 11001.
        Reports(null).getReport("any", answers)
        assertEquals(11001, await { answers.failure })
    }
}
