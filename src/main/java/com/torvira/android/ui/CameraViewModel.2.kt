package com.torvira.android.ui

import android.os.SystemClock

/**
 * Seconds since boot, including deep sleep. Wall-clock changes never move it, so differences
 * between readings measure real elapsed time.
 */
fun monotonicNow(): Double = SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0
