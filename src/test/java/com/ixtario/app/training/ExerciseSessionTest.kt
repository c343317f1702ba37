package com.ixtario.app.training

import com.ixtario.app.vision.PosePoint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExerciseSessionTest {
    /**
     * 33 MediaPipe-style landmarks of a person facing the camera. Each thigh turns about its knee
     * by [bend] degrees, so the hip-knee-ankle angle is about 180 - bend. [kneeGap] is the
     * horizontal distance between the knees; the ankles stay 0.10 apart.
     */
    private fun pose(bend: Double, kneeGap: Float = 0.10f): List<PosePoint> {
        val points = MutableList(33) { PosePoint(0.5f, 0.15f, 0.9f) }
        points[11] = PosePoint(0.42f, 0.30f, 0.9f); points[12] = PosePoint(0.58f, 0.30f, 0.9f)
        points[13] = PosePoint(0.40f, 0.42f, 0.9f); points[14] = PosePoint(0.60f, 0.42f, 0.9f)
        points[15] = PosePoint(0.40f, 0.52f, 0.9f); points[16] = PosePoint(0.60f, 0.52f, 0.9f)
        val radians = bend * PI / 180
        for (side in 0..1) {
            val kneeX = 0.5f + (side * 2 - 1) * kneeGap / 2
            points[23 + side] = PosePoint(kneeX + (0.2 * sin(radians)).toFloat(), 0.7f - (0.2 * cos(radians)).toFloat(), 0.9f)
            points[25 + side] = PosePoint(kneeX, 0.7f, 0.9f)
            points[27 + side] = PosePoint(0.45f + side * 0.10f, 0.9f, 0.9f)
        }
        return points
    }

    private var now = -100L

    /** Feeds a frame every 100 ms for [ms]; [bend] gets the time since the first of them. */
    private fun ExerciseSession.feed(ms: Long, kneeGap: Float = 0.10f, bend: (Long) -> Double): ExerciseSessionState {
        val start = now + 100
        while (now + 100 < start + ms) {
            now += 100
            update(now, pose(bend(now - start), kneeGap))
        }
        return state
    }

    private fun squatCycle(elapsedMs: Long) = 45 * (1 - cos(2 * PI * elapsedMs / 4_000))

    @Test
    fun `squat repetitions are counted from landmarks as the knees bend and straighten`() {
        val session = ExerciseSession(ExerciseCatalog.find("squat")!!)
        assertEquals(ExercisePhase.ACTIVE, session.feed(10_100) { 0.0 }.phase)
        val counts = (1..3).map { session.feed(4_000, bend = ::squatCycle).reps }
        assertEquals(listOf(1, 2, 3), counts)
    }

    @Test
    fun `a frame with the knees drawn together gives the knee correction cue`() {
        val session = ExerciseSession(ExerciseCatalog.find("squat")!!)
        session.feed(10_100) { 0.0 }
        val state = session.feed(300, kneeGap = 0.04f) { 0.0 }
        assertTrue(state.valid && state.needsCorrection)
        assertEquals("扶稳支撑物，避免膝盖向内靠拢", state.feedback)
        assertEquals("扶稳支撑物，避免膝盖向内靠拢", state.observedCorrection)
    }
}
