/*
 * Drives an ExerciseSession for the squat with synthetic landmarks, one frame every 100 ms. now
 * carries the time over between calls to feed, so later feeds continue the same timeline. After
 * 10.1 s upright the session is ACTIVE, and each 4 s bend cycle adds one repetition. A narrow knee
 * gap gives the knee correction cue in feedback and in observedCorrection.
 */
package com.ixtario.app.training

import com.ixtario.app.ui.squat
import kotlin.math.PI
import kotlin.math.cos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExerciseSessionTest {
    /**
     * Starts at -100 so the first frame is at 0.
     */
    private var now = -100L

    /** Feeds a frame every 100 ms for [ms]; [bend] gets the time since the first of them. */
    private fun ExerciseSession.feed(ms: Long, kneeGap: Float = 0.10f, bend: (Long) -> Double): ExerciseSessionState {
        val start = now + 100
        // One frame per 100 ms while the frame stays inside the window. For ms = 10100 that is 101
        // frames, at start+0 through start+10000.
        while (now + 100 < start + ms) {
            now += 100
            update(now, squat(bend(now - start), kneeGap))
        }
        return state
    }

    /**
     * Bend is 0° at 0 and 4000 ms and 90° at 2000 ms, so the knee angle goes from about 180° to
     * 90° and back in one 4 s cycle.
     */
    private fun squatCycle(elapsedMs: Long) = 45 * (1 - cos(2 * PI * elapsedMs / 4_000))

    @Test
    fun `squat repetitions are counted from landmarks as the knees bend and straighten`() {
        val session = ExerciseSession(ExerciseCatalog.find("squat")!!)
        assertEquals(ExercisePhase.ACTIVE, session.feed(10_100) { 0.0 }.phase)
        // Each feed restarts the elapsed time at its first frame, so each 4000 ms feed of 40
        // frames is one full cycle.
        val counts = (1..3).map { session.feed(4_000, bend = ::squatCycle).reps }
        assertEquals(listOf(1, 2, 3), counts)
    }

    @Test
    fun `a frame with the knees drawn together gives the knee correction cue`() {
        val session = ExerciseSession(ExerciseCatalog.find("squat")!!)
        session.feed(10_100) { 0.0 }
        // Knees 0.04 apart while the ankles stay 0.10 apart, for three frames.
        val state = session.feed(300, kneeGap = 0.04f) { 0.0 }
        assertTrue(state.valid && state.needsCorrection)
        assertEquals("扶稳支撑物，避免膝盖向内靠拢", state.feedback)
        assertEquals("扶稳支撑物，避免膝盖向内靠拢", state.observedCorrection)
    }
}
