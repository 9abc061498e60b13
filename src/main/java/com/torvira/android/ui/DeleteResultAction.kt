/*
 * A no-argument callback that asks the view model to delete one saved result by its id.
 */
package com.torvira.android.ui

import com.torvira.android.models.SavedResult

class DeleteResultAction(
    private val model: CameraViewModel,
    private val result: SavedResult,
) : () -> Unit {
    override fun invoke() {
        model.deleteResult(result.id)
    }
}
