/*
 * Grayscale image that the crossing detector samples, with its rotation to upright.
 */
package com.torvira.android.detection

interface LumaFrame {
    val width: Int
    val height: Int
    val rotationDegrees: Int
    fun luma(x: Int, y: Int): Int
}
