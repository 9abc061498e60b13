/*
 * Draws a down-arrow icon whose tint shows whether an item can move down.
 */
package com.torvira.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun MoveDownIcon(last: Boolean) {
    // Passing last as true gives the muted tint, false gives electric blue; no size modifier is
    // set here.
    Icon(
        imageVector = Icons.Filled.KeyboardArrowDown,
        contentDescription = "Move down",
        tint = if (!last) SSTTColors.electricBlue else SSTTColors.muted
    )
}
