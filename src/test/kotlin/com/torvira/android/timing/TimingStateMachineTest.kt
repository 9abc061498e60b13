/*
 * Drives TimingStateMachine with explicit timestamps; time moves only through the values given to
 * crossing and tick, so each expected duration follows from those numbers.
 */
package com.torvira.android.timing

import org.junit.Assert.assertEquals
import org.junit.Test

class TimingStateMachineTest {
    @Test
    fun armsOnlyFromIdleOrCompleteAndHoldsTheTargetDuringARun() {
        val machine = TimingStateMachine(targetLapCount = 2)
        // Before arm, a crossing is rejected.
        machine.crossing(0.0).also { assertEquals(CrossingKind.Rejected, it.kind) }
        machine.arm()
        machine.crossing(1.0)
        machine.arm()
        machine.targetLapCount = 5
        // The second arm and the new target were both ignored during the run.
        assertEquals(TimingState.RUNNING_LOCKOUT, machine.state)
        assertEquals(1.0, machine.startTime!!, 0.0)
        assertEquals(2, machine.targetLapCount)
        machine.crossing(2.5)
        machine.crossing(4.0)
        assertEquals(TimingState.COMPLETE, machine.state)
        machine.targetLapCount = 0
        // Once complete, a target below 1 is raised to 1.
        assertEquals(1, machine.targetLapCount)
        machine.arm()
        assertEquals(TimingState.ARMED, machine.state)
        // Re-arming from COMPLETE clears the previous laps.
        assertEquals(emptyList<Double>(), machine.lapTimes)
    }

    @Test
    fun rejectsCrossingsInTheLockoutThenCountsLapsAndFinishesAtTheTarget() {
        val machine = TimingStateMachine(minimumLapTime = 1.0, targetLapCount = 3)
        machine.arm()
        assertEquals(CrossingKind.Started, machine.crossing(10.0).kind)
        val early = machine.crossing(10.4)
        assertEquals(CrossingKind.Rejected, early.kind)
        assertEquals("Lockout: 0.60s remaining", early.reason)
        // Lockout left is 10.0 + 1.0 − 10.4 = 0.6.
        assertEquals(0.6, machine.lockoutRemaining(10.4), 1e-9)
        machine.tick(11.0)
        assertEquals(TimingState.RUNNING_READY, machine.state)
        assertEquals(CrossingKind.LapCompleted(1), machine.crossing(11.5).kind)
        assertEquals(CrossingKind.LapCompleted(2), machine.crossing(13.0).kind)
        assertEquals(3, machine.currentLapNumber)
        assertEquals(CrossingKind.Finished, machine.crossing(14.2).kind)
        // Laps are 11.5 − 10.0, 13.0 − 11.5 and 14.2 − 13.0, rounded to one decimal to absorb
        // floating-point error.
        assertEquals(listOf(1.5, 1.5, 1.2), machine.lapTimes.map { Math.round(it * 10) / 10.0 })
        assertEquals(3, machine.currentLapNumber)
        // Elapsed stays at 14.2 − 10.0 = 4.2 after the finish, whatever the current time.
        assertEquals(4.2, machine.elapsed(99.0), 1e-9)
        assertEquals(CrossingKind.Rejected, machine.crossing(20.0).kind)
    }
}
