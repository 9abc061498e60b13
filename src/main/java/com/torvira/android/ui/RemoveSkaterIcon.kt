/*
 * Draws a red delete icon labelled for removing one specific skater from the queue.
 */
package com.torvira.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.torvira.android.models.SessionSkater

@Composable
fun RemoveSkaterIcon(skater: SessionSkater) {
    // The content description inserts skater.name into the text, and the tint stays timing red
    // whatever the skater.
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = "Remove ${skater.name} from queue",
        tint = SSTTColors.timingRed
    )
}
