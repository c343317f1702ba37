/*
 * Reduces per-item outcomes to overall progress after validating the required item list.
 */
package com.ixtario.app.onboarding

enum class AssessmentProgress { INCOMPLETE, NEEDS_REVIEW, COMPLETED }

fun assessmentProgress(
    requiredItems: List<String>,
    outcomes: Map<String, AssessmentOutcome>,
): AssessmentProgress {
    require(requiredItems.isNotEmpty() && requiredItems.all(String::isNotBlank))
    val required = requiredItems.toSet()
    require(required.size == requiredItems.size)
    // Blank or duplicate required ids, or outcomes for unlisted items, throw
    // IllegalArgumentException.
    require(outcomes.keys.all(required::contains))
    return when {
        // A missing item outranks a non-completed one: one missing plus one UNABLE gives
        // INCOMPLETE.
        required.any { it !in outcomes } -> AssessmentProgress.INCOMPLETE
        outcomes.values.any { it != AssessmentOutcome.COMPLETED } -> AssessmentProgress.NEEDS_REVIEW
        else -> AssessmentProgress.COMPLETED
    }
}
