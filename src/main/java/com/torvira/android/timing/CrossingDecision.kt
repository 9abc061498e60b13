/*
 * Pairs the outcome of a line crossing with a human-readable reason.
 */
package com.torvira.android.timing

data class CrossingDecision(
    val kind: CrossingKind,
    val reason: String,
)
