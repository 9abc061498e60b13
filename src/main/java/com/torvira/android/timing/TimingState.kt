/*
 * Timer phases with display strings; running splits into lockout and ready.
 */
package com.torvira.android.timing

enum class TimingState(val rawValue: String) {
    IDLE("IDLE"),
    ARMED("ARMED"),
    RUNNING_LOCKOUT("RUNNING · LOCKOUT"),
    RUNNING_READY("RUNNING · READY"),
    COMPLETE("COMPLETE"),
    ERROR("ERROR"),
}
