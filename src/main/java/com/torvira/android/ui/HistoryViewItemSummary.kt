/*
 * Renders one lazy list item with two equal-width summary cards, 12 dp apart, built from values
 * passed in at construction plus the view model's selectedLapCount.
 */
package com.torvira.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvira.android.models.SavedResult

internal class HistoryViewItemSummary(
    private val model: CameraViewModel,
    private val fastest: SavedResult?,
    private val results: List<SavedResult>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SummaryCard(
                "FASTEST · " + model.selectedLapCount + "L",
                fastest?.let { secs(it.elapsedSeconds) + "s" } ?: "—",
                Icons.Filled.Star,
                Modifier.weight(1f),
            )
            SummaryCard(
                "SAVED TRIALS",
                results.size.toString(),
                Icons.Filled.BarChart,
                Modifier.weight(1f),
            )
        }
    }
}
