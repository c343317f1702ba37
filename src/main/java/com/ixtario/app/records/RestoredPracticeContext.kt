/*
 * Bundles a weekly plan with its background version, time zone and permitted exercise IDs.
 */
package com.ixtario.app.records

import com.ixtario.app.onboarding.WeeklyTrainingPlan
import java.time.ZoneId

data class RestoredPracticeContext(
    val plan: WeeklyTrainingPlan,
    val backgroundVersion: String,
    val zone: ZoneId,
    val permittedExerciseIds: Set<String>,
)
