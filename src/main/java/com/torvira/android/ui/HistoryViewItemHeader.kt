/*
 * Renders the session header card as one lazy list item by passing the held view model to
 * SessionHeaderCard.
 */
package com.torvira.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HistoryViewItemHeader(
    private val model: CameraViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        SessionHeaderCard(model)
    }
}
