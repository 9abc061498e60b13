/*
 * Renders one lazy list item holding a secondary action button for editing the skater list; a tap
 * only calls the onShowRoster callback given at construction.
 */
package com.torvira.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable

internal class HistoryViewItemRoster(
    private val onShowRoster: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        SSTTActionButton(
            "EDIT SKATER LIST",
            Icons.Filled.Groups,
            SSTTButtonKind.SECONDARY,
        ) {
            onShowRoster()
        }
    }
}
