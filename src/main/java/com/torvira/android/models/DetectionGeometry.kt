/*
 * A detection band given by center, angle and thickness; by default it sits at (0.5, 0.5) with an
 * angle of minus pi over two.
 */
package com.torvira.android.models

data class DetectionGeometry(
    val centerX: Float = 0.5f,
    val centerY: Float = 0.5f,
    val angle: Float = -(Math.PI / 2.0).toFloat(),
    val thickness: Float = AppSettings.defaultBandThickness
)
