/*
 * Checks that TrainingMetrics survives json() and parseTrainingMetrics unchanged, both for metrics
 * built by a TrainingMetricsCollector from three frames and for an unscored record. It also checks
 * that the parser refuses any payload that drops a key, adds a key, has a fractional count or has
 * a negative count. Robolectric runs it because the JSON handling needs Android classes.
 */
package com.ixtario.app.records

import com.ixtario.app.training.ExercisePhase
import com.ixtario.app.training.ExerciseSessionState
import com.ixtario.app.training.JointAngle
import com.ixtario.app.training.TrainingMetrics
import com.ixtario.app.training.TrainingMetricsCollector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrainingMetricsJsonTest {
    /**
     * An ACTIVE frame with left and right knee angles. The correction flag switches both
     * needsCorrection and the feedback text to the knee correction cue.
     */
    private fun frame(left: Double, right: Double, correction: Boolean = false) = ExerciseSessionState(
        ExercisePhase.ACTIVE, 100, 0, if (correction) "扶稳支撑物，避免膝盖向内靠拢" else "保持", true,
        needsCorrection = correction, angles = listOf(JointAngle("左膝", left), JointAngle("右膝", right)),
    )

    @Test
    fun `training metrics go through their JSON and back unchanged`() {
        val collector = TrainingMetricsCollector("squat")
        collector.add(1_000, frame(170.25, 171.0))
        collector.add(1_100, frame(92.5, 95.125, correction = true))
        collector.add(1_200, frame(150.0, 149.875))
        val metrics = collector.snapshot()
        // Three frames, one of them flagged for correction, score 98.
        assertEquals(98, metrics.score)
        // Fractional angles such as 95.125 must come back equal, so the JSON must not round them.
        assertEquals(metrics, parseTrainingMetrics(metrics.json()))
    }

    @Test
    fun `an unscored record keeps its null score, and malformed JSON is refused`() {
        val unscored = TrainingMetrics(TrainingMetrics.VERSION, null, 0, 0, emptyList())
        // A null score must stay null through the round trip, not become 0.
        assertEquals(unscored, parseTrainingMetrics(unscored.json()))
        // The exact accepted shape, with every key present and score given as null.
        val good = """{"version":"motion-correction-v1","score":null,"corrections":0,"measuredSamples":0,"angles":[]}"""
        assertEquals(unscored, parseTrainingMetrics(good))
        // The four variants are: the score key removed, an unknown key added, a fractional count,
        // and a negative count. Each must make parsing throw.
        listOf(
            good.replace(""","score":null""", ""),
            good.replace(""""angles":[]""", """"angles":[],"extra":1"""),
            good.replace(""""corrections":0""", """"corrections":1.5"""),
            good.replace(""""measuredSamples":0""", """"measuredSamples":-1"""),
        ).forEach { raw -> assertTrue(raw, runCatching { parseTrainingMetrics(raw) }.isFailure) }
    }
}
