/*
 * Turns caller-timestamped line crossings into a start, lap times and a finish. arm() clears the
 * results, and the first crossing after it starts the clock. After each accepted crossing, later
 * ones are rejected until minimumLapTime has passed. Each crossing after the lockout records a
 * lap, and the one that reaches targetLapCount finishes the run.
 */
package com.torvira.android.timing

import com.torvira.android.models.AppSettings
import java.util.Locale
import kotlin.math.max

class TimingStateMachine(
    val minimumLapTime: Double = AppSettings.minimumLapTime,
    targetLapCount: Int = 1,
) {
    var state: TimingState = TimingState.IDLE
        private set
    var startTime: Double? = null
        private set
    var finishTime: Double? = null
        private set
    var lastAcceptedCrossingTime: Double? = null
        private set
    var lapTimes: List<Double> = emptyList()
        private set

    /**
     * Changes are ignored while armed or running, so the target cannot shift mid-run; values below
     * 1 become 1.
     */
    var targetLapCount: Int = maxOf(1, targetLapCount)
        set(value) {
            if (state == TimingState.IDLE || state == TimingState.COMPLETE) {
                field = maxOf(1, value)
            }
        }

    val completedLapCount: Int
        get() = lapTimes.size

    /**
     * Capped at the target, so after lap 3 of 3 finishes this stays 3.
     */
    val currentLapNumber: Int
        get() = minOf(completedLapCount + 1, targetLapCount)

    fun arm() {
        if (state != TimingState.IDLE && state != TimingState.COMPLETE) return
        startTime = null
        finishTime = null
        lastAcceptedCrossingTime = null
        lapTimes = emptyList()
        state = TimingState.ARMED
    }

    fun tick(now: Double) {
        val lastCrossing = lastAcceptedCrossingTime
        // Lockout ends at exactly minimumLapTime: with the last crossing at 10.0 and a minimum of
        // 5.0, tick(15.0) makes it ready.
        if (state == TimingState.RUNNING_LOCKOUT && lastCrossing != null && now - lastCrossing >= minimumLapTime) {
            state = TimingState.RUNNING_READY
        }
    }

    fun crossing(now: Double): CrossingDecision {
        // Ticking first lets a crossing that arrives after the lockout count, even if no tick ran
        // in between.
        tick(now)
        return when (state) {
            TimingState.ARMED -> {
                startTime = now
                lastAcceptedCrossingTime = now
                state = TimingState.RUNNING_LOCKOUT
                CrossingDecision(CrossingKind.Started, "First accepted crossing")
            }
            TimingState.RUNNING_LOCKOUT -> {
                val reference = lastAcceptedCrossingTime ?: now
                val remaining = max(0.0, minimumLapTime - (now - reference))
                CrossingDecision(CrossingKind.Rejected, String.format(Locale.US, "Lockout: %.2fs remaining", remaining))
            }
            TimingState.RUNNING_READY -> {
                val reference = lastAcceptedCrossingTime ?: startTime ?: now
                // Each lap runs from the previous accepted crossing, so crossings at 10.0 and 42.5
                // give 32.5.
                lapTimes = lapTimes + max(0.0, now - reference)
                lastAcceptedCrossingTime = now
                if (lapTimes.size >= targetLapCount) {
                    finishTime = now
                    state = TimingState.COMPLETE
                    CrossingDecision(CrossingKind.Finished, "Lap $targetLapCount finish accepted")
                } else {
                    state = TimingState.RUNNING_LOCKOUT
                    CrossingDecision(CrossingKind.LapCompleted(lapTimes.size), "Lap ${lapTimes.size} accepted")
                }
            }
            // Crossings outside a run are rejected without changing any state.
            TimingState.IDLE,
            TimingState.COMPLETE,
            TimingState.ERROR,
            -> CrossingDecision(CrossingKind.Rejected, "Not waiting for a crossing")
        }
    }

    /**
     * Unlike arm, this works from any state and leaves targetLapCount unchanged.
     */
    fun reset() {
        state = TimingState.IDLE
        startTime = null
        finishTime = null
        lastAcceptedCrossingTime = null
        lapTimes = emptyList()
    }

    fun elapsed(now: Double): Double {
        val start = startTime ?: return 0.0
        // After the finish, the result freezes at finishTime minus startTime; before the start it
        // is 0.
        return max(0.0, (finishTime ?: now) - start)
    }

    fun lockoutRemaining(now: Double): Double {
        if (state != TimingState.RUNNING_LOCKOUT) return 0.0
        val lastCrossing = lastAcceptedCrossingTime ?: return 0.0
        return max(0.0, minimumLapTime - (now - lastCrossing))
    }
}
