package com.torvira.android.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.torvira.android.models.SavedResult
import com.torvira.android.models.SavedSession

// Builds the lazy list content of the history screen from the captured screen state.
class HistoryViewListContent(
    val results: List<SavedResult>,
    val model: CameraViewModel,
    val onShowRoster: () -> Unit,
    val onShowSessions: () -> Unit,
    val newSessionName: MutableState<String>,
    val showingNewSessionPrompt: MutableState<Boolean>,
    val fastest: SavedResult?,
    val context: Context,
    val sessionPendingDeletion: MutableState<SavedSession?>,
) : (LazyListScope) -> Unit {
    /**
     * Passes every stored value, with the receiving scope last, to historyListItems; the
     * argument order must match that function's parameters, since several share a type.
     */
    override fun invoke(scope: LazyListScope) {
        historyListItems(
            results,
            model,
            onShowRoster,
            onShowSessions,
            newSessionName,
            showingNewSessionPrompt,
            fastest,
            context,
            sessionPendingDeletion,
            scope
        )
    }
}
