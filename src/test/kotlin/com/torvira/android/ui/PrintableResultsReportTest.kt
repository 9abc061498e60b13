/*
 * Checks the printable HTML report of one session: row order, escaping of the title and skater
 * names, the fallback name for a null skater, and splits and totals to three decimals.
 */
package com.torvira.android.ui

import com.torvira.android.models.SavedResult
import com.torvira.android.models.SavedSession
import org.junit.Assert.assertTrue
import org.junit.Test

class PrintableResultsReportTest {
    private fun result(name: String?, seconds: Double, laps: List<Double>) =
        SavedResult(createdAt = 1, skaterName = name, elapsedSeconds = seconds, startMotionScore = 0f, finishMotionScore = 0f, estimatedFPS = 30.0, lapTimes = laps)

    @Test
    fun groupsByLapsFastestFirstWithEscapedNamesAndSplits() {
        val session = SavedSession(createdAt = 1, name = "Club <night>", results = listOf(
            result("Bo <b>", 80.5, listOf(40.0, 40.5)),
            result("Ann", 41.0, listOf(41.0)),
            result(null, 40.2, listOf(40.2)),
        ))
        val html = PrintableResultsReport.html(session)
        // Expected rows are 40.2 and 41.0 (one lap each), then 80.5 (two laps); indexOf gives -1
        // for a missing row, so a found first row plus a sorted list means all three are present
        // in order.
        val order = listOf("Unnamed Skater", "Ann", "Bo &lt;b&gt;").map { html.indexOf("<td>$it</td>") }
        assertTrue(order.toString(), order[0] >= 0 && order == order.sorted())
        assertTrue(html.contains("<h1>Club &lt;night&gt;</h1>"))
        assertTrue(html.contains("<td>L1 40.000, L2 40.500</td>"))
        assertTrue(html.contains("<td>80.500</td>"))
    }
}
