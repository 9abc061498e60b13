/*
 * Possible crossing outcomes; only a completed lap carries its lap number.
 */
package com.torvira.android.timing

sealed class CrossingKind {
    data object Started : CrossingKind()
    data object Rejected : CrossingKind()
    data class LapCompleted(val lap: Int) : CrossingKind()
    data object Finished : CrossingKind()
}
