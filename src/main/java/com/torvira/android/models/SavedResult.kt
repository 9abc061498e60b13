/*
 * Stores one saved timing result as a serializable record, and its derived properties fill in
 * defaults when the optional fields are null.
 */
package com.torvira.android.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class SavedResult(
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Long,
    val skaterName: String? = null,
    val elapsedSeconds: Double,
    val startMotionScore: Float,
    val finishMotionScore: Float,
    val estimatedFPS: Double,
    val lapCount: Int? = null,
    val lapTimes: List<Double>? = null
) {
    /**
     * Blank or whitespace-only names also fall back to the placeholder.
     */
    val displaySkaterName: String
        get() = skaterName?.trim()?.takeIf(String::isNotEmpty) ?: "Unnamed Skater"

    /**
     * A null lapCount uses the number of lap times, floored at 1, so three times give 3 and null
     * times give 1.
     */
    val resolvedLapCount: Int
        get() = lapCount ?: maxOf(lapTimes?.size ?: 0, 1)

    /**
     * With no lap times, the whole elapsed time counts as one lap.
     */
    val resolvedLapTimes: List<Double>
        get() = lapTimes ?: listOf(elapsedSeconds)
}
