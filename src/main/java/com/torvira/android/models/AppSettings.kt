/*
 * Fixed detection tuning values; the motion threshold is always taken from the HIGH sensitivity
 * level.
 */
package com.torvira.android.models

object AppSettings {
    val motionThreshold: Float
        get() = DetectionSensitivity.HIGH.threshold
    const val crossingConfirmationFrames = 2
    const val minimumLapTime = 1.0
    const val defaultBandThickness = 0.07f
}
