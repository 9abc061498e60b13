/*
 * Turns saved time-trial results, for one session or a loose list, into a self-contained HTML
 * report and sends it to Android's print framework. Both print overloads build the page through
 * the shared private html builder. printHtml then loads the page into an off-screen WebView and
 * starts the print job only once loading finishes. Empty input returns early and prints nothing.
 * The table cells are filled by the public split, escape and date helpers.
 */
package com.torvira.android.ui

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

import com.torvira.android.models.SavedResult
import com.torvira.android.models.SavedSession

import java.text.DateFormat
import java.util.Date
import java.util.Locale

object PrintableResultsReport {
    /**
     * Holds the WebView from the latest printHtml call until its onPageFinished callback sets this
     * back to null; a second call before then overwrites it.
     */
    private var printingWebView: WebView? = null

    fun print(context: Context, session: SavedSession) {
        // An empty session produces no print job, not an empty table.
        if (session.results.isEmpty()) return
        printHtml(
            context = context,
            html = html(session),
            jobName = session.displayName
        )
    }

    fun print(context: Context, results: List<SavedResult>) {
        if (results.isEmpty()) return
        printHtml(
            context = context,
            html = html(results),
            jobName = "Speed Skate Time Trials Results"
        )
    }

    fun html(session: SavedSession): String = html(
        results = session.results,
        title = session.displayName,
        subtitle = "Session date: ${longDateTime(session.createdAt)}"
    )

    fun html(results: List<SavedResult>): String = html(
        results = results,
        title = "Speed Skate Time Trials Results",
        subtitle = null
    )

    private fun html(
        results: List<SavedResult>,
        title: String,
        subtitle: String?
    ): String {
        // Fewer laps come first, then the faster time, and the # column is the position in this
        // order. For example, (2 laps, 30.1 s), (1 lap, 40.0 s) and (2 laps, 29.5 s) print as
        // 1-lap 40.0, then 2-lap 29.5, then 2-lap 30.1.
        val sorted = results.sortedWith(
            compareBy<SavedResult> { it.resolvedLapCount }
                .thenBy { it.elapsedSeconds }
        )
        // The generated stamp is the time of rendering, not of any result.
        val generated = shortDateTime(System.currentTimeMillis())
        // Text from saved data passes through escape. Numbers use Locale.US so the decimal mark is
        // always a point, e.g. 12.3456 s prints as "12.346".
        val rows = sorted.mapIndexed { index, result ->
            """
            <tr>
              <td>${index + 1}</td>
              <td>${escape(result.displaySkaterName)}</td>
              <td>${result.resolvedLapCount}</td>
              <td>${"%.3f".format(Locale.US, result.elapsedSeconds)}</td>
              <td>${escape(splitText(result))}</td>
              <td>${escape(shortDateTime(result.createdAt))}</td>
              <td>${"%.1f".format(Locale.US, result.estimatedFPS)}</td>
            </tr>
            """.trimIndent()
        }.joinToString("\n")

        return """
        <!doctype html>
        <html>
        <head>
          <meta charset="utf-8">
          <style>
            body { font-family: -apple-system, Roboto, "Helvetica Neue", Arial, sans-serif; color: #111; }
            h1 { font-size: 24px; margin-bottom: 4px; }
            .session { font-size: 14px; font-weight: 600; margin-bottom: 3px; }
            .meta { color: #555; font-size: 12px; margin-bottom: 18px; }
            table { width: 100%; border-collapse: collapse; font-size: 12px; }
            th { text-align: left; background: #e9f3ff; }
            th, td { border: 1px solid #bbb; padding: 7px 6px; vertical-align: top; }
            td:nth-child(1), td:nth-child(3), td:nth-child(4), td:nth-child(7) { text-align: right; }
          </style>
        </head>
        <body>
          <h1>${escape(title)}</h1>
          ${if (subtitle == null) "" else "<div class=\"session\">${escape(subtitle)}</div>"}
          <div class="meta">Generated ${escape(generated)} &middot; ${results.size} saved ${if (results.size == 1) "trial" else "trials"}</div>
          <table>
            <thead>
              <tr>
                <th>#</th>
                <th>Skater</th>
                <th>Laps</th>
                <th>Time</th>
                <th>Splits</th>
                <th>Date</th>
                <th>FPS</th>
              </tr>
            </thead>
            <tbody>
              $rows
            </tbody>
          </table>
        </body>
        </html>
        """.trimIndent()
    }

    private fun printHtml(context: Context, html: String, jobName: String) {
        val webView = WebView(context)
        webView.webViewClient = object : WebViewClient() {
            // The print adapter is created only after the HTML has finished loading, so it works
            // from the rendered table.
            override fun onPageFinished(view: WebView, url: String?) {
                val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val adapter = view.createPrintDocumentAdapter(jobName)
                printManager.print(
                    jobName,
                    adapter,
                    PrintAttributes.Builder().build()
                )
                printingWebView = null
            }
        }
        printingWebView = webView
        // The base URL is null and the encoding is UTF-8, which matches the page's meta charset.
        webView.loadDataWithBaseURL(
            null,
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * Returns an empty string for zero or one lap. For example, lap times [30.1, 29.55] give "L1
     * 30.100, L2 29.550".
     */
    fun splitText(result: SavedResult): String {
        val lapTimes = result.resolvedLapTimes
        if (lapTimes.size <= 1) return ""
        return lapTimes.mapIndexed { index, lapTime ->
            "L${index + 1} ${"%.3f".format(Locale.US, lapTime)}"
        }.joinToString(", ")
    }

    /**
     * "&" must be replaced first, or the entities added later would be escaped again, e.g. "<"
     * would become "&amp;lt;".
     */
    fun escape(value: String): String = value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")

    /**
     * Both date helpers use the default locale and time zone; this one pairs a medium date with a
     * short time, longDateTime a long date.
     */
    fun shortDateTime(millis: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))

    fun longDateTime(millis: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(Date(millis))
}
