package com.ixtario.app.onboarding

import java.time.LocalDate

// A user's training week, mapping each date to its planned exercises.
data class WeeklyTrainingPlan(
    val id: String,
    val userId: String,
    val startDate: LocalDate,
    val days: Map<LocalDate, List<PlannedExercise>>,
)
