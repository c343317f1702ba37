/*
 * Picks the selected day within a seven-day training week and orders a day's exercises; JvmName
 * exposes these functions to Java as WeeklyTrainingPlanKt.
 */
@file:JvmName("WeeklyTrainingPlanKt")

package com.ixtario.app.onboarding

import java.time.LocalDate

fun trainingWeekDates(start: LocalDate): List<LocalDate> =
    (0L..6L).map(start::plusDays)

/**
 * Clamps today into the week: before start gives start, after start + 6 gives start + 6.
 */
fun initialTrainingDate(
    start: LocalDate,
    today: LocalDate,
): LocalDate = today.coerceIn(start, start.plusDays(6))

fun restoredTrainingDate(
    saved: String,
    start: LocalDate,
    today: LocalDate,
): LocalDate {
    // An unparseable saved string or a date outside the week falls back to the clamped today.
    val restored = runCatching { LocalDate.parse(saved) }.getOrNull()
    return restored?.takeIf { it in trainingWeekDates(start) }
        ?: initialTrainingDate(start, today)
}

// Keeps the original order within the pending and completed groups.
fun pendingExercisesFirst(
    exercises: List<PlannedExercise>,
): List<PlannedExercise> {
    val (pending, completed) = exercises.partition { !it.completed }
    return pending + completed
}
