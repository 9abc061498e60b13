/*
 * Maps the timer's start and stop events to their announcement text.
 */
package com.torvira.android.models

enum class TimingCue(val announcement: String) {
    STARTED("Timer started"),
    FINISHED("Timer stopped")
}
