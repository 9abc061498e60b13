/*
 * Draws the print button for the history list, shown green and tappable only when the results list
 * passed in is not empty. The results list only decides the enabled state and the colors. A tap
 * prints the view model's active session, read at the moment of the tap. If there is no active
 * session, the tap does nothing.
 */
package com.torvira.android.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvira.android.models.SavedResult

class HistoryPrintButtonItem(
    private val results: List<SavedResult>,
    private val model: CameraViewModel,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Prints the report of the active session; disabled while there are no results.
        val hasResults = results.isNotEmpty()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    if (hasResults) SSTTColors.neonGreen else SSTTColors.deepNavy.copy(alpha = 0.6f),
                    RoundedCornerShape(14.dp)
                )
                .border(
                    1.dp,
                    if (hasResults) SSTTColors.neonGreen else SSTTColors.border.copy(alpha = 0.5f),
                    RoundedCornerShape(14.dp)
                )
                .clickable(enabled = hasResults) {
                    // activeSession is read when the tap happens, not when the row is composed; a
                    // null session skips printing without any message.
                    model.activeSession?.let { PrintableResultsReport.print(context, it) }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Print, null, tint = if (hasResults) SSTTColors.black else SSTTColors.muted)
            Spacer(Modifier.width(8.dp))
            Text(
                "PRINT THIS SESSION",
                color = if (hasResults) SSTTColors.black else SSTTColors.muted,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.5.sp
            )
        }
    }
}
