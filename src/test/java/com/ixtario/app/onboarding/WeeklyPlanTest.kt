/*
 * Checks planFromBackground against backgrounds built from confirmed 30 s assessments. Passing
 * both postures gives a seven-day plan. It starts on the Monday of the requested date's week and
 * holds two entries a day, with consecutive entries from different catalog groups. A standing fail
 * keeps only seated exercises. A failed sitting assessment, or a request two weeks after the
 * assessments, gives no plan. All dates are read in UTC.
 */
package com.ixtario.app.onboarding

import com.ixtario.app.training.ExerciseCatalog
import com.ixtario.app.training.ExercisePosture
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WeeklyPlanTest {
    private val zone = ZoneOffset.UTC

    /** A 30 s assessment evaluated from its measurements, confirmed by the participant. */
    private fun assessed(posture: BalancePosture, mean: Double, at: String) = evaluateBalance(
        BalanceObservation(posture, ObservationStatus.REVIEW_REQUIRED, 30_000, 0.95, mean, 0.8, 3.0, 200, Instant.parse(at).toEpochMilli()),
    ).copy(conditionsConfirmed = true)

    /**
     * Sitting is appended first, and standing five minutes later in the same week.
     */
    private fun background(standingMean: Double): BackgroundSnapshot {
        val sitting = appendBackground(emptyBackground("u1"), "u1", assessed(BalancePosture.SITTING, 0.5, "2025-03-03T10:00:00Z"))
        return appendBackground(sitting, "u1", assessed(BalancePosture.STANDING, standingMean, "2025-03-03T10:05:00Z"))
    }

    @Test
    fun `a background with sitting and standing passes gives a week of two exercises a day`() {
        // The requested date is a Wednesday, nine days after the assessments. The plan still
        // starts on that week's Monday.
        val plan = planFromBackground(background(standingMean = 0.5), LocalDate.parse("2025-03-12"), zone)!!
        val week = LocalDate.parse("2025-03-10")
        assertEquals("u1" to week, plan.userId to plan.startDate)
        assertEquals((0L..6L).map(week::plusDays), plan.days.keys.toList())
        val entries = plan.days.values.flatten()
        // 7 days × 2 entries = 14.
        assertEquals(14, entries.size)
        assertEquals("pilot-week-v2-b1-2-2025-03-10-0-0", entries.first().id)
        val groups = entries.map { ExerciseCatalog.find(it.exerciseId)!!.group }
        // Consecutive slots rotate through the catalog sections.
        assertTrue(groups.zipWithNext().all { (a, b) -> a != b })
    }

    @Test
    fun `a standing fail limits the plan to seated exercises, and a failed sitting or stale assessment gives none`() {
        // Sitting passes and standing fails (mean 8.0). A plan is still built.
        val seated = planFromBackground(background(standingMean = 8.0), LocalDate.parse("2025-03-12"), zone)!!
        assertTrue(seated.days.values.flatten().all { ExerciseCatalog.find(it.exerciseId)!!.posture == ExercisePosture.SEATED })
        // The same passing background asked about a date two weeks after the assessments gives
        // null, so assessments go stale.
        assertNull(planFromBackground(background(standingMean = 0.5), LocalDate.parse("2025-03-17"), zone))
        val failedSitting = appendBackground(emptyBackground("u1"), "u1", assessed(BalancePosture.SITTING, 8.0, "2025-03-03T10:00:00Z"))
        // A failed sitting result alone, asked about the very next day, gives no plan.
        assertNull(planFromBackground(failedSitting, LocalDate.parse("2025-03-04"), zone))
    }
}
