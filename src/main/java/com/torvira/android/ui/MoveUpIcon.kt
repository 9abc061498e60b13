/*
 * Draws an up-arrow icon whose tint shows whether an item can move up.
 */
package com.torvira.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun MoveUpIcon(index: Int) {
    // Index 0 gives the muted tint and index 3 gives electric blue; a negative index also ends up
    // muted.
    Icon(
        imageVector = Icons.Filled.KeyboardArrowUp,
        contentDescription = "Move up",
        tint = if (index > 0) SSTTColors.electricBlue else SSTTColors.muted
    )
}
