/*
 * Detects motion across a band set by geometry. Each frame is sampled on a sparse grid, and only
 * points inside the band are kept. Their mean absolute luma change against the previous frame
 * becomes a score from 0 to 1. A trigger fires after requiredFrames consecutive scores at or above
 * threshold, then latches until the score drops well below it. process expects frames in time
 * order; reset clears the comparison and the latch but not the frame rate.
 */
package com.torvira.android.detection

import com.torvira.android.models.AppSettings
import com.torvira.android.models.DetectionGeometry
import com.torvira.android.models.FrameMetrics
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class CrossingDetector(
    var threshold: Float = AppSettings.motionThreshold,
    val requiredFrames: Int = AppSettings.crossingConfirmationFrames,
) {
    /**
     * The current samples are compared with these only when the lengths match.
     */
    private var previousSamples = ByteArray(0)
    private var smoothedFPS = 0.0
    private var lastFrameTime: Double? = null
    private var consecutiveFrames = 0
    private var isLatched = false

    fun reset() {
        previousSamples = ByteArray(0)
        consecutiveFrames = 0
        isLatched = false
    }

    fun process(frame: LumaFrame, geometry: DetectionGeometry, timestamp: Double): FrameMetrics {
        updateFPS(timestamp)
        val width = frame.width
        val height = frame.height
        // The grid step grows with frame size, so 1920x1080 gives 1080/90 = 12; it is never below
        // 2.
        val stride = maxOf(2, minOf(width, height) / 90)
        // Unit normal to the crossing line; signed is a point's distance from the band centre
        // along it, in normalized coordinates.
        val axisX = -sin(geometry.angle).toFloat()
        val axisY = cos(geometry.angle).toFloat()
        val halfBand = geometry.thickness / 2
        val rotation = ((frame.rotationDegrees % 360) + 360) % 360
        val estimatedCount = (width / stride + 1) * (height / stride + 1)
        // For 1920x1080 at stride 12: (160+1)*(90+1) = 14651 grid points, so cap = 1465 + 16 =
        // 1481.
        val cap = estimatedCount / 10 + 16
        val samples = ByteArray(cap)
        var count = 0
        for (y in 0 until height step stride) {
            for (x in 0 until width step stride) {
                // Map the sensor pixel to normalized coordinates in the upright display orientation
                val currentX = when (rotation) {
                    90 -> (height - 1 - y).toFloat() / height
                    180 -> (width - 1 - x).toFloat() / width
                    270 -> y.toFloat() / height
                    else -> x.toFloat() / width
                }
                val currentY = when (rotation) {
                    90 -> x.toFloat() / width
                    180 -> (height - 1 - y).toFloat() / height
                    270 -> (width - 1 - x).toFloat() / width
                    else -> y.toFloat() / height
                }
                val signed = (currentX - geometry.centerX) * axisX + (currentY - geometry.centerY) * axisY
                if (abs(signed) > halfBand) continue
                // A full buffer ends the current row, and later in-band points also stop here, so
                // no more samples are added.
                if (count == cap) break
                samples[count++] = frame.luma(x, y).toByte()
            }
        }

        var score = 0f
        // The first frame, and any frame whose band yields a different point count, scores 0.
        if (count == previousSamples.size && count > 0) {
            var total = 0L
            for (index in 0 until count) {
                val current = samples[index].toInt() and 0xff
                val previous = previousSamples[index].toInt() and 0xff
                total += abs(current - previous)
            }
            // For example, 100 samples with a total difference of 2550 give 2550 / (100 * 255) =
            // 0.1.
            score = total.toFloat() / (count * 255)
        }
        // Keeping only the filled entries makes the stored size equal count for the next
        // comparison.
        previousSamples = samples.copyOf(count)

        if (score >= threshold) {
            consecutiveFrames += 1
        } else {
            consecutiveFrames = 0
            // Release the latch only once motion has clearly settled below the threshold
            if (score < threshold * 0.55f) {
                isLatched = false
            }
        }
        // With requiredFrames 3, three qualifying frames fire once; further motion cannot fire
        // again until a score below 0.55 * threshold clears the latch.
        val triggered = consecutiveFrames >= requiredFrames && !isLatched
        if (triggered) {
            isLatched = true
            consecutiveFrames = 0
        }
        return FrameMetrics(smoothedFPS, score, triggered, timestamp)
    }

    private fun updateFPS(timestamp: Double) {
        val previous = lastFrameTime
        if (previous != null && timestamp > previous) {
            val current = 1 / (timestamp - previous)
            // The first interval is taken as is, and later ones are weighted 10%: 30 fps followed
            // by a 1/20 s gap gives 30*0.9 + 20*0.1 = 29.
            smoothedFPS = if (smoothedFPS == 0.0) current else (smoothedFPS * 0.9 + current * 0.1)
        }
        lastFrameTime = timestamp
    }
}
