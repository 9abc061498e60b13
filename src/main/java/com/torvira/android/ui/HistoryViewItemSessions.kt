/*
 * Renders one lazy list item with two equal-width buttons side by side, 10 dp apart. The first
 * button writes to two MutableState holders that the caller shares, so any composable reading them
 * recomposes. The second button only forwards to onShowSessions.
 */
package com.torvira.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HistoryViewItemSessions(
    private val onShowSessions: () -> Unit,
    private val newSessionName: MutableState<String>,
    private val showingNewSessionPrompt: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SSTTActionButton(
                "NEW SESSION",
                Icons.Filled.Add,
                SSTTButtonKind.PRIMARY,
                Modifier.weight(1f),
            ) {
                // Clears the shared name before raising the prompt flag, so a name from an earlier
                // prompt is not left in this state; whoever owns these states reads both, not this
                // item.
                newSessionName.value = ""
                showingNewSessionPrompt.value = true
            }
            SSTTActionButton(
                "ALL SESSIONS",
                Icons.Filled.Folder,
                SSTTButtonKind.SECONDARY,
                Modifier.weight(1f),
                onClick = { onShowSessions() },
            )
        }
    }
}
