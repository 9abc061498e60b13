/*
 * Measurements for one frame: rate, motion score, whether a crossing was accepted, and its
 * timestamp.
 */
package com.torvira.android.models

data class FrameMetrics(
    val fps: Double,
    val motionScore: Float,
    val acceptedCrossing: Boolean,
    val timestamp: Double
)
