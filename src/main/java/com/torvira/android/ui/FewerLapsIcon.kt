/*
 * Draws a filled minus-circle icon, 36 dp and neon green, for the fewer-laps control.
 */
package com.torvira.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FewerLapsIcon(canMinus: Boolean) {
    // The tint keeps full opacity when canMinus is true and drops to 0.4 alpha otherwise; only the
    // look changes, because the icon takes no click handler.
    Icon(
        imageVector = Icons.Filled.RemoveCircle,
        contentDescription = "Fewer laps",
        modifier = Modifier.size(36.dp),
        tint = SSTTColors.neonGreen.copy(alpha = if (canMinus) 1f else 0.4f)
    )
}
