package com.ixtario.app.onboarding

/**
 * INCOMPLETE takes precedence: a missing item is reported before any non-completed outcome.
 */
enum class AssessmentProgress { INCOMPLETE, NEEDS_REVIEW, COMPLETED }
