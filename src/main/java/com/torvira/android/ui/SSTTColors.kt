/*
 * Holds the shared Compose palette as fully opaque ARGB constants. It also defines a screen
 * gradient that runs diagonally from black through deep navy back to black.
 */
package com.torvira.android.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object SSTTColors {
    val black = Color(0xFF010306)
    val deepNavy = Color(0xFF050E1B)
    val panel = Color(0xFF061321)
    val electricBlue = Color(0xFF057AFF)
    val cyan = Color(0xFF05BAFF)
    val neonGreen = Color(0xFF78FF00)
    val warning = Color(0xFFFFC900)
    val timingRed = Color(0xFFFF1224)
    val muted = Color(0xFF788FAD)
    val border = Color(0xFF0A54A6)
    val white = Color.White
    val screenGradient = Brush.linearGradient(
        listOf(black, deepNavy, black)
    )
}
