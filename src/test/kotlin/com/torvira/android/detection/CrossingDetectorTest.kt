package com.torvira.android.detection

import com.torvira.android.models.DetectionGeometry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CrossingDetectorTest {
    private val line = DetectionGeometry()
    private var time = 0.0

    private fun frame(rotation: Int = 0, luma: (x: Int, y: Int) -> Int) =
        ArrayLumaFrame(64, 64, ByteArray(64 * 64) { luma(it % 64, it / 64).toByte() }, rotation)

    /** The triggers of a run of uniform frames of these lumas. */
    private fun CrossingDetector.triggers(vararg lumas: Int) =
        lumas.map { luma -> process(frame { _, _ -> luma }, line, time++).acceptedCrossing }

    @Test
    fun scoresTheBandAndTriggersOncePerCrossingAfterTwoFrames() {
        val detector = CrossingDetector(threshold = 0.035f, requiredFrames = 2)
        detector.process(frame { _, _ -> 200 }, line, 0.0)
        val dark = detector.process(frame { x, _ -> if (x in 28..36) 0 else 200 }, line, 1.0)
        assertEquals(200 / 255f, dark.motionScore, 1e-6f)
        assertEquals(false, dark.acceptedCrossing)
        assertEquals(true, detector.process(frame { _, _ -> 200 }, line, 2.0).acceptedCrossing)
        // Still moving, then settling to 6/255 (above 55 % of the threshold): the latch holds.
        assertEquals(listOf(false, false, false, false, false), detector.triggers(100, 200, 194, 100, 200))
        // Below 55 % of the threshold the latch opens and the next crossing triggers.
        assertEquals(listOf(false, false, true), detector.triggers(200, 100, 200))
    }

    @Test
    fun aChangedSampleCountScoresZero() {
        val detector = CrossingDetector()
        detector.process(frame { _, _ -> 200 }, line, 0.0)
        assertEquals(0f, detector.process(frame { _, _ -> 0 }, line.copy(thickness = 0.3f), 1.0).motionScore)
    }

    @Test
    fun samplesTheBandInTheUprightFrame() {
        // Dark at the sensor's left edge: off the upright vertical line, but on it once the
        // frame is turned by 90 degrees.
        val detector = CrossingDetector()
        detector.process(frame { _, _ -> 200 }, line, 0.0)
        assertEquals(0f, detector.process(frame { x, _ -> if (x < 16) 0 else 200 }, line, 1.0).motionScore)
        val turned = CrossingDetector()
        turned.process(frame(90) { _, _ -> 200 }, line, 0.0)
        assertTrue(turned.process(frame(90) { x, _ -> if (x < 16) 0 else 200 }, line, 1.0).motionScore > 0.1f)
    }
}
