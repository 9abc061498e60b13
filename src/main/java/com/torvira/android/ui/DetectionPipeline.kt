/*
 * Runs luma frames through one CrossingDetector with the latest geometry and threshold, which
 * callers may replace at any time through the two update overloads. Both values are copied
 * together under the shared lock, and detection then runs outside it.
 */
package com.torvira.android.ui

import com.torvira.android.detection.CrossingDetector
import com.torvira.android.detection.LumaFrame
import com.torvira.android.models.AppSettings
import com.torvira.android.models.DetectionGeometry
import com.torvira.android.models.FrameMetrics

class DetectionPipeline {
    private val lock = Any()
    private var geometry = DetectionGeometry()
    private var threshold = AppSettings.motionThreshold
    private val detector = CrossingDetector()

    fun update(geometry: DetectionGeometry) = synchronized(lock) { this.geometry = geometry }
    fun update(threshold: Float) = synchronized(lock) { this.threshold = threshold }

    fun process(frame: LumaFrame, timestamp: Double): FrameMetrics {
        val currentGeometry: DetectionGeometry
        val currentThreshold: Float
        synchronized(lock) {
            currentGeometry = geometry
            currentThreshold = threshold
        }
        // The threshold is pushed into the detector on every frame, so a new value applies from
        // the next process call.
        detector.threshold = currentThreshold
        return detector.process(frame, currentGeometry, timestamp)
    }

    fun reset() = detector.reset()
}
